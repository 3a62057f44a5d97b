/*
 * Gzip-compresses a string's bytes into a request body and inflates gzip bytes back into a string.
 * The charset for the one-argument compress is a static field, so setEncode on any instance
 * changes it for every caller. Null or empty input returns null. An IOException is printed;
 * compress and the default-charset uncompress then return whatever output they have, while the
 * charset uncompress returns null.
 */
package com.dralatro.aliyunlogsdk.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@SuppressWarnings({"CatchMayIgnoreException", "unused"})
public class MessageGZIP {

    // Static, so all instances share it; only compressToByte(String) reads it.
    private static String encode = "utf-8";

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        // Writes the static field, so the new charset applies to every later
        // compressToByte(String) call, not just to this instance.
        MessageGZIP.encode = encode;
    }

    /**
     * gzip压缩
     *
     * @param paramStr 待压缩的字符串
     * @return 返回请求 body
     */
    public static byte[] compressToByte(String paramStr) {
        return compressToByte(paramStr, encode);
    }

    public static byte[] compressToByte(String paramStr, String charset) {
        // An empty string gives null rather than a gzip stream of zero bytes, so callers must
        // handle null.
        if (paramStr == null || paramStr.length() == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gout ;
        try {
            gout = new GZIPOutputStream(out);
            gout.write(paramStr.getBytes(charset));
            // Closing finishes the deflater and writes the gzip trailer; reading out before this
            // would return an incomplete stream.
            gout.close();
        } catch (IOException e) {
            // An unknown charset name also ends up here, because UnsupportedEncodingException is
            // an IOException; the bytes written so far are then returned, possibly none.
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    // The result is decoded with the platform default charset, not the encode field.
    public static String uncompressToString(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ByteArrayInputStream in = new ByteArrayInputStream(b);
        GZIPInputStream gunzip ;
        try {
            gunzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            // read returns -1 at end of stream and copies at most 256 bytes per pass.
            while ((n = gunzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            gunzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 出错时仍返回已解压出的内容
        return out.toString();
    }

    public static String uncompressToString(byte[] b, String charset) {
        if (b == null || b.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ByteArrayInputStream in = new ByteArrayInputStream(b);
        GZIPInputStream gunzip ;
        try {
            gunzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            while ((n = gunzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            gunzip.close();
            // Text is decoded only after the whole stream is read, so any failure, including an
            // unknown charset name, returns null with no partial text.
            return out.toString(charset);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
