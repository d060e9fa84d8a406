/*
 * Mutable holder for an error code, a key version, output bytes and a public-key hash, filled
 * through setters and returned by SDKCipherNative.execute.
 */
package com.vivo.seckeysdk.utils;

import security.key.SecurityLog;

public class NativeResponse {
    private int err;
    private int keyVersion;
    private byte[] output;
    private byte[] pubicKeyHash;

    public int getErr() {
        return this.err;
    }

    public int getKeyVersion() {
        return this.keyVersion;
    }

    public byte[] getOutput() {
        return this.output;
    }

    public byte[] getPubicKeyHash() {
        return this.pubicKeyHash;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    /**
     * Null or empty output is still stored; it is only noted in the debug log.
     */
    public void setOutput(byte[] output) {
        if (output == null || output.length == 0) {
            SecurityLog.debug("SecurityKey", "output is null");
        }
        this.output = output;
    }

    public void setPubicKeyHash(byte[] pubicKeyHash) {
        this.pubicKeyHash = pubicKeyHash;
    }

    /**
     * Empty arrays are left out, and byte arrays are turned into text with the platform default
     * charset, so binary output may print as unreadable characters.
     */
    @Override
    public String toString() {
        String detail = "err:" + this.err + ";";
        detail += "key version:" + this.keyVersion + ";";
        if (!(this.output == null || this.output.length == 0)) {
            detail += "output:" + new String(this.output) + ";";
        }
        if (!(this.pubicKeyHash == null || this.pubicKeyHash.length == 0)) {
            return detail + "pubicKeyHash:" + new String(this.pubicKeyHash) + ";";
        }
        return detail;
    }
}
