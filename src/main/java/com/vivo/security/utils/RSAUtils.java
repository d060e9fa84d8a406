package com.vivo.security.utils;

import com.vivo.security.jni.SecurityCryptor;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    public static enum RSA_PADDING {
        PKCS1,OAEP
    }
    /**
     * 加密算法RSA
     */
    public static final String KEY_ALGORITHM = "RSA";

    /**
     *  RSA最大加密明文大小
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;

    /**
     * <P>公钥加密</P>
     *
     * @param data 源数据
     * @param pubkey 公钥(X509编码)
     * @param padding 填充类型
     * @return 加密后的字节数据
     */
    public static byte[] encryptByPublicKey(byte[] data, byte[] pubkey, RSA_PADDING padding)
            throws Exception {
        // 取公钥
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pubkey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        // 对数据加密
        Cipher cipher = SecurityCryptor.getCipher(padding.ordinal());

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        int inputLen = data.length;
        // 开始加密
        int offSet = 0;
        byte[] cache;
        int i = 0;
        int MAX_ENCRYPT_BLOCK = RSAUtils.MAX_ENCRYPT_BLOCK;
        if (padding == RSA_PADDING.OAEP) {
            // OAEP最大加密明文大小
            MAX_ENCRYPT_BLOCK = 86;
        }
        // 对数据分段加密
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each block of up to 117 bytes (86 with OAEP) is encrypted on its own and the results are concatenated.
        // For example, 300 bytes give blocks of 117, 117 and 66 with PKCS1. Empty input gives an empty
        // result.
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(data, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);


            i++;
            offSet = i * MAX_ENCRYPT_BLOCK;
        }
        byte[] encryptedData = out.toByteArray();
        out.close();
        return encryptedData;
    }


}
