/*
 * Parses and builds the version-3 entry header: a 2-byte header length, an 8-byte CRC32, the
 * 2-byte protocol version, a length-prefixed UTF-8 key token, a 2-byte key version, a 1-byte
 * encryption type and three length-prefixed extension fields. parseHeader walks the header bytes
 * with a running offset, filling the token, key version, type and extensions. render lays out the
 * same fields at matching offsets, writes the CRC32 last and caches the header together with the
 * body.
 */
package crypto.entry;

import android.text.TextUtils;

import com.vivo.seckeysdk.utils.SecurityKeyException;
import security.key.SecurityLog;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * Protocol Header结构
 * packageLength  ---------- 整体包长度  int(2)
 * crc32          -------------头部CRC32校验值  long(8)
 * version    --------------CryptoEntry 协议版本  int(2)
 * token         --------------密钥ID    int(1)+string
 * version    ----------token对应密钥版本  int(2)
 * encryptType  ------------加密算法        int(1)
 * （以下数据可为空）
 * extData1.length --------拓展位1长度  int(1)
 * extData1.data  ---------拓展位1数据  string
 * extData2.length --------拓展位2长度  int(1)
 * extData2.data  ---------拓展位2数据  string
 * extData3.length ---------拓展位3长度  int(1)
 * extData3.data  ---------拓展位3数据  string
 */
public final class CryptoEntryV3 extends CryptoEntryBase {
  /**
   * 拓展位，预留 3个
   */
  private byte[] extend1;
  private byte[] extend2;
  private byte[] extend3;

  public CryptoEntryV3() {}

  public CryptoEntryV3(byte b) {
    super((byte) 0);
  }

  public CryptoEntryV3(byte[] protocolData) throws SecurityKeyException {
    super(protocolData);
  }

  @Override
  protected final void parseHeader() throws SecurityKeyException {
    // Rejects header bytes whose version field is not 3, with code 181.
    int protocolVersion=readProtocolVersion();
    if(protocolVersion!=getProtocolVersion()){
      throw new SecurityKeyException("Unsupported version of:"+protocolVersion+" for this Header + "+CryptoEntryV3.class,181);
    }
    // Offset of the first token byte: bytes 0-1 hold the length, 2-9 the CRC32, 10-11 the version
    // and 12 the token length.
    int base=13;
    byte[] protocolData=this.getHeaderBytes();
    if(protocolData.length<base){
      throw new SecurityKeyException("crypto header problem",150);
    }
    /**
     * Protocol+keyToken
     */
    int tokenLength=ByteUtils.bytesToInt(new byte[]{protocolData[base-1]});
    byte[] keyTokenBytes=new byte[tokenLength];
    if(protocolData.length<base+tokenLength){
      throw new SecurityKeyException("crypto header problem",150);
    }
    System.arraycopy(protocolData,base,keyTokenBytes,0,tokenLength);
    // If the decode fails, the error is only logged and the key token stays unset.
    try {
      String keyTokenHex=new String(keyTokenBytes, "UTF-8");
      this.setKeyToken(keyTokenHex);
    }catch(UnsupportedEncodingException e){
      SecurityLog.error("SecurityKey","Error: "+e.getMessage(),e);
    }
    /**
     * Protocol+ Token Version
     */
    byte[] keyVersionBytes=new byte[2];
    // Example with a 4-byte token: the token fills offsets 13-16, the key version 17-18, the
    // encryption type 19 and the ext1 length byte 20.
    if(protocolData.length<base+tokenLength+2){
      throw new SecurityKeyException("crypto header problem",150);
    }
    System.arraycopy(protocolData,base+tokenLength,keyVersionBytes,0,2);
    this.setKeyVersion(ByteUtils.bytesToInt(keyVersionBytes));

    /**
     *
     * Protocol + Encrypt Type
     */
    byte[] encryptTypeBytes=new byte[1];
    if(protocolData.length<base+tokenLength+3){
      throw new SecurityKeyException("crypto header problem",150);
    }
    System.arraycopy(protocolData,base+tokenLength+2,encryptTypeBytes,0,1);
    this.setEncryptType(ByteUtils.bytesToInt(encryptTypeBytes));

    /**
     * Protocol+Extend1
     */
    int ext1Length=ByteUtils.bytesToInt(new byte[]{protocolData[base+tokenLength+3]});
    byte[] ext1Bytes=new byte[ext1Length];
    if(protocolData.length<base+tokenLength+4){
      throw new SecurityKeyException("crypto header problem",150);
    }
    System.arraycopy(protocolData,base+tokenLength+4,ext1Bytes,0,ext1Length);
    this.extend1=ext1Bytes;

    /**
     * Protocol+Extend2
     */
    int ext2Length=ByteUtils.bytesToInt(new byte[]{protocolData[base+tokenLength+4+ext1Length]});
    byte[] ext2Bytes=new byte[ext2Length];
    if(protocolData.length<base+tokenLength+5+ext1Length){
      throw new SecurityKeyException("crypto header problem",150);
    }
    System.arraycopy(protocolData,base+tokenLength+5+ext1Length,ext2Bytes,0,ext2Length);
    this.extend2=ext2Bytes;

    /**
     * Protocol + Extend3
     */
    int extend3Length=ByteUtils.bytesToInt(new byte[]{protocolData[base+tokenLength+5+ext1Length+ext2Length]});
    byte[] ext3Bytes=new byte[extend3Length];
    if(protocolData.length<base+tokenLength+6+ext1Length+ext2Length){
      throw new SecurityKeyException("crypto header problem",150);
    }
    System.arraycopy(protocolData,base+tokenLength+6+ext1Length+ext2Length,ext3Bytes,0,extend3Length);
    this.extend3=ext3Bytes;
  }

