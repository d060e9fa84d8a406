package com.vivo.seckeysdk.utils;

/**
 * One call into the native cipher: the operation and cipher (ordinals of SDKCipherNative's
 * OperateType and EncryptType), the key version to use and the input data.
 */
public class NativeRequest {
    private int operateType;
    private int encryptType;
    private int keyVersion;
    /**
     * Kept by reference, so changing the array after setData changes the request.
     */
    private byte[] data;

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
