/*
 * Gzip-compresses byte arrays and inflates gzip data held in a string, entirely in memory.
 */
package com.vivo.analytics.core.utils;

import com.vivo.analytics.internal.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ZipUtil {

    private ZipUtil() {
    }

    private static final String TAG = "ZipUtil";

    private static final int BUFFER_SIZE = 256;

    /**
     * 压缩字节流数组
     */
    public static byte[] compress(byte[] data) throws IOException {
        byte[] output = null;
        // Null or empty input gives null rather than an empty gzip stream.
        if (data != null && data.length != 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream zos = null;
            try {
                zos = new GZIPOutputStream(baos);
                zos.write(data);
            } catch (Exception e) {
                Logger.error(TAG, "compress error: ", e);
            } finally {
                // Closing the gzip stream writes its trailer into baos, so toByteArray must come
                // after it; after a write error the partial bytes are still returned.
                CommonUtils2.closeQuietly(zos);
            }

            output = baos.toByteArray();
        }
        return output;
    }

    /**
     * 解压缩字节流数组
     */
    public static byte[] decompress(String data) throws IOException {
        if (data != null && data.length() != 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // ISO-8859-1 maps each char 0–255 to one byte, so the string must hold the compressed
            // bytes one per char to round-trip.
            ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes("ISO-8859-1"));
            InputStream zis = new GZIPInputStream(bais);
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // read returns -1 at the end of the stream; input that is not gzip throws IOException
            // to the caller.
            while ((length = zis.read(buffer)) >= 0) {
                baos.write(buffer, 0, length);
            }
            return baos.toByteArray();
        }
        return null;
    }
}
