/*
 * Parses a Base64 string into a binary protocol package that carries a protection mode, a key name
 * and optional detail, payload and trailer fields. getCipherMode decodes through parseForMethod,
 * builds the package with the private constructor and stores it in a static map keyed by the input
 * string, so each distinct string is parsed once; parseForConstructor decodes the same way with
 * the constructor tag but does not cache. The constructor checks a length prefix, a CRC32 over
 * every byte from offset 12 on, a version of 1, a tag matching the caller's kind and a package
 * name equal to the app's. It then reads the remaining fields in order, each behind a one-byte
 * length. The map is a plain HashMap with no locking.
 */
package com.vivo.seckeysdk.utils;

import security.key.SecurityLog;

import crypto.entry.ByteUtils;

import android.content.Context;
import android.util.Base64;

import com.vivo.seckeysdk.SecurityKeyCipher;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.CRC32;

/**
 * 协议包
 */
public final class SecurityLevelProtocolPackage {

    /**
     * methodTag,只对方法有效
     */
    public static String methodTag = "forMethod";

    /**
     * constructorTag,只对构造函数有效
     */
    public static String constructorTag = "forConstructor";


    /**
     * java 端SDK 安全模式
     */
    public enum ProtectionThreadMode {
        NONE,
        SDK_PROTECTION,
        APP_PROTECTION,
        END
    }


    public final int getMode() {
        return mode;
    }

    public final String getDetail() {
        return detail;
    }

    public final byte[] getPayloadBytes() {
        return payloadBytes;
    }

    /**
     * Keyed by the Base64 string itself. Entries are never removed, and a failed parse is never
     * stored because the exception leaves before put runs.
     */
    private static HashMap<String, SecurityLevelProtocolPackage> packageCache = new HashMap<>();



