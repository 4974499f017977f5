/*
 * Converts hex text to bytes and tests byte arrays for emptiness.
 */
package com.evvolin.kiosoft2.utils;

public class ByteUtils {

    /** "5601ff" gives {0x56, 0x01, 0xff}. Null, empty, odd-length or non-hex input gives no bytes. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            // For "ff", the high and low digits are both 15, giving 0xff, which is stored as the
            // byte -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }
}
