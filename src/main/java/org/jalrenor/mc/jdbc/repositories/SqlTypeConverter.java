/*
 * Converts values between Java and column form: UTF-8 strings and bytes, booleans stored as 0 or
 * 1, and strings encrypted with AES-GCM. The key is the SHA-256 digest of a constant, which makes
 * it 32 bytes long. Encryption and decryption share the layout that decode checks, and decode also
 * lets plain values pass through parseEncrypted unchanged.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.experimental.UtilityClass;

/**
 * Encrypted column values are AES-GCM: "aes:" followed by Base64 of the 12-byte IV and the
 * ciphertext. The key is fixed, so values stay readable across restarts and on every node.
 */
@UtilityClass
public class SqlTypeConverter {
    private static final String PREFIX = "aes:";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecretKeySpec KEY = new SecretKeySpec(sha256("org.jalrenor.mc.jdbc.column-encryption.v1"), "AES");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String parseByteArray(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Any non-zero value reads as true, e.g. 2 or -1.
     */
    public static Boolean parseBoolean(int value) {
        return value != 0;
    }

    public static Integer toInteger(Boolean value) {
        return value == null ? null : (value ? 1 : 0);
    }

    public static String toEncrypted(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call, so encrypting the same text twice gives different
            // stored strings.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            // doFinal appends the 16-byte authentication tag, so a 5-byte value gives 21 bytes, 33
            // with the IV, which Base64 turns into 44 characters after the prefix.
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt value", e);
        }
    }

    /**
     * Checks the format only (prefix, valid Base64 and enough bytes) and does not decrypt, so a
     * value that fails authentication still counts as encrypted.
     */
    public static boolean isEncrypted(String value) {
        return decode(value) != null;
    }

    /**
     * A value that is not in the encrypted format is returned as it is.
     */
    public static String parseEncrypted(String value) {
        byte[] data = decode(value);
        if (data == null) {
            return value;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is the first 12 decoded bytes; a tag mismatch from a different key or altered
            // data makes doFinal throw, which is reported as IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to decrypt value", e);
        }
    }

    private static byte[] decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            // Anything shorter than an IV plus a 16-byte tag, 28 bytes in all, is treated as plain
            // text.
            return data.length >= IV_LENGTH + TAG_BITS / 8 ? data : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
