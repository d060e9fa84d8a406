/*
 * Wraps a CryptoEntryV3. The public constructor starts a new entry from the token, key version,
 * type and cipher data, and parse accepts only bytes that CryptoEntryFactory2 reads as a V3 entry.
 * setRandom stores the random key in the first extension field, and getBytes and getHeaderBytes
 * render the entry.
 */
package securitykey;

import com.vivo.seckeysdk.utils.SecurityKeyException;

import crypto.entry.CryptoEntry2;
import crypto.entry.CryptoEntryFactory2;
import crypto.entry.CryptoEntryV3;

/**
 * Result of the fixed-key AES cipher: a version 3 crypto entry whose first extension field keeps
 * the 16 random bytes the data was encrypted with.
 */
public final class FixedKeyPackage {
    private final CryptoEntryV3 entry;

    public FixedKeyPackage(String keyToken, int keyVersion, int type, byte[] cipherData) {
        // The byte constructor makes an empty entry for the setters to fill.
        entry = new CryptoEntryV3((byte) 0);
        entry.setKeyToken(keyToken);
        entry.setKeyVersion(keyVersion);
        entry.setEncryptType(type);
        entry.setBody(cipherData);
    }

    private FixedKeyPackage(CryptoEntryV3 entry) {
        this.entry = entry;
    }

    public static FixedKeyPackage parse(byte[] bytes) throws SecurityKeyException {
        // Null or empty input fails with 102 before any parsing.
        if (bytes == null || bytes.length == 0) {
            throw new SecurityKeyException("invalid input params!", 102);
        }
        CryptoEntry2 parsed = CryptoEntryFactory2.parseEntry(bytes);
        // Any other entry type the factory returns fails with 154.
        if (!(parsed instanceof CryptoEntryV3)) {
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }
        return new FixedKeyPackage((CryptoEntryV3) parsed);
    }

    public void setRandom(byte[] random) {
        entry.setExtend1(random);
    }

    public byte[] getKey() {
        // With no extension field stored, the result is an empty array rather than null.
        return entry.getExtend1() == null ? new byte[0] : entry.getExtend1();
    }

    public int getKeyVersion() {
        return entry.getKeyVersion();
    }

    public byte[] getCipherData() {
        return entry.getBody();
    }

    public byte[] getBytes() throws SecurityKeyException {
        return entry.render();
    }

    public byte[] getHeaderBytes() throws SecurityKeyException {
        // render runs first because a new entry has no header bytes until it is rendered.
        entry.render();
        return entry.getHeaderBytes();
    }
}
