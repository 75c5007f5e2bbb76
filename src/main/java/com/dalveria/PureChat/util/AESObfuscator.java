package com.dalveria.PureChat.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int ITERATIONS = 1024;
    /**
     * Key length is in bits, so PBKDF2 yields a 32-byte AES key.
     */
    private static final int KEY_LENGTH = 256;
    private static final byte[] IV =
            {93, -17, 42, 8, -111, 60, 27, -5, 114, -38, 71, 15, -86, 33, 99, -64};
    private static final String HEADER = "com.dalveria.PureChat.util.AESObfuscator-1|";

    private final Cipher mEncryptor;
    private final Cipher mDecryptor;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            // The password is the plain concatenation of the two ids, so "app" + "dev" and "ap" +
            // "pdev" both give "appdev" and therefore the same key.
            PBEKeySpec keySpec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt,
                    ITERATIONS, KEY_LENGTH);
            SecretKey secret = new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
            mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            mEncryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            // Both ciphers share one key and IV, so the decryptor reverses what the encryptor
            // produced; doFinal returns each cipher to this initialized state, letting it be
            // reused on every call.
            mDecryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public synchronized String obfuscate(String original) {
        if (original == null) {
            return null;
        }
        try {
            byte[] encrypted = mEncryptor.doFinal((HEADER + original).getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the output on one line with no inserted line breaks.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public synchronized String unobfuscate(String obfuscated) throws ValidationException {
        String result;
        try {
            // Malformed Base64 surfaces as IllegalArgumentException, and a wrong key usually fails
            // padding with a GeneralSecurityException; both are reported as ValidationException
            // along with the input.
            result = new String(mDecryptor.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
        // A wrong key can still produce valid padding by chance, so the decrypted text is checked
        // for the header as well.
        if (!result.startsWith(HEADER)) {
            throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
        }
        // Returns only the caller's original text, without the header.
        return result.substring(HEADER.length());
    }
}
