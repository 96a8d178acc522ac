/*
 * Encrypts a whole stream into one byte array, and decrypts such arrays, with a key derived once
 * in the constructor. writeToStreamEncrypted reads the entire input into memory, encrypts it under
 * a fresh IV and writes IV and ciphertext in one write. decrypt splits that same layout again.
 */
package org.jalrenor.mc.common.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bucket file format: AES-256/GCM with a key that is the SHA-256 of the UTF-8 key string; the
 * encrypted form is a random 12-byte IV followed by the ciphertext and its 16-byte tag. A wrong
 * key or a changed file fails to decrypt.
 */
public class AesUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * Shared by all instances; SecureRandom may be used from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    public AesUtils(String key) throws GeneralSecurityException {
        if (key == null || key.isEmpty()) {
            throw new GeneralSecurityException("Missing encryption key");
        }
        // Any non-empty string yields a 32-byte digest, which selects AES-256.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(digest, "AES");
    }

    private byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        // A fresh random IV for each call, since GCM must not reuse an IV under the same key.
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plain);
        // Example: 100 plaintext bytes give 12 + 100 + 16 = 128 bytes, because doFinal appends the
        // tag.
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        // 12 + 128 / 8 = 28 bytes is the smallest valid input: an empty plaintext still carries
        // its IV and tag.
        if (encrypted == null || encrypted.length < IV_LENGTH + TAG_BITS / 8) {
            throw new GeneralSecurityException("Encrypted content is too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_LENGTH));
        // If the tag does not match, doFinal throws AEADBadTagException and returns no plaintext.
        return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
    }

    public void writeToStreamEncrypted(InputStream input, OutputStream output) throws IOException, GeneralSecurityException {
        // The output is flushed but not closed; the caller owns both streams.
        output.write(encrypt(input.readAllBytes()));
        output.flush();
    }
}
