/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16-byte digest as 32 lower-case hex
 * digits; both checked exceptions become IllegalStateException.
 */
package com.ixlavik.android.google.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class KeyGenerator {

    /** The MD5 digest of the input, as lower-case hex. */
    public static String generate(String input) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"))) {
                // %02x keeps a leading zero and prints a negative byte as two digits, so byte 10
                // gives "0a" and byte -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
