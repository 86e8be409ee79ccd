/*
 * Thin wrapper that turns a byte array into its hex text through StringUtils.
 */
package com.brirevel.mck.tool;

import com.brirevel.utils.StringUtils;

public final class ConvertUtils {
    private ConvertUtils() {
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return StringUtils.bytesToHexString(bytes);
    }
}
