/*
 * Encrypts UTF-8 text once under a fresh AES-128 key and 12-byte IV with AES-GCM, then wraps that
 * AES key with RSA-OAEP for each recipient's public key. The result is an EncryptedMessage holding
 * the Base64 ciphertext, the wrapped keys, user ids and the Base64 IV. Each wrapped key is tagged
 * "lowercase-hex SHA-256 of the encoded public key::Base64 RSA ciphertext", and decryptPayload
 * finds its own entry by recomputing that tag from its public key. Keys travel as Base64 strings
 * of X.509 (public) and PKCS#8 (private) encodings and are parsed on each use.
 */
package app.crypto;

import android.util.Base64;

import com.lorvavo.alrara.wpluscrypt.DecryptionKeyNotFoundException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.KeyManager.KeyPairData;
import com.google.gson.Gson;
import app.model2.PublicKeyInfo;
import app.model2.Recipient;

public class HybridCrypto {

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, two per byte: high nibble first,
     * then low nibble. Example: byte 0xA7 gives v = 167, so 167 >>> 4 = 10 maps to 'a' and 167 &
     * 0x0F = 7 maps to '7'.
     */
    private static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(bytes);
        char[] out = new char[digest.length * 2];
        char[] hex = HEX_DIGITS;
        for (int i = 0; i < digest.length; i++) {
            // Masking turns the signed byte into 0..255, so the shift below brings in no sign
            // bits; byte -89 becomes 167.
            int v = digest[i] & 0xFF;
            out[i * 2] = hex[v >>> 4];
            out[i * 2 + 1] = hex[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * Indexed by nibble value 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 16 random bytes make an AES-128 key, and each call makes a new key, so every message gets
     * its own key.
     */
    private static SecretKey generateAesKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * Recomputes this key pair's tag, unwraps the AES key from every matching recipient entry,
     * then GCM-decrypts the message with the stored IV. If several entries match, the key from the
     * last one is used. If none match, DecryptionKeyNotFoundException is thrown. A failed unwrap
     * or a failed tag check propagates as BadPaddingException.
     */
    public static DecryptResult decryptPayload(EncryptedMessage message, KeyPairData keys) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The hash is taken over the parsed key's getEncoded() bytes, as wrapKey does, so
        // differences in Base64 formatting such as line breaks do not change the tag.
        String wplusHash = sha256Hex(parsePublicKey(keys.getPublicKey()).getEncoded());
        byte[] ivKey = Base64.decode(message.getIvKey(), Base64.DEFAULT);

        SecretKeySpec aesKey = null;
        for (String wplusKey: message.getRecipientKeys()) {
            // Requiring "::" straight after the full 64-character hash keeps the match exact
            // rather than a loose prefix match.
            if (wplusKey.startsWith(wplusHash + "::")) {
                // Entries with nothing after the separator are skipped: "abc::" splits to just
                // ["abc"], because split drops trailing empty strings.
                if (wplusKey.split("::").length > 1) {
                    String OaepData = wplusKey.split("::")[1];
                    // Decrypt the key
                    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, parsePrivateKey(keys.getPrivateKey()));
                    // The padding transformation must match the one used in wrapKey, or unwrapping
                    // throws.
                    byte[] keyBytes = rsa.doFinal(Base64.decode(OaepData, Base64.DEFAULT));
                    aesKey = new SecretKeySpec(keyBytes, "AES");
                }
            }
        }

        if (aesKey == null) {
            throw new DecryptionKeyNotFoundException();
        }

        // GCM checks the 128-bit tag, so a wrong key, a wrong IV or altered ciphertext makes
        // doFinal throw instead of returning text.
        Cipher aes = gcmDecryptCipher(ivKey, aesKey);
        // Decrypt the text
        byte[] decodedBytes = aes.doFinal(Base64.decode(message.getMessage(), Base64.DEFAULT));

        return new DecryptResult("WPlusRSA", new String(decodedBytes, StandardCharsets.UTF_8));
    }

