/*
 * Encrypts and decrypts with AES-GCM under one 256-bit key, which getKey loads from, or creates
 * in, the instabug_encryption preferences of the context Instabug.start stored. The byte methods
 * do the work, framing each result as a fresh 12-byte IV followed by the cipher text and 128-bit
 * tag. The string methods wrap them in UTF-8 and Base64. A call before start, or a
 * GeneralSecurityException, gives null rather than an exception.
 */
package com.instabug.library.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.instabug.library.Instabug;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of strings and file contents, with a key that the app keeps in its private
 * storage. Decryption gives null for what it can't decrypt.
 */
public class EncryptionManager {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static SecretKey key;

    public static String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        // Three plain bytes, for example, become 12 + 3 + 16 = 31 encrypted bytes and then 44
        // Base64 characters.
        byte[] encrypted = encrypt(plainText.getBytes(StandardCharsets.UTF_8));
        return encrypted == null ? null : Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] decrypted = decrypt(Base64.decode(cipherText, Base64.NO_WRAP));
            return decrypted == null ? null : new String(decrypted, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The IV followed by the cipher text; null if encryption fails. */
    public static byte[] encrypt(byte[] plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain);
            // copyOf pads the IV with zeros to the full length, and arraycopy then fills
            // everything after the first 12 bytes with the cipher output.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static byte[] decrypt(byte[] encrypted) {
        // Twelve bytes or fewer can't hold an IV and any cipher text, so they give null without
        // touching the key.
        if (encrypted == null || encrypted.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read back from the first 12 bytes, and doFinal checks the tag. A wrong key
            // or altered data throws AEADBadTagException, a GeneralSecurityException, so the
            // result is null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(),
                    new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_LENGTH));
            return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Being synchronized, two first calls can't each create and store a key. The key is cached
     * after the first load, so later starts with another context keep using it.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        if (key == null) {
            Context context = Instabug.getApplicationContext();
            if (context == null) {
                throw new GeneralSecurityException("Instabug has not been started");
            }
            SharedPreferences store = context.getSharedPreferences("instabug_encryption", Context.MODE_PRIVATE);
            String stored = store.getString("key", null);
            if (stored == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
                // commit stores the new key synchronously, before any data is encrypted with it.
                store.edit().putString("key", stored).commit();
            }
            key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        return key;
    }

    private EncryptionManager() {
    }
}
