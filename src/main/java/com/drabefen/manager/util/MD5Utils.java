/*
 * Computes MD5 digests of strings from their UTF-8 bytes and builds the lower-case hex text by
 * hand.
 */
package com.drabefen.manager.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    private MD5Utils() {
    }

    /**
     * The MD5 of the string's UTF-8 bytes as 32 lower-case hex digits ("" for null).
     */
    public static String caclMd5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two digits, the high nibble first, so 0x0A becomes "0a". Masking
                // with 0xf undoes the sign extension: 0xF3 gives (b >> 4) = -1, then & 0xf = 0xf,
                // so "f3".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Platform Java implementations must provide MD5, so this is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
