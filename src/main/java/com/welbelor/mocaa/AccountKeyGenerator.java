// Body cipher of the platform API (AES-256-GCM keyed by the client secret) and the small encodings around it.
package com.welbelor.mocaa;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountKeyGenerator {
    /**
     * decrypt splits the decoded payload at this same offset, so encrypt and decrypt must keep one
     * value.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The 16-byte tag is appended by doFinal on encrypt and checked on decrypt, which throws on a
     * mismatch.
     */
    private static final int TAG_BITS = 128;

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // The key is rebuilt on every call as the SHA-256 of the client secret's UTF-8 bytes,
        // which gives the 32 bytes AES-256 needs. A different secret cannot read earlier
        // ciphertext.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(MocaaSDK.getSdk().getConfig().getClientSecret().getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    /**
     * Gives Base64 of the IV followed by the ciphertext and tag.
     */
    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV is made for every message, since GCM must not reuse an IV under
            // one key. It travels in front of the ciphertext so decrypt can recover it.
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is 12 IV bytes followed by the ciphertext and tag. For example, a 5-byte text
            // gives 12 + 5 + 16 = 33 bytes before Base64.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String text) {
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            // Any change to the payload, or a different client secret, fails tag verification in
            // doFinal and surfaces as IllegalStateException.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
            // Only the bytes after the IV are decrypted; the tag is still at their end.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes a value safe for a header or a URL.
     */
    public static String encode(String text) {
        // Form-style URL encoding, so spaces become '+' and not %20.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * One-way value of 64 hex characters.
     */
    public static String KeyGenerate(String text) {
        try {
            // The digest is 32 bytes, and each byte is formatted as two lowercase hex digits,
            // giving 64 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] HexToByte(String hex) {
        // Two hex characters make one byte, and integer division drops a trailing odd character.
        // For example, "abc" gives the single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The pair is parsed as an int and then cast, so "ff" gives 255 and becomes (byte) -1.
            // A non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