    /**
     * Maps 0, 1 and 2 to the names of the first three ProtectionThreadMode constants in
     * declaration order; anything else, including 3 (the ordinal of END) or a negative value,
     * gives "UNKNOWN".
     */
    public static String protectionToString(int mode) {

        switch (mode) {
            // NONE
            case 0:
                return "NONE";
            // SDK_PROTECTION
            case 1:
                return "SDK_PROTECTION";
            // APP_PROTECTION
            case 2:
                return "APP_PROTECTION";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * 获取静态方法的加密模式
     */
    public static int getCipherMode(Context context,String classFullName){
        try {
            // classFullName serves both as the cache key and as the Base64 text handed to
            // parseForMethod.
            SecurityLevelProtocolPackage slpp = packageCache.get(classFullName);
            if (null == slpp) {
                slpp = SecurityLevelProtocolPackage.parseForMethod(context, classFullName);
                packageCache.put(classFullName, slpp);
            }
            int result = slpp.getMode();
            SecurityLog.info("SecurityKey", "resetVivoCipher buildProtocolPackageForMethod cipherMode=" + result + ",mode=" + SecurityKeyCipher.modeToString(result));
            return result;
        }catch (SecurityKeyException e) {
            SecurityLog.error("SecurityKey","Error: " + e.getMessage(), e);
        }
        // Reached only when decoding or parsing throws; 4 is returned, and since nothing was
        // cached the next call with the same string parses again.
        return 4;
    }

    private static SecurityLevelProtocolPackage buildPackage(Context context, byte[] slppEntryBody,String tag) throws SecurityKeyException {
        SecurityLevelProtocolPackage result = new SecurityLevelProtocolPackage(context, slppEntryBody,tag);
        return result;
    }

    /**
     * 创建构造函数的防护
     */
    public static SecurityLevelProtocolPackage parseForConstructor(Context context, String slppString) throws SecurityKeyException {
        try {
            // The flags decode input without line breaks or '=' padding. Malformed text raises
            // IllegalArgumentException, rethrown as SecurityKeyException with code -1000 so
            // callers see a single exception type.
            byte[] bytes = Base64.decode(slppString, Base64.NO_WRAP | Base64.NO_PADDING);
            return SecurityLevelProtocolPackage.buildPackage(context, bytes,SecurityLevelProtocolPackage.constructorTag);
        } catch (IllegalArgumentException e) {
            SecurityLog.error("SecurityKey","Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -1000);
        }
    }

    /**
     * 创建方法的防护
     */
    private static SecurityLevelProtocolPackage parseForMethod(Context context, String slppString) throws SecurityKeyException {
        try {
            byte[] bytes = Base64.decode(slppString, Base64.NO_WRAP | Base64.NO_PADDING);
            return SecurityLevelProtocolPackage.buildPackage(context, bytes, SecurityLevelProtocolPackage.methodTag);
        } catch (IllegalArgumentException e) {
           SecurityLog.error("SecurityKey","Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -1000);
        }

    }

    private int mode;
    private String detail;
    private byte[] payloadBytes;
    private byte[] trailerBytes;
    String charset = "UTF-8";

    private boolean crcCheckEnabled = true;
    private byte[] entryBody = null;
    private String tag = "";
    private String packageName = "";
    private String keyName = "";
    private  Context context;
    private int version;




    /**
     * Detail, payload and trailer start empty so that optional fields missing from the body leave
     * empty values rather than null.
     */
    private SecurityLevelProtocolPackage(Context context, byte[] slppEntryBody,String tag) throws SecurityKeyException {
        detail = "";
        payloadBytes = new byte[0];
        trailerBytes = new byte[0];
        if (slppEntryBody == null || slppEntryBody.length == 0) {
            throw new SecurityKeyException("Entry body must not be empty", 1000);
        }
        this.context = context;
        this.entryBody = slppEntryBody;
        this.crcCheckEnabled = true;
        int crcheaderLengthEnd = 4;
        int headerLengthEnd = 4;
        byte[] headerLengthBytes = new byte[crcheaderLengthEnd];
        System.arraycopy(slppEntryBody, 0, headerLengthBytes, 0, headerLengthEnd);
        // The declared header length is only checked against zero and the body size; every field
        // below is located from fixed offsets and per-field length bytes instead.
        int headerLength = ByteUtils.bytesToInt(headerLengthBytes);
        if (headerLength <= 0) {
            throw new SecurityKeyException("Illegal header length:" + headerLength, 181);
        } else if (this.entryBody.length < headerLength) {
            throw new SecurityKeyException("Header length great than entry length,entry length:" + this.entryBody.length + ",header length:" + headerLength, 181);
        } else {
            if (this.crcCheckEnabled) {
                int headerLengthBegin = 4;
                crcheaderLengthEnd = 8;
                headerLengthEnd = 12;
                byte[] headerBytes = this.entryBody;
                if (headerBytes == null) {
                    throw new SecurityKeyException("The haeder bytes must not be empty", 181);
                }

                // The checksum is the 8 bytes at offsets 4 to 11, read as a long, and it covers
                // everything from offset 12 to the end. For a 40-byte body, CRC32 runs over the 28
                // bytes at 12 to 39.
                byte[] crcsrcByte = new byte[crcheaderLengthEnd];
                byte[] crcPayloadByte = new byte[headerBytes.length - headerLengthEnd];
                System.arraycopy(headerBytes, headerLengthBegin, crcsrcByte, 0, crcheaderLengthEnd);
                System.arraycopy(this.entryBody, headerLengthEnd, crcPayloadByte, 0, this.entryBody.length - headerLengthEnd);
                long crcsrcint = ByteUtils.bytesToLong(crcsrcByte);
                // 使用CRC32进行校验
                CRC32 crc32 = new CRC32();
                crc32.update(crcPayloadByte);
                long crcPayloadint = crc32.getValue();
                // CRC32.getValue yields a value between 0 and 2^32-1, so the stored long must hold
                // exactly that number for the body to pass.
                if (crcsrcint != crcPayloadint) {
                    throw new SecurityKeyException("头数据校验不成功，头部校验和为：" + crcsrcint + ",计算校验和为：" + crcPayloadint, 1000);
                }
            }
            try {
                byte[] versionBytes = new byte[2];
                // The version sits in the two bytes at offsets 12 and 13 and must equal 1.
                System.arraycopy(this.entryBody, 12, versionBytes, 0, 2);
                int headerVersion = ByteUtils.bytesToInt(versionBytes);
                if (headerVersion != 1) {
                    throw new SecurityKeyException("Unsupported version of:" + headerVersion + " for this Header + " + String.valueOf(com.vivo.seckeysdk.utils.SecurityLevelProtocolPackage.class), 181);
                }
                this.version = headerVersion;
                byte[] body = this.entryBody;
                if (body.length < 17) {
                    throw new SecurityKeyException("crypto header problem", 150);
                }
                byte[] modeBytes = new byte[4];
                // The mode is the four bytes at offsets 14 to 17, returned by getMode without any
                // range check here.
                System.arraycopy(body, 14, modeBytes, 0, 4);
                this.mode = ByteUtils.bytesToInt(modeBytes);

                // 每个字段前有一个字节表示其长度
                int tagLen = ByteUtils.bytesToInt(new byte[]{body[18]});
                // The tag begins at offset 19, right after its length byte at 18.
                byte[] tagBytes = new byte[tagLen];
                if (body.length < 18 + tagLen) {
                    throw new SecurityKeyException("crypto header problem", 150);
                }
                System.arraycopy(body, 19, tagBytes, 0, tagLen);
                String tmpString = new String(tagBytes, this.charset);
                // The tag must match what the caller expects, methodTag or constructorTag, so a
                // package built for one kind is rejected when parsed as the other.
                if (tag.equals(tmpString)) {
                    this.tag = tmpString;
                } else {
                    throw new SecurityKeyException("Unsupported tag=" + tmpString + " for this Header + " + String.valueOf(com.vivo.seckeysdk.utils.SecurityLevelProtocolPackage.class), 181);
                }

                // The package-name length byte follows the tag at 19+tagLen, and the name starts
                // at 20+tagLen. For the 9-byte "forMethod" tag the tag spans 19 to 27, the length
                // byte is at 28 and the name starts at 29.
                int packageNameLen = ByteUtils.bytesToInt(new byte[]{body[tagLen + 19]});
                byte[] packageNameBytes = new byte[packageNameLen];
                if (body.length < 19 + packageNameLen) {
                    throw new SecurityKeyException("crypto header problem", 150);
                }
                int packageNameBegin = tagLen + 20;
                System.arraycopy(body, packageNameBegin, packageNameBytes, 0, packageNameLen);
                tmpString = new String(packageNameBytes, this.charset);
                // The embedded package name must equal the running app's package name, which ties
                // the package to one application.
                String appPackageName = this.context.getPackageName();
                if (appPackageName.equals(tmpString)) {
                    this.packageName = tmpString;
                } else {
                    throw new SecurityKeyException("Unsupported protocol_packageName of:" + tmpString + " for this Header + " + String.valueOf(com.vivo.seckeysdk.utils.SecurityLevelProtocolPackage.class) + ",expected to be app_packageName=" + appPackageName + ", but " + tmpString, 181);
                }

                // Continuing the example with a 10-byte package name spanning 29 to 38, the
                // key-name length byte is at 39 and the key name starts at 40
                // (tagLen+21+packageNameLen).
                int keyNameLen = ByteUtils.bytesToInt(new byte[]{body[packageNameBegin + packageNameLen]});
                byte[] keyNameBytes = new byte[keyNameLen];
                int keyNameBegin = tagLen + 21 + packageNameLen;
                int keyNameEnd = keyNameBegin + keyNameLen;
                if (body.length < keyNameEnd) {
                    throw new SecurityKeyException("crypto header problem", 150);
                }
                System.arraycopy(body, keyNameBegin, keyNameBytes, 0, keyNameLen);
                this.keyName = new String(keyNameBytes, this.charset);
                // The remaining fields are optional. Parsing stops as soon as a field ends exactly
                // at the end of the body, and any later fields keep their empty defaults.
                if (keyNameEnd < body.length) {
                    int detailLen = ByteUtils.bytesToInt(new byte[]{body[keyNameEnd]});
                    byte[] detailBytes = new byte[detailLen];
                    if (body.length < keyNameEnd + detailLen) {
                        throw new SecurityKeyException("crypto header problem", 150);
                    }
                    // The detail starts one byte after its length byte at keyNameEnd, which works
                    // out to tagLen+22+packageNameLen+keyNameLen.
                    int detailBegin = tagLen + 22 + packageNameLen + keyNameLen;
                    System.arraycopy(body, detailBegin, detailBytes, 0, detailLen);
                    this.detail = new String(detailBytes, this.charset);
                    int detailEnd = detailBegin + detailLen;
                    if (detailEnd < body.length) {
                        int payloadLen = ByteUtils.bytesToInt(new byte[]{body[detailEnd]});
                        byte[] payload = new byte[payloadLen];
                        if (body.length < detailEnd + payloadLen) {
                            throw new SecurityKeyException("crypto header problem", 150);
                        }
                        // Each later field starts one byte further on than the one before it,
                        // because one more length byte comes before it. The payload read here is
                        // the array returned by getPayloadBytes.
                        int payloadBegin = tagLen + 23 + packageNameLen + keyNameLen + detailLen;
                        System.arraycopy(body, payloadBegin, payload, 0, payloadLen);
                        this.payloadBytes = payload;
                        int payloadEnd = payloadBegin + payloadLen;
                        if (payloadEnd < body.length) {
                            // The trailer is the last field read, and any bytes after it are
                            // ignored.
                            int trailerLen = ByteUtils.bytesToInt(new byte[]{body[payloadEnd]});
                            byte[] trailer = new byte[trailerLen];
                            if (body.length < payloadEnd + trailerLen) {
                                throw new SecurityKeyException("crypto header problem", 150);
                            }
                            System.arraycopy(body, tagLen + 24 + packageNameLen + keyNameLen + detailLen + payloadLen, trailer, 0, trailerLen);
                            this.trailerBytes = trailer;
                        }
                    }
                }

            } catch (UnsupportedEncodingException e) {
                // The exception is only logged, so the object is still returned holding whatever
                // fields were parsed before it was thrown.
                SecurityLog.error("SecurityKey","Error: " + e.getMessage(), e);
            }

        }
    }


}
