package com.vivo.seckeysdk.utils;

/**
 * A key cipher: AES and RSA with the device's keys, signing, and the key bookkeeping. Cipher
 * results are protocol packages (see ProtocolPackage).
 */
public interface ISecurityKeyCipher {
    byte[] aesEncrypt(byte[] plainData) throws SecurityKeyException;

    /** options is JSON, e.g. {"encryptionType":17} for the package type of the result. */
    byte[] aesEncrypt(byte[] plainData, String options) throws SecurityKeyException;

    /**
     * cipherData is a protocol package as the encrypt methods return it.
     */
    byte[] aesDecrypt(byte[] cipherData) throws SecurityKeyException;

    byte[] rsaEncrypt(byte[] plainData) throws SecurityKeyException;

    byte[] rsaEncrypt(byte[] plainData, String options) throws SecurityKeyException;

    byte[] rsaDecrypt(byte[] cipherData) throws SecurityKeyException;

    byte[] sign(byte[] data) throws SecurityKeyException;

    byte[] sign(byte[] data, String options) throws SecurityKeyException;

    byte[] signFast(byte[] data) throws SecurityKeyException;

    boolean signatureVerify(byte[] data, byte[] signature) throws SecurityKeyException;

    boolean signatureVerifyFast(byte[] data, byte[] signature) throws SecurityKeyException;

    byte[] exportKey(int keyType) throws SecurityKeyException;

    int getCurCipherMode();

    /** keyType is 1 (EK, AES), 2 (SK, RSA) or 4 (VK, verify); 0 means no key. */
    int getKeyVersion(int keyType);

    byte[] getProtocolHeader(int packageType) throws SecurityKeyException;

    String getToken();

    String getUniqueId();

    String getUpdateKeyString() throws SecurityKeyException;

    boolean isAutoUpdateKey();

    boolean setAutoUpdateKey(boolean autoUpdate);

    boolean setCipherMode(int cipherMode) throws SecurityKeyException;

    boolean storeKey(String keyData) throws SecurityKeyException;

    boolean updateKey() throws SecurityKeyException;
}
