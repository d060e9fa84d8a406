/*
 * Declares a protocol entry: header fields (encryption type, key token, key version) with setters,
 * a body, the raw header and entry bytes, and render, which produces the header bytes followed by
 * the body.
 */
package crypto.entry;

import com.vivo.seckeysdk.utils.SecurityKeyException;

public interface CryptoEntry2 {
  /**
   * 获取原始数据
   */
  byte[] getEntryBytes();

  /**
   * 获取头部原始数据
   */
  byte[] getHeaderBytes();

  /**
   * 获取Body数据
   */
  byte[] getBody();

  /**
   * 获取Entry Header
   */
  CryptoHeader2 getHeader();

  /**
   * 获取加密类型
   */
  int getEncryptType();

  /**
   * 设置加密类型
   */
  void setEncryptType(int encryptType);

  /**
   * 获取钥匙token
   */
  String getKeyToken();
  /**
   * 设置钥匙token
   */
  void setKeyToken(String token);

  /**
   * 获取钥匙版本
   */
  int getKeyVersion();

  /**
   * 设置key版本
   */
  void setKeyVersion(int keyVersion);

  /**
   * 设置body私有数据
   */
  void setBody(byte[] body);

  /**
   * headerBytes+body
   */
  byte[] render() throws SecurityKeyException;

}
