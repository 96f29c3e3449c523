package app.data.crypto;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text cipher: the key is the MD5 of the seed, the cipher text is Base64 (no wrap) of the
 * AES/ECB/PKCS5Padding bytes of the UTF-8 plain text.
 */
public class AesCipher {

    public static String encrypt(String seed, String plain) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] out = cipher(Cipher.DECRYPT_MODE, seed).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(out, "UTF-8");
    }

    private static Cipher cipher(int mode, String seed) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
