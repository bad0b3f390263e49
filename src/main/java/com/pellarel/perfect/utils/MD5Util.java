/*
 * Turns text into its MD5 hex digest, which the login request sends as the password.
 */
package com.pellarel.perfect.utils;

import java.security.MessageDigest;

public class MD5Util {
    /**
     * The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String getMD5Encoding(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // For a byte, %02x prints the unsigned value padded to two digits: -1 gives "ff"
                // and 10 gives "0a", so 16 bytes always make 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A null text fails in getBytes and also ends up here, wrapped.
            throw new IllegalStateException(e);
        }
    }
}
