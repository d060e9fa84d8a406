package nativestub;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

/**
 * Part of the stand-ins for the native cipher libraries: the keys those libraries would carry,
 * made on first use for this install and kept in a properties file in the app's files folder.
 */
public final class InstallKeyStore {
    private final File file;
    private final Properties props = new Properties();

    public InstallKeyStore(Context context, String fileName) {
        file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    /** Random bytes kept under name (an AES key or IV). */
    public synchronized byte[] secret(String name, int length) {
        String value = props.getProperty(name);
        if (value == null) {
            byte[] bytes = new byte[length];
            new SecureRandom().nextBytes(bytes);
            value = Base64.encodeToString(bytes, Base64.NO_WRAP);
            props.setProperty(name, value);
            save();
        }
        return Base64.decode(value, Base64.NO_WRAP);
    }

    /** An RSA key pair kept under name (public key X.509, private key PKCS#8). */
    public synchronized KeyPair rsa(String name, int bits) {
        try {
            String pub = props.getProperty(name + ".public");
            if (pub == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(bits);
                KeyPair pair = generator.generateKeyPair();
                props.setProperty(name + ".public", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
                props.setProperty(name + ".private", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP));
                save();
                return pair;
            }
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(pub, Base64.NO_WRAP))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(props.getProperty(name + ".private"), Base64.NO_WRAP))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot make RSA key " + name, e);
        }
    }

    private void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
