/*
 * Keeps string values encrypted in the private SharedPreferences file "WPLUS_PGPSTORE" using
 * AES-GCM under a key held by the Android Keystore alias "WPLUSKEY". On API 23 and up, that alias
 * holds an AES key used directly. Below 23, it holds an RSA pair, and a random 16-byte AES key is
 * stored RSA-encrypted under "WPLUS_ENCRYPTED_KEY" and unwrapped on each use. New values are
 * Base64 of a random 12-byte IV followed by the GCM output. Decryption tries that layout first,
 * then falls back to the single IV stored under "WPLUS_PUBLIC_IV".
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class PreferenceCipher {
    /**
     * Loaded by createKeyIfAbsent and reloaded by getKeyStoreKey. rsaEncrypt and rsaDecrypt read
     * it without loading it, so they depend on the constructor having run first.
     */
    private KeyStore keyStore;
    /**
     * Built on the first getInstance call. It stays null if construction throws, so the next call
     * tries again.
     */
    private static PreferenceCipher instance;

    /**
     * Acts only when no wrapped key is stored. Once written, the key is never replaced, so every
     * value encrypted with it stays readable.
     */
    private void ensureEncryptedKey(Context context) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        SharedPreferences sharedPreferences = context.getSharedPreferences("WPLUS_PGPSTORE", Context.MODE_PRIVATE);
        if(sharedPreferences.getString("WPLUS_ENCRYPTED_KEY",null)==null) {
            final byte[] key = new byte[16];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(key);
            // Encrypted with the keystore RSA public key, so the raw AES key is never written to
            // preferences.
            byte[] encryptedKey = rsaEncrypt(key);
            // Save the encrypted key
            String encryptedKeyB64 = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("WPLUS_ENCRYPTED_KEY",encryptedKeyB64);
            edit.apply();
        }
    }

    /**
     * Loads the Android Keystore and creates "WPLUSKEY" only if the alias is missing. On API 23
     * and up it creates an AES key for GCM without padding; below 23 it creates an RSA pair with a
     * self-signed certificate.
     */
    private void createKeyIfAbsent(Context context) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Version >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!keyStore.containsAlias("WPLUSKEY")) {

                // Create new key if needed
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(
                        new KeyGenParameterSpec.Builder("WPLUSKEY",
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setRandomizedEncryptionRequired(false)
                                .build());
                keyGenerator.generateKey();
            }
        } else {
            // Check if there is a key in Android Keystore. If there isn't one, create it.

            if (!keyStore.containsAlias("WPLUSKEY")) {
                // Create a start and end time, for the validity range of the key pair that's about to be
                // generated.
                final Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid from now until 30 years ahead.
                end.add(Calendar.YEAR, 30);


                final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("WPLUSKEY")
                        .setSubject(new X500Principal("CN=WPLUSKEY"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator kpGenerator = KeyPairGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();
            }
        }
    }


    /**
     * Creates the shared fallback IV once. Only the fallback path in decrypt and decryptSafe reads
     * it; new encryptions draw their own IV.
     */
    private void ensurePublicIv(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("WPLUS_PGPSTORE", Context.MODE_PRIVATE);
        // Initialize the iv
        if(sharedPreferences.getString("WPLUS_PUBLIC_IV",null)==null){
            final byte[] iv = new SecureRandom().generateSeed(12);
            String ivEncoded = Base64.encodeToString(iv,Base64.DEFAULT);

            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("WPLUS_PUBLIC_IV",ivEncoded);
            edit.apply();
        }
    }

    /**
     * Order matters: the keystore must be loaded and the alias created before ensureEncryptedKey
     * reads the RSA entry through keyStore.
     */
    public PreferenceCipher(Context context) throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        createKeyIfAbsent(context);
        ensurePublicIv(context);

        // If version < 23, make encrypted key for encrypting data
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.M) {
            // Failures here are only logged, so the object is still built even if no wrapped key
            // was stored.
            try {
                ensureEncryptedKey(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the keystore and returns the alias's key, which is the AES key on API 23 and up.
     * Synchronized because it replaces the shared keyStore field.
     */
    private synchronized Key getKeyStoreKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore.getKey("WPLUSKEY",null);
    }

    /**
     * The first call builds the instance with its context; later calls return that same instance
     * whatever context they pass. Returns null when construction threw.
     */
    public static PreferenceCipher getInstance(Context context){
        if(instance == null){
            try {
                instance = new PreferenceCipher(context);
            }catch (InvalidAlgorithmParameterException | IOException | KeyStoreException |
                    NoSuchProviderException | NoSuchAlgorithmException | CertificateException e ){
                e.printStackTrace();
            }
        }

        return instance;
    }

    /*
    Decrypt the stored encrypted key with the private key from the android keystore
     */
    private Key getLegacyKey(Context context) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        // Reads the stored wrapped key, RSA-decrypts it with the keystore private key and wraps
        // the 16 resulting bytes as an AES key.
        SharedPreferences sharedPreferences = context.getSharedPreferences("WPLUS_PGPSTORE", Context.MODE_PRIVATE);
        String encryptedKeyB64 = sharedPreferences.getString("WPLUS_ENCRYPTED_KEY",null);
        byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
        byte[] key = rsaDecrypt(encryptedKey);
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Decrypts with the keystore private key using PKCS#1 padding, which must match rsaEncrypt.
     * The stream is read one byte at a time into a list, then copied into an array.
     */
    private byte[] rsaDecrypt(byte[] encryptedBytes) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("WPLUSKEY", null);
        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        inputCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encryptedBytes), inputCipher);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }
        return bytes;
    }

    /**
     * Uses the public key from the entry's certificate. Closing the stream runs the cipher's final
     * step; RSA emits its output only then, so without close() the result would be empty.
     */
    private byte[] rsaEncrypt(byte[] secret) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("WPLUSKEY", null);
        // Encrypt the secret with the public key
        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, inputCipher);
        cipherOutputStream.write(secret);
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Chooses the Keystore AES key on API 23 and up, or the unwrapped legacy key below. Errors
     * while fetching the key or initialising are only logged, and the cipher is then returned
     * uninitialised.
     */
    private Cipher gcmCipher(Context context, int mode, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            Key key = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getKeyStoreKey() : getLegacyKey(context);
            c.init(mode, key, new GCMParameterSpec(128, iv));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * The output layout is IV (12 bytes), then ciphertext, then the 16-byte tag. Example: "abc"
     * gives 3 + 16 = 19 GCM bytes, 31 bytes in total, which encode to 44 Base64 characters.
     */
    private String encryptWithFreshIv(Context context, String text) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = gcmCipher(context, Cipher.ENCRYPT_MODE, iv);
        byte[] encodedBytes = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] output = new byte[iv.length + encodedBytes.length];
        System.arraycopy(iv, 0, output, 0, iv.length);
        System.arraycopy(encodedBytes, 0, output, iv.length, encodedBytes.length);
        return Base64.encodeToString(output, Base64.DEFAULT);
    }

    private String decryptWithStoredIv(Context context, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // 12 + 16 = 28 is the shortest possible new-layout value (IV plus tag, empty text).
        // Shorter data goes straight to the fallback.
        if (data.length >= 12 + 16) {
            try {
                Cipher c = gcmCipher(context, Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 0, 12));
                // The first 12 bytes are the IV and the rest is the ciphertext with its tag.
                return new String(c.doFinal(data, 12, data.length - 12));
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                // Value in the older layout, encrypted with the shared preference IV
            }
        }
        return null;
    }

    /*
     * Decrypt AES/GCM encrypted base64 message
     */
    public String decrypt(Context context, String encrypted) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Tries the IV-prefixed layout first. If that returns null, the whole data is decrypted
        // with the stored shared IV.
        byte[] data = Base64.decode(encrypted.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        String result = decryptWithStoredIv(context, data);
        if (result != null) {
            return result;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("WPLUS_PGPSTORE", Context.MODE_PRIVATE);
        // Set by ensurePublicIv, which the constructor calls, so it is present once an instance
        // exists.
        String base64Iv = sharedPreferences.getString("WPLUS_PUBLIC_IV",null);
        Cipher c;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){// Version >= 23
             c = Cipher.getInstance("AES/GCM/NoPadding");

            try {
                final GCMParameterSpec spec = new GCMParameterSpec(128, Base64.decode(base64Iv, Base64.DEFAULT));
                c.init(Cipher.DECRYPT_MODE, getKeyStoreKey(), spec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            c = Cipher.getInstance("AES/GCM/NoPadding");

            try {
                Key key = getLegacyKey(context);
                final GCMParameterSpec spec = new GCMParameterSpec(128, Base64.decode(base64Iv, Base64.DEFAULT));
                c.init(Cipher.DECRYPT_MODE, key, spec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

     // The fallback treats all of the data as ciphertext; a failed tag check here throws to the
     // caller.
     return new String(c.doFinal(data));
    }

    /*
     * Encrypt message and return it in base64 format
     */
    public String encrypt(Context context, String text) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Each call draws a new IV, so the same text encrypts to a different string every time.
        return encryptWithFreshIv(context, text);
    }

    /*
     * Save string value to SharedPreferences as encrypted
     */
    public boolean putEncrypted(Context context, String PREFERENCE_KEY, String value){
        ensurePublicIv(context);
        SharedPreferences sp = context.getSharedPreferences("WPLUS_PGPSTORE", Context.MODE_PRIVATE);
        try {
            sp.edit().putString(PREFERENCE_KEY, encrypt(context,value)).apply();
            return true;
        } catch (IllegalBlockSizeException | BadPaddingException |  NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return false;
    }

    /*
     * Get Decrypted value from shared preferences
     */
    public String getDecrypted(Context context, String PREFERENCE_KEY){
        // Returns null when the key is absent or decryption throws one of the caught exceptions.
        // The "" default is never used, because contains() was checked first.
        ensurePublicIv(context);
        SharedPreferences sp = context.getSharedPreferences("WPLUS_PGPSTORE", Context.MODE_PRIVATE);
        String value = null;
        if(contains(context,PREFERENCE_KEY))
            try {
                value = decrypt(context, sp.getString(PREFERENCE_KEY,""));
            } catch (IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException e) {
                e.printStackTrace();
            }
        return value;
    }

    public boolean contains(Context context, String PREFERENCE_KEY) {
        SharedPreferences sp = context.getSharedPreferences("WPLUS_PGPSTORE", Context.MODE_PRIVATE);
        return sp.contains(PREFERENCE_KEY);
    }

    /**
     * Same steps as decrypt, but synchronized on the instance, so it runs one at a time with
     * encryptSafe and getKeyStoreKey.
     */
    public synchronized String decryptSafe(Context context, String encrypted) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = Base64.decode(encrypted.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        String result = decryptWithStoredIv(context, data);
        if (result != null) {
            return result;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("WPLUS_PGPSTORE", Context.MODE_PRIVATE);
        String base64Iv = sharedPreferences.getString("WPLUS_PUBLIC_IV",null);
        Cipher c;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){// Version >= 23
            c = Cipher.getInstance("AES/GCM/NoPadding");

            try {
                final GCMParameterSpec spec = new GCMParameterSpec(128, Base64.decode(base64Iv, Base64.DEFAULT));
                c.init(Cipher.DECRYPT_MODE, getKeyStoreKey(), spec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            c = Cipher.getInstance("AES/GCM/NoPadding");

            try {
                Key key = getLegacyKey(context);
                final GCMParameterSpec spec = new GCMParameterSpec(128, Base64.decode(base64Iv, Base64.DEFAULT));
                c.init(Cipher.DECRYPT_MODE, key, spec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new String(c.doFinal(data));
    }

    /*
     * Encrypt message and return it in base64 format
     */
    public synchronized String encryptSafe(Context context, String text) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Synchronized counterpart of encrypt; output uses the same IV-prefixed layout.
        return encryptWithFreshIv(context, text);
    }


    /**
     * Removes only the stored value; the Keystore key, the wrapped key and the shared IV stay in
     * place.
     */
    public void remove(Context context, String PREFERENCE_KEY) {
        SharedPreferences sp = context.getSharedPreferences("WPLUS_PGPSTORE", Context.MODE_PRIVATE);
        sp.edit().remove(PREFERENCE_KEY).apply();
    }
}
