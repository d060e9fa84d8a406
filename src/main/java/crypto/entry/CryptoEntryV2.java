/*
 * Reads and writes protocol version 1 of the crypto entry. For received bytes, the base
 * constructor splits off the header, checks its CRC32 and calls parseHeader, which reads the
 * token, key version and encrypt type. A new entry is made with the byte constructor and filled by
 * the setters, and render then lays out the header, fills in its CRC32 and appends the body. The
 * header is 16 + n bytes: length at 0-1, CRC at 2-9, version at 10-11, n at 12, the token at 13,
 * the key version at 13+n and the encrypt type at 15+n.
 */
package crypto.entry;

import android.text.TextUtils;

import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Protocol version 1 of the entry: the version 3 header without the extension fields.
 * packageLength(2) crc32(8) version(2) token(1+n) keyVersion(2) encryptType(1)
 */
public final class CryptoEntryV2 extends CryptoEntryBase {

  public CryptoEntryV2(byte b) {
    super(b);
  }

  public CryptoEntryV2(byte[] protocolData) throws SecurityKeyException {
    super(protocolData);
  }

  @Override
  public int getProtocolVersion() {
    return 1;
  }

  @Override
  protected void parseHeader() throws SecurityKeyException {
    // The version is checked before any field is read; readProtocolVersion takes bytes 10-11, and
    // any value other than 1 fails with 181.
    if (readProtocolVersion() != getProtocolVersion()) {
      throw new SecurityKeyException("Unsupported version of:" + readProtocolVersion() + " for this Header + " + CryptoEntryV2.class, 181);
    }
    byte[] header = getHeaderBytes();
    // A header of exactly 12 bytes has no token-length byte, so it gets -1 and is rejected below;
    // & 0xFF reads the byte as 0..255.
    int tokenLength = header.length > 12 ? header[12] & 0xFF : -1;
    // For a 3-byte token the header needs at least 19 bytes: the key version sits at 16-17 and the
    // type at 18. Any bytes after these are ignored.
    if (tokenLength < 0 || header.length < 16 + tokenLength) {
      throw new SecurityKeyException("crypto header problem", 150);
    }
    setKeyToken(new String(header, 13, tokenLength, StandardCharsets.UTF_8));
    setKeyVersion(ByteUtils.bytesToInt(new byte[]{header[13 + tokenLength], header[14 + tokenLength]}));
    setEncryptType(header[15 + tokenLength] & 0xFF);
  }

  @Override
  public byte[] render() throws SecurityKeyException {
    // A parsed entry, or one rendered before, returns the bytes it already holds.
    if (getEntryBytes() != null) {
      return getEntryBytes();
    }
    if (TextUtils.isEmpty(getKeyToken())) {
      throw new SecurityKeyException("keyToken must have value", 181);
    }
    byte[] token = getKeyToken().getBytes(StandardCharsets.UTF_8);
    // The limit applies to the UTF-8 byte count, which must fit the one-byte length field, so 255
    // bytes at most.
    if (token.length >= 256) {
      throw new SecurityKeyException("keyToken.length cannot >=256", 181);
    }
    byte[] header = new byte[16 + token.length];
    System.arraycopy(ByteUtils.shortToBytes((short) header.length), 0, header, 0, 2);
    System.arraycopy(ByteUtils.shortToBytes((short) getProtocolVersion()), 0, header, 10, 2);
    header[12] = (byte) token.length;
    System.arraycopy(token, 0, header, 13, token.length);
    System.arraycopy(ByteUtils.shortToBytes((short) getKeyVersion()), 0, header, 13 + token.length, 2);
    header[15 + token.length] = (byte) getEncryptType();
    // The CRC covers byte 10 to the end, the same range the base constructor checks. All fields
    // must be written first, and the result then goes into bytes 2-9, which lie outside that
    // range.
    CRC32 crc32 = new CRC32();
    crc32.update(header, 10, header.length - 10);
    System.arraycopy(ByteUtils.longToBytes(crc32.getValue()), 0, header, 2, 8);
    setHeaderBytes(header);
    // A null body renders as an entry that is only the header.
    byte[] body = getBody() == null ? new byte[0] : getBody();
    byte[] entry = new byte[header.length + body.length];
    System.arraycopy(header, 0, entry, 0, header.length);
    System.arraycopy(body, 0, entry, header.length, body.length);
    setEntryBytes(entry);
    return entry;
  }
}
