/*
 * Makes random key bytes from one shared SecureRandom and joins a key and a ciphertext into one
 * array.
 */
package common;

import java.security.SecureRandom;

/**
 * The one-time key of a token's extra info, and the envelope that carries it with the cipher.
 */
public final class SymmetricCipher {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SymmetricCipher() {
    }

    public static byte[] generateKey(int length) {
        byte[] key = new byte[length];
        RANDOM.nextBytes(key);
        return key;
    }

    /**
     * key || cipher, so that the receiver, who derives the IV from the user, can decrypt.
     */
    public static byte[] wrap(byte[] key, byte[] cipher) {
        // A 16-byte key and a 32-byte cipher give 48 bytes, the key at indexes 0 to 15 and the
        // cipher from 16 on.
        byte[] wrapped = new byte[key.length + cipher.length];
        System.arraycopy(key, 0, wrapped, 0, key.length);
        System.arraycopy(cipher, 0, wrapped, key.length, cipher.length);
        return wrapped;
    }
}
