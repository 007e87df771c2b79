/*
 * Encrypts and decrypts strings with AES, using a key made from the bytes of a string and passing
 * ciphertext around as Base64 text. The create factory wraps the constructor and returns null
 * instead of throwing. encrypt and decrypt both use the one Cipher held by the instance,
 * re-initialise it on every call, and return null on any failure after logging at debug level.
 */
package com.belraro.common.utils.cryptography;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymmetricEncrypter {

    private static final Logger LOG = LoggerFactory.getLogger(SymmetricEncrypter.class);

    private static final String ALGORITHM = "AES";

    private final SecretKeySpec secretKeySpec;
    private Cipher cipher;

    public static SymmetricEncrypter create(String secretkey) {
        try {
            return new SymmetricEncrypter(secretkey);
        } catch (Exception e) {
            LOG.debug("Unexpected: unable to create SymmetricEncrypter", e);
            return null;
        }
    }

    // the key bytes must be a valid AES key length (16, 24 or 32 bytes)
    private SymmetricEncrypter(String secretKey) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // getBytes uses the platform default charset, so the key's byte length, and therefore
        // whether it is valid, depends on that charset.
        secretKeySpec = new SecretKeySpec(secretKey.getBytes(), ALGORITHM);
        cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    }

    public String encrypt(String data) {
        try {
            // The Cipher is re-initialised on every call because the same instance serves both
            // encrypt and decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] encryptedData = cipher.doFinal(data.getBytes());
            return new String(toBase64String(encryptedData));
        } catch (Exception e) {
            LOG.debug("Unexpected: encryption failed");
            return null;
        }
    }

    public String decrypt(String cipherTextBase64) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // Invalid Base64 makes the decoder throw IllegalArgumentException, and a wrong key or
            // damaged data fails in doFinal. Both are caught below and give null.
            byte[] decryptedData = cipher.doFinal(fromBase64String(cipherTextBase64));
            return new String(decryptedData);
        } catch (Exception e) {
            LOG.debug("Unexpected: decryption failed");
            return null;
        }
    }

    private String toBase64String(byte[] encryptedData) {
        return Base64.getEncoder().encodeToString(encryptedData);
    }

    private byte[] fromBase64String(String cipherTextBase64) {
        return Base64.getDecoder().decode(cipherTextBase64);
    }
}