    /**
     * Produces one ciphertext plus one wrapped key per PublicKeyInfo, with userIds in the same
     * order, so index i of both lists belongs to the same receiver. An empty list yields a message
     * with no wrapped keys, so decryptPayload can never find a key for it.
     */
    public static EncryptedMessage encryptFor(String plainText, List<PublicKeyInfo> receiverPublicKeys) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] gcmIv = generateIv();
        SecretKey aesKey = generateAesKey();
        Cipher aesCipher = gcmEncryptCipher(gcmIv, aesKey);
        String ivKey = Base64.encodeToString(gcmIv, Base64.DEFAULT);

        // The GCM output is the plaintext length plus a 16-byte tag, and the whole output is
        // Base64-encoded.
        String encryptedString = Base64.encodeToString(aesCipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);

        List<String> wrappedKeys = new ArrayList<>();
        List<String> userIds = new ArrayList<>();

        for (PublicKeyInfo publicKeyInfo: receiverPublicKeys) {
            wrappedKeys.add(wrapKey(publicKeyInfo.getPublicKey(), aesKey));
            userIds.add(publicKeyInfo.getUserId());
        }

        Gson jsonMapper = new Gson();
        jsonMapper.toJson(userIds);
        return new EncryptedMessage("WPlusRSA", encryptedString, wrappedKeys, userIds, ivKey);
    }

    /**
     * Wraps the AES key once for each pgp key of each Recipient and collects each Recipient's pgp
     * names as user ids. The two lists line up by index only when every Recipient has as many
     * names as keys.
     */
    public static EncryptedMessage encryptForGroups(String plainText, List<Recipient> receivers, KeyPairData keys, String userid)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] gcmIv = generateIv();
        SecretKey aesKey = generateAesKey();
        Cipher aesCipher = gcmEncryptCipher(gcmIv, aesKey);
        String ivKey = Base64.encodeToString(gcmIv, Base64.DEFAULT);

        String encryptedString = Base64.encodeToString(aesCipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);

        List<String> wrappedKeys = new ArrayList<>();
        List<String> userIds = new ArrayList<>();

        for (Recipient recipient: receivers) {
            userIds.addAll(recipient.getPgpNames());
            for (String key: recipient.getPgpKeys()) {
                wrappedKeys.add(wrapKey(key, aesKey));
            }
        }

        // Wrap the AES key with the sender's own public key and add it
        wrappedKeys.add(wrapKey(keys.getPublicKey(), aesKey));
        // The sender's own entry goes last, so the sender can later open this message with
        // decryptPayload and the same keys.
        userIds.add(userid);

        Gson jsonMapper = new Gson();
        jsonMapper.toJson(userIds);
        return new EncryptedMessage("WPlusRSA", encryptedString, wrappedKeys, userIds, ivKey);

    }

    /**
     * Makes a 2048-bit RSA pair and encodes the public key in X.509 form and the private key in
     * PKCS#8 form as Base64, the forms that parsePublicKey and parsePrivateKey read back.
     */
    static KeyPairData generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);

        KeyPair keyPair = keyPairGenerator.genKeyPair();
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();

        return new KeyPairData(
                Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT),
                Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT),
                true,
                false
        );
    }

    /**
     * Returns "hex hash::Base64 ciphertext". With a 2048-bit key and OAEP over SHA-1, the
     * ciphertext is 256 bytes, and up to 256 - 2*20 - 2 = 214 bytes can be wrapped, so the 16-byte
     * AES key fits. Base64 output has no ':', so splitting on "::" stays unambiguous.
     */
    private static String wrapKey(String publicKeyBase64, SecretKey key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
                                                                         BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        PublicKey publicKey = parsePublicKey(publicKeyBase64);
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] keyInByte = key.getEncoded();
        byte[] encryptedKeyBytes = rsa.doFinal(keyInByte);

        String wplusHash = sha256Hex(publicKey.getEncoded());
        String base64KEY = Base64.encodeToString(encryptedKeyBytes, Base64.DEFAULT);
        return wplusHash + "::" + base64KEY;
    }

    /**
     * The 128-bit tag length must match gcmEncryptCipher, or decryption fails the tag check.
     */
    private static Cipher gcmDecryptCipher(byte[] iv, SecretKey key) throws InvalidAlgorithmParameterException,
                                                                            InvalidKeyException,
                                                                            NoSuchAlgorithmException,
                                                                            NoSuchPaddingException {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        aes.init(Cipher.DECRYPT_MODE, key, spec);
        return aes;
    }

    private static Cipher gcmEncryptCipher(byte[] iv, SecretKey key) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        aes.init(Cipher.ENCRYPT_MODE, key, spec);
        return aes;
    }

    /**
     * 12 bytes is the standard GCM nonce size. A fresh IV is drawn for every message.
     */
    private static byte[] generateIv() {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * Signs the payload with SHA256withRSA using the PKCS#8 private key and returns the signature
     * in Base64 with DEFAULT flags, which insert line breaks.
     */
    public static String sign(byte[] payload, KeyPairData keyPair) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        PrivateKey privateKey = parsePrivateKey(keyPair.getPrivateKey());
        signature.initSign(privateKey);
        signature.update(payload);
        byte[] signatureData = signature.sign();

        return Base64.encodeToString(signatureData, Base64.DEFAULT);
    }

    /**
     * Decodes Base64 PKCS#8 bytes; bytes that are not a valid RSA private key throw
     * InvalidKeySpecException.
     */
    private static PrivateKey parsePrivateKey(String privateKeyBase64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // private key
        byte[] keyInBytes = Base64.decode(privateKeyBase64, Base64.DEFAULT);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyInBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * Decodes Base64 X.509 bytes into an RSA public key; invalid bytes throw
     * InvalidKeySpecException.
     */
    private static PublicKey parsePublicKey(String publicKeyBase64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // public key
        byte[] keyInBytes = Base64.decode(publicKeyBase64, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyInBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }
}
