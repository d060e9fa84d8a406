/*
 * Chooses the entry implementation by protocol version, either to create an empty entry for
 * building or to parse received bytes, and rejects every version other than 1 or 3 with code 180.
 */
package crypto.entry;

import com.vivo.seckeysdk.utils.SecurityKeyException;

public final class CryptoEntryFactory2 {
  public static CryptoEntry2 createEntry(int protocolVersion) throws SecurityKeyException {
    switch(protocolVersion) {
      case 1:
        // The byte argument selects the constructor that builds an empty entry instead of parsing
        // bytes.
        return new CryptoEntryV2((byte) 0);
      case 3:
        return new CryptoEntryV3((byte) 0);
      default:
        throw new SecurityKeyException("Unsupported protocol version for CryptoEntry:" + protocolVersion + ": (This data is illegal ciphertext, please check!)", 180);
    }
  }

  public static CryptoEntry2 parseEntry(byte[] protocolData) throws SecurityKeyException {
    byte[] protocolBytes = new byte[2];
    // Bytes 10 and 11 hold the protocol version, after the 2-byte length and the 8-byte CRC32, so
    // at least 12 bytes are needed to dispatch.
    if (protocolData.length < 12) {
      throw new SecurityKeyException("crypto header problem", 150);
    } else {
      System.arraycopy(protocolData, 10, protocolBytes, 0, 2);
      int i = ByteUtils.bytesToInt(protocolBytes);
      switch(i) {
        case 1:
          return new CryptoEntryV2(protocolData);
        case 3:
          return new CryptoEntryV3(protocolData);
        default:
          throw new SecurityKeyException("Unsupported protocol version for CryptoEntry:" + i + ": (This data is illegal ciphertext, please check!)", 180);
      }
    }
  }
}
