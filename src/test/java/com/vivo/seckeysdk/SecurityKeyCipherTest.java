/*
 * Starts BaseLib and SecurityInit the way the app does, then drives a SecurityKeyCipher built from
 * the protocol token through several paths. These cover request and response encoding, round trips
 * of each cipher operation, refusal of altered, mistyped or foreign packages, and binding of the
 * token to the package name. SecKeyLibrary plays the server side: it reads the encrypted parameter
 * and writes encrypted responses. errorOf turns an expected SecurityKeyException into its error
 * code, so each refusal is checked by number. The order of setup matters: the context comes from
 * BaseLib after init, and SecurityInit has to succeed before getInstance is called.
 */
package com.vivo.seckeysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import com.vivo.ic.BaseLib;
import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.security.SecurityCipher;
import com.vivo.security.SecurityInit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import nativestub.SecKeyLibrary;

/** The key cipher as the app starts it and as its HTTP layer uses it, with the install's keys. */
@RunWith(RobolectricTestRunner.class)
public class SecurityKeyCipherTest {
    /** The protocol token WalletWidgetApp and SecurityInterceptor pass. */
    private static final String TOKEN = "AAAAhQAAAAD9KTLCAAEAAAABDmZvckNvbnN0cnVjdG9yGWNvbS52aXZvLndhbGxldC5hcHB3aWRnZXQQMDE4dlBac2dpMTd4TXJVRQlFbmZvcmNpbmcteyJwcm90ZWN0aW9uVGhyZWFkTW9kZSI6Miwic2VjdXJpdHlNb2RlIjoyNTV9AA";

    /**
     * Taken from BaseLib after init rather than straight from Robolectric; its package name also
     * builds the tokens inside the test packages.
     */
    private Context context;
    private SecurityKeyCipher cipher;

    /**
     * Runs before each test, so every test repeats the full start-up sequence.
     */
    @Before
    public void startAsTheAppDoes() throws Exception {
        BaseLib.init(RuntimeEnvironment.getApplication(), "vivo_wallet.appwidget.");
        context = BaseLib.getContext();
        assertTrue(SecurityInit.initialize(context));
        // getInstance can return null, as the package-binding test shows; that would make the
        // other tests fail with a NullPointerException.
        cipher = SecurityKeyCipher.getInstance(context, TOKEN);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * If the call finishes normally, fail() throws an AssertionError, so the return of 0 is only
     * there to satisfy the compiler.
     */
    private static int errorOf(ThrowingCall call) {
        try {
            call.run();
        } catch (SecurityKeyException e) {
            return e.getErrorCode();
        }
        fail("no SecurityKeyException");
        return 0;
    }

    /**
     * Runnable cannot throw the checked SecurityKeyException, so the lambdas passed to errorOf
     * need this interface.
     */
    private interface ThrowingCall {
        void run() throws SecurityKeyException;
    }

    @Test
    public void requestParamsAndResponseCrossToTheServerAndBack() throws Exception {
        Map<String, String> params = new HashMap<>();
        // The space, '&' and '=' check that values come back whole and are not split as a query
        // string.
        params.put("openid", "a b&c=d");
        params.put("month", "2024-05");
        Map<String, String> sent = cipher.toSecurityMapV2(params, SecurityKeyCipher.HTTP_AES_ENCRYPT);
        // The whole map travels as a single jvq_param entry.
        assertEquals(Collections.singleton("jvq_param"), sent.keySet());
        assertEquals(params, SecKeyLibrary.readParams(sent.get("jvq_param")));

        // The non-ASCII message checks that UTF-8 text survives the response path.
        String body = "{\"code\":\"0\",\"msg\":\"成功\",\"data\":{\"amount\":\"12.50\"}}";
        assertEquals(body, cipher.decryptResponse(SecKeyLibrary.writeResponse(body)));
        // The test environment switches the cipher to soft mode; the SDK cipher accepts it and keeps it.
        assertTrue(cipher.setCipherMode(SecurityKeyCipher.SK_MODE_SOFT));
        assertEquals(SecurityKeyCipher.SK_MODE_SOFT, cipher.getCurCipherMode());
    }

    @Test
    public void cipherOperationsRoundTrip() throws Exception {
        byte[] data = utf8("book-keeping 2024");
        assertArrayEquals(data, cipher.aesDecrypt(cipher.aesEncrypt(data)));
        assertArrayEquals(data, cipher.aesDecryptByFixed(cipher.aesEncryptByFixed(data)));
        assertArrayEquals(data, cipher.rsaDecrypt(cipher.rsaEncrypt(data)));
        assertTrue(cipher.signatureVerify(data, cipher.sign(data)));
        assertTrue(cipher.signatureVerifyFast(data, cipher.signFast(data)));
        // A fast signature over bytes that differ in one digit must not verify.
        assertFalse(cipher.signatureVerifyFast(utf8("book-keeping 2025"), cipher.signFast(data)));
    }

    @Test
    public void tamperedForeignAndNewerInputIsRefused() throws Exception {
        byte[] data = utf8("amount=12.50");
        byte[] tampered = cipher.aesEncrypt(data);
        // Flipping one bit of the ciphertext must make aesDecrypt refuse with 150 instead of
        // returning altered plaintext.
        tampered[14] ^= 1;
        assertEquals(150, errorOf(() -> cipher.aesDecrypt(tampered)));

        // Built from the cipher's own package name, so the packages below differ from real ones
        // only in the fields each check targets.
        String token = "jnisgmain@" + context.getPackageName();
        // Passes 2 where the foreign packages below pass 1; the payload is not one the cipher
        // produced.
        byte[] newerKey = new ProtocolPackage(token, 2, SecurityKeyCipher.PKGTYPE_AES_ENCRYPT, new byte[16]).getbytes();
        assertEquals(183, errorOf(() -> cipher.aesDecrypt(newerKey)));
        // A package from sign() is refused by aesDecrypt with its own code.
        assertEquals(154, errorOf(() -> cipher.aesDecrypt(cipher.sign(data))));
        // '*' lies outside the base64 alphabet, so decoding fails before any decryption.
        assertEquals(184, errorOf(() -> cipher.decryptResponse("not*base64")));

        // A freshly generated RSA pair that the cipher has never seen.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair foreign = generator.generateKeyPair();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, foreign.getPublic());
        // The cipher text is wrapped in a well-formed package, so only the key differs from a
        // genuine one.
        byte[] foreignCipher = new ProtocolPackage(token, 1, 7, rsa.doFinal(data)).getbytes();
        assertEquals(1000, errorOf(() -> cipher.rsaDecrypt(foreignCipher)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(foreign.getPrivate());
        signer.update(data);
        // A signature from the foreign key makes verification return false rather than throw.
        assertFalse(cipher.signatureVerify(data, new ProtocolPackage(token, 1, 9, signer.sign()).getbytes()));
    }

    @Test
    public void protocolTokenIsBoundToThePackage() {
        // getApplicationContext returns the wrapper itself, so the other package name is seen even
        // when the application context is asked for.
        Context otherApp = new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        // The same token under a different package name yields no cipher.
        assertNull(SecurityKeyCipher.getInstance(otherApp, TOKEN));
    }

    @Test
    public void securitySdkEntryCipherRoundTrips() throws Exception {
        // This second entry point is built from the same initialised context.
        SecurityCipher securityCipher = new SecurityCipher(context);
        String text = "记账 widget";
        assertEquals(text, securityCipher.aesDecryptString(securityCipher.aesEncryptString(text)));
        assertEquals(text, securityCipher.decryptString(securityCipher.encryptString(text)));
    }
}
