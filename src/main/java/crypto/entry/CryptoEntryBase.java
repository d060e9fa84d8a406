package crypto.entry;

import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.util.zip.CRC32;

/**
 * Common part of the entry versions: the header fields, the body, and the split of received bytes
 * into header and body. Every version starts its header with the header length (2 bytes), a CRC32
 * of the header from byte 10 on (8 bytes) and the protocol version (2 bytes).
 */
public abstract class CryptoEntryBase implements CryptoEntry2 {
  private String keyToken;
  private int keyVersion;
  private int encryptType;
  private byte[] body;
  private byte[] headerBytes;
  private byte[] entryBytes;

  public CryptoEntryBase() {}

  /** A new entry, filled by the setters and then rendered. */
  public CryptoEntryBase(byte b) {}

  /** Reads an entry: checks the header length and CRC32, then lets the version parse its fields. */
  public CryptoEntryBase(byte[] protocolData) throws SecurityKeyException {
    // Fewer than 12 bytes cannot hold the fixed fields (length 2, CRC 8, version 2), so such input
    // fails with 150 before any byte is read.
    if (protocolData == null || protocolData.length < 12) {
      throw new SecurityKeyException("crypto header problem", 150);
    }
    // The length counts the whole header, including these two bytes. Every byte after it belongs
    // to the body.
    int headerLength = ByteUtils.bytesToInt(new byte[]{protocolData[0], protocolData[1]});
    // A length under 12 would leave no room for the version. A length past the data would overrun
    // the copy. A length equal to the data gives an empty body.
    if (headerLength < 12 || headerLength > protocolData.length) {
      throw new SecurityKeyException("crypto header problem", 150);
    }
    byte[] header = new byte[headerLength];
    System.arraycopy(protocolData, 0, header, 0, headerLength);
    byte[] crcBytes = new byte[8];
    System.arraycopy(header, 2, crcBytes, 0, 8);
    CRC32 crc32 = new CRC32();
    // The CRC covers only bytes 10 up to the header end, so the length and CRC fields are not
    // checked by it. For example, a 20-byte header checks bytes 10..19.
    crc32.update(header, 10, headerLength - 10);
    if (ByteUtils.bytesToLong(crcBytes) != crc32.getValue()) {
      throw new SecurityKeyException("crypto header crc32 check failed", 150);
    }
    byte[] data = new byte[protocolData.length - headerLength];
    System.arraycopy(protocolData, headerLength, data, 0, data.length);
    this.headerBytes = header;
    this.body = data;
    // The received array is kept as it is, so rendering a parsed entry gives back exactly these
    // bytes.
    this.entryBytes = protocolData;
    // This runs inside the super constructor, after the bytes are stored. A subclass's field
    // initialisers have not run yet at this point.
    parseHeader();
  }

  protected abstract void parseHeader() throws SecurityKeyException;

  public abstract int getProtocolVersion();

  protected final int readProtocolVersion() throws SecurityKeyException {
    // Bytes 10-11 of the header. headerBytes is only set by the parsing constructor or
    // setHeaderBytes, so it is null before either has run.
    return ByteUtils.bytesToInt(new byte[]{headerBytes[10], headerBytes[11]});
  }

  @Override
  public final CryptoHeader2 getHeader() {
    // Each call makes a new view over this entry.
    return new CryptoEntryHeader(this);
  }

  @Override
  public final byte[] getEntryBytes() {
    return entryBytes;
  }

  protected final void setEntryBytes(byte[] entryBytes) {
    this.entryBytes = entryBytes;
  }

  @Override
  public final byte[] getHeaderBytes() {
    return headerBytes;
  }

  protected final void setHeaderBytes(byte[] headerBytes) {
    this.headerBytes = headerBytes;
  }

  @Override
  public final byte[] getBody() {
    return body;
  }

  @Override
  public final void setBody(byte[] body) {
    this.body = body;
  }

  @Override
  public final int getEncryptType() {
    return encryptType;
  }

  @Override
  public final void setEncryptType(int encryptType) {
    this.encryptType = encryptType;
  }

  @Override
  public final String getKeyToken() {
    return keyToken;
  }

  @Override
  public final void setKeyToken(String token) {
    this.keyToken = token;
  }

  @Override
  public final int getKeyVersion() {
    return keyVersion;
  }

  @Override
  public final void setKeyVersion(int keyVersion) {
    this.keyVersion = keyVersion;
  }
}
