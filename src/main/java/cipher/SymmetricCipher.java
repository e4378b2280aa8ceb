/*
 * A key is derived from the code with deriveKey on each device. encrypt returns an
 * EncryptedMessage with the Base64 IV, the Base64 ciphertext and the key; decrypt reads the key
 * back from the message, so the receiving side puts its own derived key on the message before
 * decrypting.
 */
package cipher;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import crypto.EncryptedMessage;

/**
 * AES-GCM with a key derived from the six-digit exchange code: what one device encrypts with the
 * code only a device that was given the same code can decrypt. A wrong code fails decryption with
 * AEADBadTagException.
 */
public class SymmetricCipher {
    /**
     * 12-byte GCM nonce, sent Base64-encoded in its own field.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * A 256-bit AES key: the SHA-256 digest of the code's UTF-8 bytes, so equal codes give equal
     * keys on both devices.
     */
    public SecretKey deriveKey(String code) throws NoSuchAlgorithmException {
        // For example, the code "123456" is 6 UTF-8 bytes and hashes to 32 bytes, giving an
        // AES-256 key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Encrypts the UTF-8 text under a fresh random IV. The message carries the key too; callers
     * clear it before the message leaves the device.
     */
    public EncryptedMessage encrypt(String data, SecretKey key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // Fresh random IV per call, so the same text under the same code encrypts differently each
        // time.
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        // doFinal appends a 16-byte tag, so the ciphertext is 16 bytes longer than the text.
        byte[] encrypted = aes.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return new EncryptedMessage(
                Base64.encodeToString(iv, Base64.DEFAULT),
                Base64.encodeToString(encrypted, Base64.DEFAULT),
                key);
    }

    /**
     * Decrypts with the key set on the message (see deriveKey) and returns the UTF-8 text.
     */
    public String decrypt(EncryptedMessage message) throws GeneralSecurityException {
        // A message without a key fails here with InvalidKeyException before the cipher is
        // initialised.
        if (message.getSecretKey() == null) {
            throw new InvalidKeyException("No key set on the message");
        }
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, message.getSecretKey(), new GCMParameterSpec(TAG_BITS, message.getIvBytes()));
        // With a key from a different code the tag check fails and doFinal throws instead of
        // returning text.
        return new String(aes.doFinal(message.getMessageBytes()), StandardCharsets.UTF_8);
    }
}
