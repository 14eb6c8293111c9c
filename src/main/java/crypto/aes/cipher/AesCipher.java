/*
 * Decrypts one whole message in a single doFinal call, with the key and IV supplied by the caller.
 */
package crypto.aes.cipher;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding decryption of the server replies.
 */
public class AesCipher {

    public static byte[] decrypt(SecretKeySpec key, byte[] iv, byte[] cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES/CBC needs a 16-byte IV. A wrong key usually ends in a padding exception from
        // doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(cipherText);
    }
}
