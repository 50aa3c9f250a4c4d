package net.solmelio.hydroapp;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values sent to the web service and decrypts its encrypted replies. AES-256 in CBC
 * mode; the key is the SHA-256 hash of the key text. The Base64 output holds a random 16-byte IV
 * followed by the cipher text, so Decryptandroid(Encryptandroid(t, k), k) gives t back.
 */
public class bizobject {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IVLENGTH = 16;

    public static String Encryptandroid(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IVLENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, makekey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IVLENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IVLENGTH);
        System.arraycopy(encrypted, 0, out, IVLENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws when the text is not Base64, is too short to hold an IV, or was made with another
     * key.
     */
    public static String Decryptandroid(String text, String key) throws GeneralSecurityException {
        byte[] in;
        try {
            in = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }
        if (in.length <= IVLENGTH) throw new GeneralSecurityException("Encrypted text too short");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, makekey(key), new IvParameterSpec(in, 0, IVLENGTH));
        byte[] decrypted = cipher.doFinal(in, IVLENGTH, in.length - IVLENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec makekey(String key) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return new SecretKeySpec(sha.digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
