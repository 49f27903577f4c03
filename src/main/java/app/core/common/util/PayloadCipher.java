// AES-256-GCM for captcha API bodies: key = SHA-256 of the client secret, text = Base64 of IV + ciphertext.
package app.core.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PayloadCipher {
    /**
     * Rebuilds the key from client_secret on every call, so a changed secret applies at once; GCM
     * uses a 128-bit tag with the given 12-byte IV, and a missing secret throws into the caller's
     * catch.
     */
    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        String secret = (String) ConfigStore.getInstance().values.get("client_secret");
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /**
     * A fresh random 12-byte IV per call goes in front of the sealed bytes, which end with the
     * 16-byte tag: a 5-byte text gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters without
     * line breaks. Any failure is logged and gives an empty string.
     */
    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception ex) {
            Logger.log("b", ex.getMessage());
            return "";
        }
    }

    // Text that does not decrypt gives "".
    public static String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // The first 12 bytes are the IV and the rest is ciphertext plus tag; a wrong key or
            // altered bytes fail the tag check and end in the catch.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 12)).doFinal(in, 12, in.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Logger.log("b", ex.getMessage());
            return "";
        }
    }
}
