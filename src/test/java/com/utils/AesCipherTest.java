/*
 * Checks AesCipher's encrypt and decrypt with a fixed key and IV: a round trip gives the same
 * bytes back, and a different key is rejected.
 */
package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import javax.crypto.BadPaddingException;

import org.junit.Test;

public class AesCipherTest {

    /**
     * 32 bytes as UTF-8; the IV below is 16.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

    @Test
    public void encryptThenDecryptGivesTheMessageBack() throws Exception {
        byte[] message = "{\"en\":\"SP\",\"data\":{\"un\":\"Guest\"}}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = AesCipher.encrypt(IV, KEY, message);
        assertArrayEquals(message, AesCipher.decrypt(IV, KEY, sealed));
    }

    @Test
    public void anotherKeyIsRefused() throws Exception {
        byte[] sealed = AesCipher.encrypt(IV, KEY, "{\"en\":\"HB\"}".getBytes(StandardCharsets.UTF_8));
        byte[] otherKey = "00000000000000000000000000000000".getBytes(StandardCharsets.UTF_8);
        // Decrypting with a different key is expected to fail on padding rather than return other
        // bytes.
        assertThrows(BadPaddingException.class, () -> AesCipher.decrypt(IV, otherKey, sealed));
    }
}