  public final byte[] getExtend1() {
    return this.extend1;
  }

  public final void setExtend1(byte[] extend1) {
    this.extend1 = extend1;
  }

  public final byte[] getExtend2() {
    return this.extend2;
  }

  public final void setExtend2(byte[] extend2) {
    this.extend2 = extend2;
  }

  public final byte[] getExtend3() {
    return this.extend3;
  }

  public final void setExtend3(byte[] extend3) {
    this.extend3 = extend3;
  }

  /**
   * Fixed at 3; this matches the factory's dispatch and the check in parseHeader.
   */
  public final int getProtocolVersion() {
    return 3;
  }

  /**
   * 根据CryptoEntryV3 生成 protocol data部分
   */
  @Override
  public final byte[] render() throws SecurityKeyException {
    // Once entry bytes exist, from parsing or an earlier render, they are returned as they are, so
    // later setter changes are not reflected.
    if (this.getEntryBytes() != null) {
      return this.getEntryBytes();
    }
    if (TextUtils.isEmpty(this.getKeyToken())) {
      throw new SecurityKeyException("keyToken must have value", 181);
    }
    byte[] versionData=ByteUtils.shortToBytes((short) this.getProtocolVersion());
    byte[] tokenBytes=new byte[]{};
    try {
      tokenBytes = this.getKeyToken().getBytes("UTF-8");
    }catch (UnsupportedEncodingException e){
      SecurityLog.error("SecurityKey","Error: "+e.getMessage(),e);
    }
    // The token length is stored in a single byte.
    byte[] tokenLength=new byte[]{(byte)tokenBytes.length};
    byte[] keyVersionBytes=ByteUtils.shortToBytes((short) this.getKeyVersion());
    byte[] encryptTypeBytes=new byte[]{(byte)this.getEncryptType()};
    // Null extensions are replaced in the fields themselves by empty arrays, which are written as
    // a zero length byte.
    if (extend1 == null) {
      extend1=new byte[]{};
    }
    if(extend2==null){
      extend2=new byte[]{};
    }
    if(extend3==null){
      extend3=new byte[]{};
    }
    byte[] extData1Bytes=extend1;
    // A length is stored in one unsigned byte, so 255 is the largest allowed.
    if (extData1Bytes.length >= 256) {
      throw new SecurityKeyException("extend1.length cannot >=256", 181);
    }
    byte[] extData2Bytes=extend2;
    if(extData2Bytes.length>=256){
      throw new SecurityKeyException("extend2.length cannot >=256", 181);
    }
    byte[] extData3Bytes=extend3;
    if(extData3Bytes.length>=256){
      throw new SecurityKeyException("extend3.length cannot >=256", 181);
    }
    byte[] extData1Length=new byte[]{(byte)extData1Bytes.length};
    byte[] extData2Length=new byte[]{(byte)extData2Bytes.length};
    byte[] extData3Length=new byte[]{(byte)extData3Bytes.length};
    // Fixed part: 2 length + 8 CRC + 2 version + 1 token length + 2 key version + 1 type + 1 ext1
    // length = 17, plus the other two length bytes; a 4-byte token with no extensions gives 23.
    int packageLength=17+tokenBytes.length+extData1Bytes.length+1+extData2Bytes.length+1+extData3Bytes.length;
    byte[] headerBytes=new byte[packageLength];
    System.arraycopy(ByteUtils.shortToBytes((short) packageLength),0,headerBytes,0,2);//包长度
    System.arraycopy(versionData,0,headerBytes,10,2);//protocolVersion
    System.arraycopy(tokenLength,0,headerBytes,12,1);//keyToken长度
    System.arraycopy(tokenBytes,0,headerBytes,13,tokenBytes.length);//keytoken
    System.arraycopy(keyVersionBytes,0,headerBytes,13+tokenBytes.length,2);//keyVersion
    System.arraycopy(encryptTypeBytes,0,headerBytes,13+tokenBytes.length+2,1);//encryptType
    System.arraycopy(extData1Length,0,headerBytes,13+tokenBytes.length+2+1,1);//extData1长度
    System.arraycopy(extend1,0,headerBytes,13+tokenBytes.length+2+1+1,extend1.length);//extData1
    System.arraycopy(extData2Length,0,headerBytes,13+tokenBytes.length+2+1+1+extend1.length,1);//extData2长度
    System.arraycopy(extend2,0,headerBytes,13+tokenBytes.length+2+1+1+1+extend1.length,extend2.length);//extData2
    System.arraycopy(extData3Length,0,headerBytes,13+tokenBytes.length+2+1+1+1+extend1.length+extend2.length,1);//extData3长度
    System.arraycopy(extend3,0,headerBytes,13+tokenBytes.length+2+1+1+1+1+extend1.length+extend2.length,extend3.length);//extData3
    //计算CRC32校验值，占8个位置
    int md5TargetDataLength=packageLength-2-8;
    byte[] md5TargetData=new byte[md5TargetDataLength];
    System.arraycopy(headerBytes,10,md5TargetData,0,md5TargetDataLength);
    CRC32 crc32=new CRC32();
    crc32.update(md5TargetData);
    byte[] md5Byte=ByteUtils.longToBytes(crc32.getValue());
    System.arraycopy(md5Byte,0,headerBytes,2,8);

    // The header is stored before the body is appended, so getHeaderBytes returns only the header.
    setHeaderBytes(headerBytes);
    byte[] entryData = this.getBody();
    // With a null body, the entry bytes are the header alone.
    if (entryData != null) {
      int entryLength=headerBytes.length+entryData.length;
      byte[] entryBytes=new byte[entryLength];
      System.arraycopy(headerBytes,0,entryBytes,0,headerBytes.length);
      System.arraycopy(entryData,0,entryBytes,headerBytes.length,entryData.length);
      headerBytes=entryBytes;
    }
    // Caching the result here makes every later render return these same bytes.
    this.setEntryBytes(headerBytes);
    return headerBytes;
  }
}
