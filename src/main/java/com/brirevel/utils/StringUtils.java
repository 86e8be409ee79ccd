/*
 * Converts between byte arrays and hexadecimal text: two encoders that differ in letter case and
 * in what they return for null, and a decoder that reads two characters per byte.
 */
package com.brirevel.utils;

import java.util.Locale;

public final class StringUtils {
    private static final String TAG = "StringUtils";

    /**
     * Encodes from start up to, but not including, min(length, src.length), so length acts as an
     * end bound; each byte is masked to 0..255 and padded, e.g. 0x0A gives "0a".
     */
    public static String bytesToHexString(byte[] src, int start, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null)
            return "";
        int endIndex = Math.min(length, src.length);
        for (int i = start; i < endIndex; i++) {
            String hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() < 2)
                stringBuilder.append(0);
            stringBuilder.append(hex.toLowerCase());
        }
        return stringBuilder.toString();
    }

    public static String bytesToHexString(byte[] src) {
        if (src == null)
            return "";
        return bytesToHexString(src, 0, src.length);
    }

    /**
     * Null or odd-length input gives null; otherwise "1a" is uppercased to "1A" and decoded as
     * 1<<4 | 10 = 26.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.length() % 2 != 0)
            return null;

        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        // A character's position in the uppercase digit table is its value, e.g. 'C' gives 12.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Null gives null here, not ""; byte -1 masks to 255 and becomes "FF", and 5 is padded to
     * "05".
     */
    public static String bytes2HexString(byte[] b) {
        String ret = "";
        if (b == null) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase(Locale.ENGLISH);
        }
        return ret.toUpperCase(Locale.ENGLISH);
    }
}
