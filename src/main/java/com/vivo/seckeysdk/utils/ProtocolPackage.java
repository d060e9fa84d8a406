package com.vivo.seckeysdk.utils;

import com.vivo.seckeysdk.SecurityKeyCipher;

import crypto.entry.CryptoEntry2;
import crypto.entry.CryptoEntryFactory2;

/**
 * A cipher result as sent and stored: a version 3 crypto entry whose header names the key (token
 * and key version) and the package type, followed by the cipher data.
 */
public final class ProtocolPackage {
    private final CryptoEntry2 entry;

    public ProtocolPackage(String keyToken, int keyVersion, int type, byte[] data) throws SecurityKeyException {
        // Always a version 3 entry, whatever version a parsed package had.
        entry = CryptoEntryFactory2.createEntry(3);
        entry.setKeyToken(keyToken);
        entry.setKeyVersion(keyVersion);
        entry.setEncryptType(type);
        entry.setBody(data);
    }

    private ProtocolPackage(CryptoEntry2 entry) {
        this.entry = entry;
    }

    public static ProtocolPackage buildProtocolPackage(byte[] bytes) throws SecurityKeyException {
        if (bytes == null || bytes.length == 0) {
            // Null or empty input is rejected with code 102 before parsing.
            throw new SecurityKeyException("invalid input params!", 102);
        }
        return new ProtocolPackage(CryptoEntryFactory2.parseEntry(bytes));
    }

    public byte[] getbytes() throws SecurityKeyException {
        return entry.render();
    }

    public byte[] getHeaderbytes() throws SecurityKeyException {
        entry.render();
        return entry.getHeaderBytes();
    }

    public int getType() {
        return entry.getEncryptType();
    }

    public int getKeyVersion() {
        return entry.getKeyVersion();
    }

    /**
     * Soft and SDK keys are named "jnisgmain@..." or "jnisgmain_v2@..."; a TEE key is named by its
     * bare alias.
     */
    public int getCipherMode() {
        String token = entry.getKeyToken();
        // Any token starting with "jnisgmain" counts as soft. Example: "jnisgmain_v2@x" gives soft
        // mode, while a bare alias or a null token gives TEE.
        return token != null && token.startsWith("jnisgmain") ? SecurityKeyCipher.SK_MODE_SOFT : SecurityKeyCipher.SK_MODE_TEE;
    }

    /**
     * Same as getCipherData: the entry's body.
     */
    public byte[] getData() {
        return entry.getBody();
    }

    public byte[] getCipherData() {
        return entry.getBody();
    }

    public static String kv2EnvStr(int keyVersion) {
        // Zero or negative versions read as no key; 3 gives "key version 3".
        return keyVersion <= 0 ? "no key" : "key version " + keyVersion;
    }

    @Override
    public String toString() {
        // Prints only the data length, never the data itself.
        byte[] data = entry.getBody();
        return "ProtocolPackage{token=" + entry.getKeyToken() + ", keyVersion=" + entry.getKeyVersion()
                + ", type=" + entry.getEncryptType() + ", dataLength=" + (data == null ? 0 : data.length) + "}";
    }
}
