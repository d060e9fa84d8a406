/*
 * Converts between Java integers and big-endian byte arrays, which the entry classes use to read
 * and write fixed-width numeric header fields.
 */
package crypto.entry;

import com.vivo.seckeysdk.utils.SecurityKeyException;

public final class ByteUtils {


  /**
   * 由比特转换为int
   */
  public static int bytesToInt(byte[] data) throws SecurityKeyException {
    if (data.length == 0) {
      throw new SecurityKeyException("Data received  must have value", 1000);
    }
    if (data.length > 4) {
      throw new SecurityKeyException("Size of data received  must less than 4", 1000);
    }
    int value = 0;
    byte[] bytes = data;
    int length = data.length;

    for (int i = 0; i < length; ++i) {
      byte b = bytes[i];
      // Each byte is masked to 0..255 before it is shifted in, so a byte 0xFF adds 255 instead of
      // sign-extending; {0x01, 0x00} gives 256, and four bytes of 0xFF give -1.
      value = value << 8 | b & 255;
    }

    return value;
  }


  /**
   * 由java long 转换为byte[]，并做网络字节序转换
   */
  public static byte[] longToBytes(long data) {
    return new byte[]{(byte) ((int) (data >>> 56)),
        (byte) ((int) (data >>> 48)),
        (byte) ((int) (data >>> 40)),
        (byte) ((int) (data >>> 32)),
        (byte) ((int) (data >>> 24)),
        (byte) ((int) (data >>> 16)),
        (byte) ((int) (data >>> 8)),
        (byte) ((int) data)};
  }

  /**
   * 由java short 转换为byte[]，并做网络字节序转换
   */
  public static byte[] shortToBytes(short data) {
    return new byte[]{
        (byte) ((int) (data >>> 8)),
        (byte) ((int) data),
    };
  }

  /**
   * 由比特转换为long
   */
  public static long bytesToLong(byte[] bytes) throws SecurityKeyException {
    long l = 0;
    // Reads exactly the first eight bytes; a shorter array throws ArrayIndexOutOfBoundsException,
    // and any bytes past the eighth are ignored.
    for (int i = 0; i < 8; i++) {
      l <<= 8;
      l |= (bytes[i] & 0xFF);

    }
    return l;
  }
}
