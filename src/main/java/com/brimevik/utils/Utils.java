package com.brimevik.utils;

public class Utils {
    /**
     * The bytes as upper-case hex pairs separated by spaces, for example "20 00 01".
     */
    public static String getByteStringHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
