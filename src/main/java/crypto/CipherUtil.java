/*
 * AES-CBC encryption with PKCS5 padding of one buffer under a given key and 16-byte IV.
 */
package crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtil {
    private CipherUtil() {
    }

    /**
     * AES/CBC/PKCS5Padding.
     */
    public static byte[] encrypt(byte[] iv, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Output is padded to whole 16-byte blocks, so 20 bytes of data give 32.
        return cipher.doFinal(data);
    }
}
