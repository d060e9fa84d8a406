package crypto.entry;

/**
 * 用于描述protocol头部内容需要实现的接口
 */
public interface CryptoHeader2 {
  /**
   * 获取加密类型
   */
  int getEncryptType();

  /**
   * 获取钥匙token
   */
  String getKeyToken();

  /**
   * 获取密钥版本
   */
  int getKeyVersion();
}
