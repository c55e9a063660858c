package com.gallavio.util;

/**
 * Base64 encoding of bytes (standard alphabet, with padding).
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    /**
     * Decodes data and reads the bytes as text in the given charset.
     */
    public static String decode(String data, String charset) {
        return new String(decode(data), java.nio.charset.Charset.forName(charset));
    }

    /**
     * The encoding of data as text; with lineBreaks, split in lines of 76 characters.
     */
    public static String encodeToString(byte[] data, boolean lineBreaks) {
        return android.util.Base64.encodeToString(data,
                lineBreaks ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
    }
}
