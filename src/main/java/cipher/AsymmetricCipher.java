/*
 * generateKeyPair gives each device a KeyBundle. The sender calls encrypt with the peer's public
 * key and its own bundle; the receiver calls verify with the sender's public key and then decrypt
 * with its own bundle. All three parts of a SignedMessage travel as Base64 text, so the byte
 * layout and the order of the signature updates must match between encrypt and verify.
 */
package cipher;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import crypto.SignedMessage;
import keys.KeyBundle;

/**
 * RSA key pairs and signed, encrypted messages between the two devices of a migration. A message
 * is encrypted with a fresh AES-GCM key; that key is wrapped with RSA-OAEP for the receiver's
 * public key, and the sender signs the wrapped key and the ciphertext with SHA256withRSA.
 */
public class AsymmetricCipher {
    /**
     * Both devices must use this same transformation, or unwrapping the AES key fails.
     */
    private static final String RSA_OAEP = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
    /**
     * The 12-byte GCM nonce is stored at the front of the payload.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte authentication tag to the ciphertext.
     */
    private static final int TAG_BITS = 128;

    /**
     * A new 2048-bit RSA key pair.
     */
    public KeyBundle generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With a 2048-bit modulus the wrapped key is always 256 bytes.
        generator.initialize(2048);
        return new KeyBundle(generator.generateKeyPair());
    }

    /**
     * Encrypts the text for peerKey and signs it with own's private key. The message's key is the
     * wrapped AES key and its message is the IV followed by the ciphertext, both Base64.
     */
    public SignedMessage encrypt(String data, PublicKey peerKey, KeyBundle own) throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // A 16-byte AES key, well within what RSA-OAEP can wrap in one block.
        keyGenerator.init(128);
        SecretKey aesKey = keyGenerator.generateKey();

        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV for each message, so one key never sees the same IV twice.
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = aes.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // Layout is IV then ciphertext with tag; for example, 5 bytes of text give 21 encrypted
        // bytes and a 33-byte payload.
        byte[] payload = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);

        Cipher rsa = Cipher.getInstance(RSA_OAEP);
        rsa.init(Cipher.ENCRYPT_MODE, peerKey);
        byte[] wrappedKey = rsa.doFinal(aesKey.getEncoded());

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(own.getPrivateKey());
        // The signature covers the wrapped key first and then the payload; verify feeds the same
        // two parts in the same order.
        signature.update(wrappedKey);
        signature.update(payload);

        return new SignedMessage(
                Base64.encodeToString(signature.sign(), Base64.DEFAULT),
                Base64.encodeToString(wrappedKey, Base64.DEFAULT),
                Base64.encodeToString(payload, Base64.DEFAULT));
    }

    /**
     * Unwraps the AES key with own's private key and returns the decrypted text. It does not check
     * the signature; see verify.
     */
    public String decrypt(SignedMessage message, KeyBundle own) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance(RSA_OAEP);
        rsa.init(Cipher.DECRYPT_MODE, own.getPrivateKey());
        SecretKey aesKey = new SecretKeySpec(rsa.doFinal(message.getKeyBytes()), "AES");

        byte[] payload = Base64.decode(message.getMessage(), Base64.DEFAULT);
        // A payload of 12 bytes or less holds no ciphertext at all; it is rejected here instead of
        // failing inside the cipher.
        if (payload.length <= IV_LENGTH) {
            throw new AEADBadTagException("Message too short");
        }
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read straight from the first 12 bytes of the payload.
        aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, payload, 0, IV_LENGTH));
        // doFinal checks the tag over the rest; a wrong key or any changed byte throws
        // AEADBadTagException.
        byte[] plain = aes.doFinal(payload, IV_LENGTH, payload.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * True when the message was signed with the private key belonging to peerKey and was not
     * changed since.
     */
    public boolean verify(SignedMessage message, PublicKey peerKey) throws GeneralSecurityException {
        if (peerKey == null) {
            // Without a known peer key the message counts as unverified rather than raising an
            // exception.
            return false;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(peerKey);
        // Same order as in encrypt: wrapped key bytes, then the decoded payload.
        signature.update(message.getKeyBytes());
        signature.update(Base64.decode(message.getMessage(), Base64.DEFAULT));
        return signature.verify(message.getSignatureBytes());
    }
}
