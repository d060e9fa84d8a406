/*
 * Encodes, encrypts and decrypts strings, byte arrays, HTTP POST parameter maps and GET URLs by
 * combining the native SecurityCryptor routines with the CommonUtils, AESUtils and RSAUtils
 * helpers. Most public methods follow the same path: reject null or empty input with code 501,
 * check MobileAgentManager.checkInited() (code 503, or return the input unchanged in the lenient
 * variants), run the Base64/AES/RSA steps, then wrap failures in JVQException, usually code 520.
 * Parameter maps are joined into one string, encrypted, tagged with a jvq_type, Base64-encoded
 * again and returned under the keys param and jvq. Per-instance state is only the application
 * context and the URL length limit used by the GET helpers.
 */
package com.vivo.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.ic.VLog;
import com.vivo.security.jni.SecurityCryptor;
import com.vivo.security.utils.AESUtils;
import com.vivo.security.utils.CommonUtils;
import com.vivo.security.utils.RSAUtils;
import com.vivo.security.utils.VersionComparator;

import crypto.entry.CryptoEntry2;
import crypto.entry.CryptoEntryFactory2;
import crypto.entry.CryptoHeader2;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SecurityCipher {

	/**
	 * Public AES key sizes in bits; generateAESKey accepts only these three values and returns
	 * null for anything else.
	 */
	public static final int AES_KEY_LENGTH_128 = 128;
	public static final int AES_KEY_LENGTH_192 = 192;
	public static final int AES_KEY_LENGTH_256 = 256;
	
	/**
	 * Values written into the jvq_type field so the receiver can tell which scheme produced the
	 * payload: 0 for plain Base64, 1 for AES with the built-in 128-bit key, 4 for RSA-wrapped keys
	 * with PKCS1 padding and 5 for OAEP padding.
	 */
	private static final int SECURITY_CIPHER_BASE64 = 0;
    private static final int SECURITY_CIPHER_AES_128 = 1;
    private static final int SECURITY_CIPHER_AES_192 = 2;
    private static final int SECURITY_CIPHER_AES_256 = 3;
    private static final int SECURITY_CIPHER_RSA = 4;
    private static final int SECURITY_CIPHER_RSA_PADDING_OAEP = 5;
    /**
     * Flag value for android.util.Base64: 11 is URL_SAFE (8) | NO_WRAP (2) | NO_PADDING (1), so
     * output is a single line using '-' and '_' with no '=' padding; it is used only by
     * aesEncryptString and aesDecryptString, which must agree on it.
     */
    public final int BASE64_FLAG = 11;
	
	/**
	 * ENCODE_URL_FORMAT yields base?param=<payload>&jvq=<sdk version>; URL_FORMAT is the plain
	 * fallback; the ENCRYPT formats build the inner string that is Base64-encoded to become the
	 * param value.
	 */
	private static final String ENCODE_URL_FORMAT = "%s?param=%s&jvq=%s";
    private static final String URL_FORMAT = "%s?%s";
    private static final String ENCRYPT_PARAM_FORMAT = "encrypt=%s&jvq_type=%s";
    private static final String ENCRYPT_TYPE_FORMAT = "&jvq_type=%s";
    private static final String RSA_ENCRYPT_PARAM_FORMAT = "encrypt=%s&jvq_type=%s&jvq_key=%s&jvq_urlencode_count=%s";
    
    /**
     * Sent as the jvq value of every encrypted request and compared with 1.1.0 to decide the
     * joinMapString URL-encoding argument.
     */
    public static final String SDK_VAERSION = "1.0.9";
    
    /**
     * Maximum length in characters of a generated GET URL; over it, encodeUrl falls back to a
     * plain or original URL and the aes URL methods fail with a JVQException.
     */
    private int urlMaxLen = 2048;
    
    /**
     * Application context taken from the caller's context; it stays null when the constructor gets
     * null, and aesEncryptBinary then ends with code 520 because reading the package name throws
     * inside its try block.
     */
    private Context mContext;
	
	public SecurityCipher(Context context){
		if (context != null){
			mContext = context.getApplicationContext();
			MobileAgentManager instance = MobileAgentManager.getInstance();
			// Initialization runs only when the manager reports it has not happened yet; a
			// JVQException is logged and swallowed, so the constructor never throws it and later
			// methods see checkInited() and report 503 or fall back if it is still false.
			if (!instance.checkInited()){
				try {
					VLog.w(MobileAgentManager.TAG, "SecurityCipher SecurityInit.initialize");
					SecurityInit.initialize(context);
				} catch (JVQException e) {
					VLog.e(MobileAgentManager.TAG, "JVQException", e);
				}
			}
		}
	}
	
	/**
	 * Returns a fixed build identifier; requests carry SDK_VAERSION instead.
	 */
	public static String getVersion(){
		return "securitysdk-v1.4.8-62312b67d";
	}
	
	/**
	 * 使用base64 + aes加密
	 * @param plaintext
	 * @return byte[]
	 * @throws JVQException
	 */
	public byte[] encryptBinary(byte[] plaintext) throws JVQException{
		if (null == plaintext )
			throw new JVQException("invalid input params!", 501);
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited())
			throw new JVQException("not inited or init failed!", 503);
		try {
			// The AES call passes no key, so the key is the one held by the native layer; Base64
			// is applied to the ciphertext afterwards, and decryptBinary undoes the two steps in
			// reverse order.
			byte[] aesEncData = SecurityCryptor.nativeAesEncrypt(plaintext, AES_KEY_LENGTH_128);
			return SecurityCryptor.nativeBase64Encrypt(aesEncData);
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "encryptBinary", e);
			throw new JVQException(520);
		}
	}

    /**
     * 使用base64 + aes解密
     * @param ciphertext
     * @return byte[]
     * @throws JVQException
     */
	public byte[] decryptBinary(byte[] ciphertext) throws JVQException{
		if (null == ciphertext )
			throw new JVQException("invalid input params!", 501);
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited())
			throw new JVQException("not inited or init failed!", 503);
		try {
			// Base64 must be removed before AES decryption because encryptBinary applied it last.
			byte[] base64DecData = SecurityCryptor.nativeBase64Decrypt(ciphertext);
			return SecurityCryptor.nativeAesDecrypt(base64DecData, AES_KEY_LENGTH_128);
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "decryptBinary", e);
			throw new JVQException(520);
		}
	}

	/**
	* 使用base64 + aes加密，返回64进制字符串
	 */
	public String encryptString(String plaintext) throws JVQException{
		if (TextUtils.isEmpty(plaintext) )
			throw new JVQException("invalid input params!", 501);

		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited()) {
			throw new JVQException("not inited or init failed!", 503);
		}

		try {
			// Plaintext is encrypted as UTF-8 bytes; the Base64 result is ASCII, so building the
			// String with the default charset keeps it intact.
			byte[] ciphertext = SecurityCryptor.nativeAesEncrypt(plaintext.getBytes("UTF-8"), AES_KEY_LENGTH_128);
			return new String(SecurityCryptor.nativeBase64Encrypt(ciphertext));
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "encryptString", e);
			throw new JVQException(520);
		}
	}

	/**
	 * 使用base64 + aes解密，密文为64进制字符串
	 */
	public String decryptString(String ciphertext) throws JVQException{
		if (TextUtils.isEmpty(ciphertext) )
			throw new JVQException("invalid input params!", 501);

		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited()) {
			throw new JVQException("not inited or init failed!", 503);
		}

		try {
			// The ciphertext is read with the default charset, which matches the ASCII Base64 text
			// encryptString produces.
			byte[] base64DecData = SecurityCryptor.nativeBase64Decrypt(ciphertext.getBytes());
			byte[] plaintext = SecurityCryptor.nativeAesDecrypt(base64DecData, AES_KEY_LENGTH_128);
			return new String(plaintext, "utf-8");
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "decryptString", e);
			throw new JVQException(520);
		}
	}

	/**
	 * 解密响应数据：base64解码后取出encrypt参数，再base64 + aes解密
	 */
	public String decryptResponse(String response) throws JVQException{
		// Expects Base64 of a query string of the form encrypt=<X>&..., where X is Base64 of AES
		// ciphertext made with the built-in 128-bit key, the same layering aesEncryptPostParams
		// puts in param. No initialization check is made here. If the encrypt field is absent,
		// encryptData is null and the resulting NullPointerException is reported as 520.
		if (TextUtils.isEmpty(response))
			throw new JVQException("invalid input params!", 501);

		try {
			byte[] base64DecData = SecurityCryptor.nativeBase64Decrypt(response.getBytes("US-ASCII"));
			String encryptData = (String) CommonUtils.parseRequestParams(new String(base64DecData, "US-ASCII")).get("encrypt");
			byte[] plaintext = SecurityCryptor.nativeAesDecrypt(SecurityCryptor.nativeBase64Decrypt(encryptData.getBytes("US-ASCII")), AES_KEY_LENGTH_128);
			return new String(plaintext, "utf-8");
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "decryptResponse", e);
			throw new JVQException(520);
		}
	}

	/**
	 * 使用entry协议进行加密，put head进去, AES
	 */
    public String aesEncryptString(String plaintext) throws JVQException{
        // Wraps aesEncryptBinary and encodes the entry bytes with URL-safe unpadded Base64;
        // plaintext must be non-null because getBytes runs before any check, and a charset failure
        // returns an empty string instead of throwing.
        try {
            byte[] ciphertext = aesEncryptBinary(plaintext.getBytes("UTF-8"));
            return Base64.encodeToString( ciphertext, BASE64_FLAG);
        } catch (UnsupportedEncodingException e) {
			VLog.e(MobileAgentManager.TAG, "UnsupportedEncodingException", e);
			return "";
		}
    }

    /**
     * 使用entry协议进行解密, get head, AES
     */
    public String aesDecryptString(String ciphertext) throws JVQException{
        try {
            // Base64.decode throws IllegalArgumentException on malformed text; that case and the
            // charset case yield an empty string, while header, body or decryption problems still
            // reach the caller as JVQException.
            byte[] data = aesDecryptBinary(Base64.decode( ciphertext, BASE64_FLAG));
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
			VLog.e(MobileAgentManager.TAG, "UnsupportedEncodingException", e);
			return "";
		} catch (IllegalArgumentException e){
			VLog.e(MobileAgentManager.TAG, "aesDecryptString", e);
			return "";
		}
    }

	/**
	 * 使用entry协议进行加密，put head进去,aes
	 */
	public byte[] aesEncryptBinary(byte[] plaintext) throws JVQException {
		if (null == plaintext)
			throw new JVQException("invalid input params!",
					501);
		// Plaintext is capped at 10 * 1024 * 1024 = 10,485,760 bytes; one byte more is rejected
		// with 507 before any native call.
		if (plaintext.length > 10 * 1024 * 1024)
			throw new JVQException("input length > 10M", 507);
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if (!instance.checkInited())
			throw new JVQException("not inited or init failed!",
					503);
		// Version 1 entry container; all header fields and the body are set before render(), and
		// getEntryBytes() is read only after render() has run.
		CryptoEntry2 entry = CryptoEntryFactory2.createEntry(1);

		try {
			String packageName = mContext.getPackageName();
			// 0x80 is 128, the same length as AES_KEY_LENGTH_128, so aesDecryptBinary can decrypt
			// the body with the built-in key.
			byte[] encData = SecurityCryptor.nativeAesEncrypt(plaintext, 0x80);
			String csign = "jnisgmain" + "@" + packageName;
			int version = 2;
			entry.setKeyVersion(version);
			entry.setBody(encData);
			// The stored encrypt type is 5, the exact value aesDecryptBinary demands (509
			// otherwise), so the two methods must change together.
			entry.setEncryptType(SECURITY_CIPHER_RSA_PADDING_OAEP);
			entry.setKeyToken(csign);
			entry.render();
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "aesEncryptBinary", e);
			// A JVQException raised inside keeps its message and code; any other exception becomes
			// 520.
			if (e instanceof JVQException)
				throw new JVQException(e.getMessage(),
						((JVQException) e).getErrorCode());
			else
				throw new JVQException(520);
		}
		return entry.getEntryBytes();

	}
	
	/**
     * 使用entry协议进行解密，get head,aes
	 */
    public byte[] aesDecryptBinary(byte[] data) throws JVQException{
    	if (null == data )
			throw new JVQException("invalid input params!", 501);
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited())
			throw new JVQException("not inited or init failed!", 503);
		// Header and body are checked separately: a missing header or empty key token gives 505, a
		// missing body gives 506.
		CryptoEntry2 entry = CryptoEntryFactory2.parseEntry(data);
		CryptoHeader2 header = entry.getHeader();
		if(null == header){
			VLog.w(MobileAgentManager.TAG,"aesDecryptBinary CryptoHeader is null!");
			throw new JVQException("crypto header problem", 505);
		}
		String packageName = header.getKeyToken();
		if(TextUtils.isEmpty(packageName)){
			VLog.w(MobileAgentManager.TAG,"aesDecryptBinary CryptoHeader packageName is empty!");
			throw new JVQException("crypto header problem", 505);
		}
		byte[] bodyData = entry.getBody();
		if(null == bodyData){
			VLog.w(MobileAgentManager.TAG,"aesDecryptBinary CryptoEntry body is null!");
			throw new JVQException("crypto body problem", 506);
		}
		try {
			int version = header.getKeyVersion();
			if(SECURITY_CIPHER_RSA_PADDING_OAEP != header.getEncryptType()){
				VLog.w(MobileAgentManager.TAG, "encrypt type error!");
				throw new JVQException("encrypt type error!", 509);
			}
			// 解密增加移动端长度限制
			if (bodyData.length > 10 * 1024 * 1024 + 16) {
				throw new JVQException("input length > 10M + 16",
						508);
			}
			if(!packageName.contains("jnisgmain@") && 2 != version ){
				VLog.w(MobileAgentManager.TAG, "keyToken or keyVersion error!");
				throw new JVQException("keyToken or keyVersion error!", 510);
			}

			// Body is decrypted with the native built-in key, matching aesEncryptBinary.
			return SecurityCryptor.nativeAesDecrypt(bodyData, AES_KEY_LENGTH_128);
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "aesDecryptBinary", e);
			if (e instanceof JVQException)
				throw new JVQException(e.getMessage(), ((JVQException) e).getErrorCode());
			else
				throw new JVQException(520);
		}
    }

    /**
	 * aes加密http请求参数
	 * for request
	 * @param params 待加密的参数
	 * @return 加密后的参数, 格式如下
	 *           {
	 * 			"param":"本地所有参数加密后生成的字符串",
	 * 			"jvq":"1.0.9"
	 *          }
	 * @throws JVQException
	 */
	public Map<String, String> aesEncryptPostParams(Map<String, String> params) throws JVQException{
		if(null == params || 0 == params.size()) {
			throw new JVQException("invalid input params!", 501);
		}
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited()) {
			throw new JVQException("not inited or init failed!", 503);
		}

		try {
			// The result of comparing the SDK version with 1.1.0 decides the URL-encoding argument
			// passed to joinMapString_old.
			boolean needUrlEncode = (VersionComparator.compare(SecurityCipher.SDK_VAERSION, "1.1.0") >= 0) ? true : false;

			// All entries become one string; encryption follows: AES with the built-in key, Base64
			// into X, wrapping as encrypt=X&jvq_type=1, a second Base64, then {param=<that>,
			// jvq=1.0.9}. decryptResponse undoes this same layering.
			String result = CommonUtils.joinMapString_old(params, false, needUrlEncode);

			byte[] aesEncData = SecurityCryptor.nativeAesEncrypt(result.getBytes("utf-8"), AES_KEY_LENGTH_128);
			String base64StrAES = new String(SecurityCryptor.nativeBase64Encrypt(aesEncData), "US-ASCII");

			// encrypt_type=1 表示参数是AES加密
			String encryptString = String.format(ENCRYPT_PARAM_FORMAT, base64StrAES, SECURITY_CIPHER_AES_128);

			Map<String, String> encryptParams = new HashMap<String, String>();
			// Default-charset getBytes is enough because the formatted string holds only Base64
			// characters, '=', '&', letters and digits.
			final byte[] base64EncEncData = SecurityCryptor.nativeBase64Encrypt(encryptString.getBytes());
			encryptParams.put("param", new String(base64EncEncData, "US-ASCII"));
			encryptParams.put("jvq", SDK_VAERSION);
			return encryptParams;
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "aesEncryptPostParams", e);
			throw new JVQException(520);
		}
	}

	/**
	 * Produces the same param/jvq layout as aesEncryptPostParams, but passes true as the
	 * URL-encoding argument to joinMapString_old unconditionally instead of deriving it from the
	 * version comparison.
	 */
	public Map<String, String> aesEncryptPostParamsV2(Map<String, String> params) throws JVQException {
		if(null == params || 0 == params.size()) {
			throw new JVQException("invalid input params!", 501);
		}
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited()) {
			throw new JVQException("not inited or init failed!", 503);
		}

		try {
			boolean needUrlEncode = true;

			String result = CommonUtils.joinMapString_old(params, false, needUrlEncode);

			byte[] aesEncData = SecurityCryptor.nativeAesEncrypt(result.getBytes("utf-8"), AES_KEY_LENGTH_128);
			String base64StrAES = new String(SecurityCryptor.nativeBase64Encrypt(aesEncData), "US-ASCII");

			// encrypt_type=1 表示参数是AES加密
			String encryptString = String.format(ENCRYPT_PARAM_FORMAT, base64StrAES, SECURITY_CIPHER_AES_128);

			Map<String, String> encryptPostParams = new HashMap<String, String>();
			final byte[] base64EncEncData = SecurityCryptor.nativeBase64Encrypt(encryptString.getBytes());
			encryptPostParams.put("param", new String(base64EncEncData, "US-ASCII"));
			encryptPostParams.put("jvq", SDK_VAERSION);
			return encryptPostParams;
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "aesEncryptPostParams", e);
			throw new JVQException(520);
		}
	}

	/**
	 * rsa加密http请求参数
	 * @param params 待加密的参数
	 * @return 加密后的参数, 格式如下
	 *           {
	 * 			"param":"本地所有参数加密后生成的字符串",
	 * 			"jvq":"1.0.9"
	 *          }
	 * @throws JVQException
	 */
	public Map<String, String> encryptPostParams(Map<String, String> params) throws JVQException{
		// Defaults to PKCS1 padding, so the jvq_type written is 4.
		return encryptPostParams(params, RSAUtils.RSA_PADDING.PKCS1);
	}

	public Map<String, String> encryptPostParams(Map<String, String> params, RSAUtils.RSA_PADDING padding) throws JVQException{
		if(null == params || 0 == params.size()) {
			throw new JVQException("invalid input params!", 501);
		}
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited()) {
			throw new JVQException("not inited or init failed!", 503);
		}

		try {
			boolean needUrlEncode = (VersionComparator.compare(SecurityCipher.SDK_VAERSION, "1.1.0") >= 0) ? true : false;

			String result = CommonUtils.joinMapString_old(params, false, needUrlEncode);

			// A new random 128-bit key is made on each call; generateKey returns Base64 text,
			// which is decoded here into raw key bytes.
			final byte[] base64AesKey = AESUtils.generateKey(128).getBytes("US-ASCII");
			byte[] aesKey = SecurityCryptor.nativeBase64Decrypt(base64AesKey);

			//aes对参数加密
		 	byte[] aesEncData = SecurityCryptor.nativeAesEncrypt(result.getBytes("utf-8"), aesKey, AES_KEY_LENGTH_128);

			//rsa对aes key加密
			byte[] rsaEncAESKey = RSAUtils.encryptByPublicKey(aesKey, SecurityCryptor.nativeGetRsaPublicKey(), padding);

			final String base64StrAES = new String(SecurityCryptor.nativeBase64Encrypt(aesEncData));
			final String base64StrRSA = new String(SecurityCryptor.nativeBase64Encrypt(rsaEncAESKey), "US-ASCII");
			// jvq_type tells the receiver which RSA padding to undo: 5 for OAEP and 4 for any
			// other padding value.
			int type = RSAUtils.RSA_PADDING.OAEP == padding ? 5 : 4;
			// jvq_urlencode_count is 1 when the joined parameters were URL-encoded and 0
			// otherwise.
			String encryptString = String.format(RSA_ENCRYPT_PARAM_FORMAT, base64StrAES, type, base64StrRSA, needUrlEncode ? 1 : 0);

			Map<String, String> encryptParams = new HashMap<String, String>();
			final byte[] base64EncEncData = SecurityCryptor.nativeBase64Encrypt(encryptString.getBytes());
			encryptParams.put("param", new String(base64EncEncData, "US-ASCII"));
			encryptParams.put("jvq", SDK_VAERSION);

			return encryptParams;

		} catch (Throwable e) {
			VLog.e(MobileAgentManager.TAG, "encodeUrlParams", e);
			throw new JVQException(520);
		}
	}

	/**
	 * Differs from encryptPostParams in joining with joinMapString_new and reporting
	 * jvq_urlencode_count as 2 or 1 rather than 1 or 0.
	 */
	public Map<String, String> encryptPostParamsV2(Map<String, String> params) throws JVQException{
		return encryptPostParamsV2(params, RSAUtils.RSA_PADDING.PKCS1);
	}

	public Map<String, String> encryptPostParamsV2(Map<String, String> params, RSAUtils.RSA_PADDING padding) throws JVQException{
		if(null == params || 0 == params.size()) {
			throw new JVQException("invalid input params!", 501);
		}
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited()) {
			throw new JVQException("not inited or init failed!", 503);
		}

		try {
			boolean needUrlEncode = (VersionComparator.compare(SecurityCipher.SDK_VAERSION, "1.1.0") >= 0);
			// The count the receiver reads: 2 when URL encoding is requested during the join, 1
			// when it is not.
			int urlEncodeCount = needUrlEncode ? 2 : 1;

			String result = CommonUtils.joinMapString_new(params, false, needUrlEncode);

			final byte[] base64AesKey = AESUtils.generateKey(128).getBytes("US-ASCII");
			byte[] aesKey = SecurityCryptor.nativeBase64Decrypt(base64AesKey);

			//aes对参数加密
			byte[] aesEncData = SecurityCryptor.nativeAesEncrypt(result.getBytes("utf-8"), aesKey, AES_KEY_LENGTH_128);
			//rsa对aes key加密
			byte[] rsaEncAESKey = RSAUtils.encryptByPublicKey(aesKey, SecurityCryptor.nativeGetRsaPublicKey(), padding);

			final String base64StrAES = new String(SecurityCryptor.nativeBase64Encrypt(aesEncData));
			final String base64StrRSA = new String(SecurityCryptor.nativeBase64Encrypt(rsaEncAESKey), "US-ASCII");
			int type = RSAUtils.RSA_PADDING.OAEP == padding ? 5 : 4;
			final String encryptString = String.format(RSA_ENCRYPT_PARAM_FORMAT, base64StrAES, type, base64StrRSA, urlEncodeCount);

			Map<String, String> encryptParams = new HashMap<String, String>();
			final byte[] base64EncEncData = SecurityCryptor.nativeBase64Encrypt(encryptString.getBytes());
			encryptParams.put("param", new String(base64EncEncData, "US-ASCII"));
			encryptParams.put("jvq", SDK_VAERSION);

			return encryptParams;

		} catch (Throwable e) {
			VLog.e(MobileAgentManager.TAG, "encodeUrlParams", e);
			throw new JVQException(520);
		}
	}

	/**
	 * base64加密http请求参数
	 * for request
	 * @param params 待加密的参数
	 * @return 加密后的参数, 格式如下
	 *           {
	 * 			"param":"本地所有参数加密后生成的字符串",
	 * 			"jvq":"1.0.9"
	 *          }
	 * @throws JVQException
	 */
	public Map<String, String> encodeUrlParams(Map<String, String> params) throws JVQException{
		// Lenient variant: when not initialized, or when any step throws, the original map is
		// returned unencrypted instead of an exception being raised.
		if(null == params || 0 == params.size())
			throw new JVQException("invalid input params!", 501);
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited())
			return params;

		try {
			boolean needUrlEncode = (VersionComparator.compare(SecurityCipher.SDK_VAERSION, "1.1.0") >= 0) ? true : false;

			String result = CommonUtils.joinMapString_old(params, false, needUrlEncode);

			// Only Base64 is applied here: the joined string gets &jvq_type=0 appended and the
			// whole text is encoded once into param.
			String encryptString = result + String.format(ENCRYPT_TYPE_FORMAT, SECURITY_CIPHER_BASE64);
			byte[] encryptData = SecurityCryptor.nativeBase64Encrypt(encryptString.getBytes("utf-8"));
			Map<String, String> encryptParams = new HashMap<String, String>();
			encryptParams.put("param", new String(encryptData));
			encryptParams.put("jvq", SDK_VAERSION);
			return encryptParams;
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "encodeUrlParams", e);
			return params;
		}
	}

	/**
	 * 加密http get 请求url
	 * @param url 待加密的url
	 * @param params 待加密的参数
	 * @return 加密后的url
	 * @throws JVQException
	 */
	public String encodeUrl(String url, Map<String, String> params) throws JVQException{
		if(TextUtils.isEmpty(url) || (null == params || 0 == params.size()))
			throw new JVQException("invalid input params!", 501);

		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited())
			throw new JVQException("not inited or init failed!", 503);

		try {
			// Only the base returned by CommonUtils.getBaseUrl is kept from url; the parameters
			// come from the map.
			String baseUrl = CommonUtils.getBaseUrl(url);
			boolean needUrlEncode = (VersionComparator.compare(SecurityCipher.SDK_VAERSION, "1.1.0") >= 0) ? true : false;
			String requestParams = CommonUtils.joinMapString_old(params, false, needUrlEncode);
			String encryptString = String.format(ENCRYPT_TYPE_FORMAT, SECURITY_CIPHER_BASE64);

			String originStr = requestParams + encryptString;
			byte[] encryptData = SecurityCryptor.nativeBase64Encrypt(originStr.getBytes("utf-8"));
			String encodeUrl = String.format(ENCODE_URL_FORMAT, baseUrl, new String(encryptData), SDK_VAERSION);
			// Over the limit, the method returns baseUrl?<joined params> without Base64 instead of
			// failing; with the default 2048, a 2100-character encoded URL is replaced by that
			// plain form.
			if (encodeUrl.length() > urlMaxLen){
				VLog.w(MobileAgentManager.TAG, "encodeUrl(): url is invalid or encodeUrl > 2048!");
				encodeUrl = String.format(URL_FORMAT, baseUrl, requestParams);
			}
			return encodeUrl;
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "encodeUrl", e);
			throw new JVQException(520);
		}
	}

    /**
     * 加密http get 请求url
     * @param url 待加密的url
     * @return 加密后的url
     */
    public String encodeUrl(String url) throws JVQException {
        // Lenient variant: every failure path, including a missing initialization, returns url
        // unchanged, and only an empty url throws 501.
        if (TextUtils.isEmpty(url))
            throw new JVQException("invalid input params!",
                    501);

        MobileAgentManager instance = MobileAgentManager.getInstance();
        if (!instance.checkInited())
            return url;
        try {
            String baseUrl = CommonUtils.getBaseUrl(url);
            // Parameters come from the query already present in url; with no query or no base
            // there is nothing to encode, so url is returned as is.
            String params = CommonUtils.encodeParameters(url, null);
            if (TextUtils.isEmpty(params) || TextUtils.isEmpty(baseUrl)) {
                VLog.w(MobileAgentManager.TAG,
                        "request params(or baseUrl) of url is empty, return url!");
                return url;
            }
            String encodeParams = params + String.format(ENCRYPT_TYPE_FORMAT,
                    SECURITY_CIPHER_BASE64);
            byte[] encryptData = SecurityCryptor.nativeBase64Encrypt(
                    encodeParams.getBytes("utf-8"));
            if(encryptData == null) {
            	VLog.e(MobileAgentManager.TAG, "SecurityCryptor nativeBase64Encrypt failed! encryptData==null");
            	return url;
            }
        	String encodeUrl = String.format(ENCODE_URL_FORMAT, baseUrl,
        					new String(encryptData), SDK_VAERSION);
        	// Unlike the two-argument overload, an over-length result returns the original url
        	// rather than a plain rebuilt one.
        	if (TextUtils.isEmpty(encodeUrl) || encodeUrl.length() > urlMaxLen) {
	            VLog.w(MobileAgentManager.TAG, "encodeUrl(): url is invalid or encodeUrl > 2048!");
	            return url;
	        }
            return encodeUrl;
        } catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "encodeUrl", e);
			return url;
		}
    }

    /**
     * aes加密http get 请求url
     * @param url 待加密的url
     * @return 加密后的url
     */
    public String aesEncryptUrl(String url) throws JVQException {
        if (TextUtils.isEmpty(url))
            throw new JVQException("invalid input params!", 501);

        MobileAgentManager instance = MobileAgentManager.getInstance();
        if (!instance.checkInited())
            throw new JVQException("not inited or init failed!", 503);
        try {
            String baseUrl = CommonUtils.getBaseUrl(url);
            String params = CommonUtils.encodeParameters(url, null);
            if (TextUtils.isEmpty(params) || TextUtils.isEmpty(baseUrl)) {
                VLog.w(MobileAgentManager.TAG,
                        "request params(or baseUrl) of url is empty, return url!");
                return url;
            }
            // Same layering as aesEncryptPostParams (AES with the built-in key, Base64,
            // encrypt=...&jvq_type=1, Base64 again), but the result is placed in the URL as param.
            byte[] aesEncData = SecurityCryptor.nativeAesEncrypt(params.getBytes("utf-8"), AES_KEY_LENGTH_128);
            String base64StrAES = new String(SecurityCryptor.nativeBase64Encrypt(aesEncData), "US-ASCII");
            String encryptString = String.format(ENCRYPT_PARAM_FORMAT, base64StrAES, SECURITY_CIPHER_AES_128);
            byte[] base64EncEncData = SecurityCryptor.nativeBase64Encrypt(encryptString.getBytes());
            String encodeUrl = String.format(ENCODE_URL_FORMAT, baseUrl,
                    new String(base64EncEncData, "US-ASCII"), SDK_VAERSION);
            // An empty result or one longer than urlMaxLen ends in a JVQException instead of a
            // fallback URL.
            if (TextUtils.isEmpty(encodeUrl) || encodeUrl.length() > urlMaxLen) {
                VLog.w(MobileAgentManager.TAG, "url is invalid or encodeUrl > 2048!");
                throw new JVQException("encrypt url length > 2048!", 504);
            }
            return encodeUrl;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesEncryptUrl", e);
            throw new JVQException(520);
        }
    }

    /**
     * aes加密http get 请求url，参数重新拼接并进行url编码
     * @param url 待加密的url
     * @return 加密后的url
     */
    public String aesEncryptUrlV2(String url) throws JVQException {
        if (TextUtils.isEmpty(url))
            throw new JVQException("invalid input params!", 501);

        MobileAgentManager instance = MobileAgentManager.getInstance();
        if (!instance.checkInited())
            throw new JVQException("not inited or init failed!", 503);
        try {
            String baseUrl = CommonUtils.getBaseUrl(url);
            // The query is parsed into a map and re-joined with joinMapString_old(..., true, true)
            // before encryption, so the encrypted text is a rebuilt string, not the raw query.
            String params = CommonUtils.joinMapString_old(CommonUtils.parseRequestParams(
                    CommonUtils.encodeParameters(url, null)), true, true);
            if (TextUtils.isEmpty(params) || TextUtils.isEmpty(baseUrl)) {
                VLog.w(MobileAgentManager.TAG,
                        "request params(or baseUrl) of url is empty, return url!");
                return url;
            }
            byte[] aesEncData = SecurityCryptor.nativeAesEncrypt(params.getBytes("utf-8"), AES_KEY_LENGTH_128);
            String base64StrAES = new String(SecurityCryptor.nativeBase64Encrypt(aesEncData), "US-ASCII");
            String encryptString = String.format(ENCRYPT_PARAM_FORMAT, base64StrAES, SECURITY_CIPHER_AES_128);
            byte[] base64EncEncData = SecurityCryptor.nativeBase64Encrypt(encryptString.getBytes());
            String encodeUrl = String.format(ENCODE_URL_FORMAT, baseUrl,
                    new String(base64EncEncData, "US-ASCII"), SDK_VAERSION);
            if (TextUtils.isEmpty(encodeUrl) || encodeUrl.length() > urlMaxLen) {
                VLog.w(MobileAgentManager.TAG, "url is invalid or encodeUrl > 2048!");
                throw new JVQException("encrypt url length > 2048!", 504);
            }
            return encodeUrl;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesEncryptUrl", e);
            throw new JVQException(520);
        }
    }

    /**
	 * base64解密字符串
	 * 
	 * @param ciphertext 待解密的字符串
	 * @return 解密后的字符串
	 * @throws JVQException
	 */
    public String decodeString(String ciphertext) throws JVQException{
    	if(TextUtils.isEmpty(ciphertext))
			throw new JVQException("invalid input params!", 501);

		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited())
			throw new JVQException("not inited or init failed!", 503);

		try {  
			// Input is read with the default charset and the decoded bytes are read as UTF-8,
			// matching encodeString.
			byte[] data = SecurityCryptor.nativeBase64Decrypt(ciphertext.getBytes());
			return new String(data, "utf-8");
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "decodeString", e);
			throw new JVQException(520);
		}
	}
	
	/**
	 * base64加密字符串
	 * 
	 * @param plaintext 待加密的字符串
	 * @return 加密后的字符串
	 * @throws JVQException
	 */
	public String encodeString(String plaintext) throws JVQException{
		if (TextUtils.isEmpty(plaintext) )
			throw new JVQException("invalid input params!", 501);

		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited()) {
			throw new JVQException("not inited or init failed!", 503);
		}

		try {
			// UTF-8 bytes are Base64-encoded; decodeString reverses this.
			return new String(SecurityCryptor.nativeBase64Encrypt(plaintext.getBytes("utf-8")));
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "encodeString", e);
			throw new JVQException(520);
		}
	} 
	
	/**
	 * base64 encryption for binary data
	 * 
	 * @param plaintext byte[]
	 * @return byte[]
	 * @throws JVQException
	 */
	public byte[] encodeBinary(byte[] plaintext) throws JVQException{
		if (null == plaintext )
			throw new JVQException("invalid input params!", 501);
		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited())
			throw new JVQException("not inited or init failed!", 503);
		try {
			return SecurityCryptor.nativeBase64Encrypt(plaintext);
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "encodeBinary", e);
			throw new JVQException(520);
		}
	}
	
	/**
	 * base64 decryption for binary data
	 * 
	 * @param ciphertext byte[]
	 * @return byte[]
	 * @throws JVQException
	 */
	public byte[] decodeBinary(byte[] ciphertext) throws JVQException{
		if (null == ciphertext )
			throw new JVQException("invalid input params!", 501);

		MobileAgentManager instance = MobileAgentManager.getInstance();
		if(!instance.checkInited())
			throw new JVQException("not inited or init failed!", 503);

		try {
			return SecurityCryptor.nativeBase64Decrypt(ciphertext);
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "decodeBinary", e);
			throw new JVQException(520);
		}
	}
    
	/**
	 * 获取RSA密钥对
	 */
	public Map<String,String> getRSAKeyPair() {
		// Returns an empty map, never null, when the native signature check fails or a key call
		// throws; callers must test for the public_key and private_key entries.
		Map<String, String> rsaMap = new HashMap<String, String>();
		if (!SecurityCryptor.nativeCheckSignatures()) {
			VLog.w(MobileAgentManager.TAG, "getRSAKeyPair invalid app signatures!");
			return rsaMap;
		}
		try {
			final byte[] rsaPublicKey = SecurityCryptor.nativeGetRsaPublicKey();
			final byte[] rsaPrivateKey = SecurityCryptor.nativeGetRsaPrivateKey();

			// Both keys are Base64 of the raw bytes returned by the native layer.
			rsaMap.put("public_key", new String(SecurityCryptor.nativeBase64Encrypt(rsaPublicKey)));
			rsaMap.put("private_key", new String(SecurityCryptor.nativeBase64Encrypt(rsaPrivateKey)));
			return rsaMap;
		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "generateRSAKeyPair", e);
		}
		return rsaMap;
	}
	/**
	 * 生成一个随机的AES密钥
	 * @param aesLen 秘钥长度  128 | 192 | 256
	 */
	public String generateAESKey(int aesLen) {
		String key = null;
		// Only 128, 192 or 256 reach AESUtils; for example 512 logs a warning and returns null,
		// and a throwing generator also yields null.
		if (AES_KEY_LENGTH_128 == aesLen || AES_KEY_LENGTH_192 ==  aesLen || AES_KEY_LENGTH_256 == aesLen) {
			try {
				key = AESUtils.generateKey(aesLen);
			} catch (Throwable e) {
				VLog.e(MobileAgentManager.TAG, "generateAesKey", e);
			}
		} else {
			VLog.w(MobileAgentManager.TAG, "generateAesKey invalid params(aesLen is " + AES_KEY_LENGTH_128 + ", " + AES_KEY_LENGTH_192 
				+ " or " + AES_KEY_LENGTH_256 + ")!");
		}
		return key;
	}

	/**
	 * 获取url最大长度
	 * @return Max url length
	 */
	public int getUrlMaxLen() {
		return urlMaxLen;
	}
	/**
	 * 设置url最大长度
	 */
	public void setUrlMaxLen(int urlMaxLen){
		// No range check is made; a value of 0 or below makes every generated URL count as too
		// long.
		this.urlMaxLen = urlMaxLen;
	}

	public Map<String, String> encryptPostParams(Map<String, String> params, String publicKey) throws JVQException{
		return encryptPostParams(params, publicKey, RSAUtils.RSA_PADDING.PKCS1);
	}

	/**
	 * Unlike the other parameter encryptors, no initialization check is made; the Base64-decoded
	 * publicKey string serves as the AES key with length 256, that key is RSA-encrypted with the
	 * native public key, and a null publicKey ends as 520.
	 */
	public Map<String, String> encryptPostParams(Map<String, String> params, String publicKey, RSAUtils.RSA_PADDING padding) throws JVQException{
		if(null == params || 0 == params.size()) {
			throw new JVQException("invalid input params!", 501);
		}

		try {
			boolean needUrlEncode = (VersionComparator.compare(SecurityCipher.SDK_VAERSION, "1.1.0") >= 0) ? true : false;
			String result = CommonUtils.joinMapString_old(params, false, needUrlEncode);

			byte[] aesKey = SecurityCryptor.nativeBase64Decrypt(publicKey.getBytes("US-ASCII"));
			byte[] aesEncData = SecurityCryptor.nativeAesEncrypt(result.getBytes("utf-8"), aesKey, AES_KEY_LENGTH_256);
			byte[] rsaEncAESKey = RSAUtils.encryptByPublicKey(aesKey, SecurityCryptor.nativeGetRsaPublicKey(), padding);

			final String base64StrAES = new String(SecurityCryptor.nativeBase64Encrypt(aesEncData), "US-ASCII");
			final String base64StrRSA = new String(SecurityCryptor.nativeBase64Encrypt(rsaEncAESKey), "US-ASCII");
			// Writes 5 for OAEP and SECURITY_CIPHER_RSA (4) for any other padding.
			int type = RSAUtils.RSA_PADDING.OAEP == padding ? 5 : SECURITY_CIPHER_RSA;
			final String encryptString = String.format(RSA_ENCRYPT_PARAM_FORMAT, base64StrAES, type, base64StrRSA, needUrlEncode ? 1 : 0);
			Map<String, String> encryptParams = new HashMap<String, String>();
			final byte[] base64EncEncData = SecurityCryptor.nativeBase64Encrypt(encryptString.getBytes());
			encryptParams.put("param", new String(base64EncEncData, "US-ASCII"));
			encryptParams.put("jvq", SDK_VAERSION);
			return encryptParams;

		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "encodeUrlParams", e);
			throw new JVQException(520);
		}
	}

	public Map<String, String> encryptPostParamsV2(Map<String, String> params, String publicKey) throws JVQException{
		return encryptPostParamsV2(params, publicKey, RSAUtils.RSA_PADDING.PKCS1);
	}

	/**
	 * Same key handling as the publicKey overload of encryptPostParams, but joins with
	 * joinMapString_new and reports jvq_urlencode_count as 2 or 1.
	 */
	public Map<String, String> encryptPostParamsV2(Map<String, String> params, String publicKey, RSAUtils.RSA_PADDING padding) throws JVQException{
		if(null == params || 0 == params.size()) {
			throw new JVQException("invalid input params!", 501);
		}

		try {
			boolean needUrlEncode = (VersionComparator.compare(SecurityCipher.SDK_VAERSION, "1.1.0") >= 0);
			int urlEncodeCount = needUrlEncode ? 2 : 1;
			String result = CommonUtils.joinMapString_new(params, false, needUrlEncode);

			byte[] aesKey = SecurityCryptor.nativeBase64Decrypt(publicKey.getBytes("US-ASCII"));
			byte[] aesEncData = SecurityCryptor.nativeAesEncrypt(result.getBytes("utf-8"), aesKey, AES_KEY_LENGTH_256);
			byte[] rsaEncAESKey = RSAUtils.encryptByPublicKey(aesKey, SecurityCryptor.nativeGetRsaPublicKey(), padding);

			final String base64StrAES = new String(SecurityCryptor.nativeBase64Encrypt(aesEncData), "US-ASCII");
			final String base64StrRSA = new String(SecurityCryptor.nativeBase64Encrypt(rsaEncAESKey), "US-ASCII");
			int type = RSAUtils.RSA_PADDING.OAEP == padding ? 5 : SECURITY_CIPHER_RSA;
			final String encryptString = String.format(RSA_ENCRYPT_PARAM_FORMAT, base64StrAES, type, base64StrRSA, urlEncodeCount);
			Map<String, String> encryptParams = new HashMap<String, String>();
			final byte[] base64EncEncData = SecurityCryptor.nativeBase64Encrypt(encryptString.getBytes());
			encryptParams.put("param", new String(base64EncEncData, "US-ASCII"));
			encryptParams.put("jvq", SDK_VAERSION);
			return encryptParams;

		} catch (Exception e) {
			VLog.e(MobileAgentManager.TAG, "encodeUrlParams", e);
			throw new JVQException(520);
		}
	}
}
