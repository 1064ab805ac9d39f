/*
 * Checks that DesCipher encrypts to lowercase hex, that decrypting with the same key returns the
 * original text, and that decrypting "00ff" yields null.
 */
package com.android.report.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DesCipherTest {

    @Test
    public void decryptGivesTheTextBackOnlyWithTheSameKey() {
        String secret = new DesCipher("game-key").encrypt("level=3&score=120");
        assertTrue(secret.matches("[0-9a-f]+"));
        assertEquals("level=3&score=120", new DesCipher("game-key").decrypt(secret));
        // Another key must not give the text back; the test does not require null here.
        assertNotEquals("level=3&score=120", new DesCipher("other-key").decrypt(secret));
        assertNull(new DesCipher("game-key").decrypt("00ff"));
    }
}
