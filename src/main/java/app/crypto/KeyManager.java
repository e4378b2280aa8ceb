/*
 * Manages one account's encryption key pair, stored encrypted in PreferenceCipher under a key id
 * plus suffixes for the public key, the private key, a server-registration marker and a
 * child-migration marker. A background task loads or generates the pair and publishes it through
 * WilmaClient2 when needed. The task then sets the shared initialized flag, which decrypt,
 * encrypt, encryptForRecipients and sign check before using keyPair. The second constructor builds
 * no key id and serves listUnpublishedKeys and restoreKeys.
 */
package app.crypto;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.wpluscrypt.DecryptionKeyNotFoundException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.model2.PublicKeyInfo;
import app.model2.Recipient;
import app.model2.Role;
import app.wilma.WilmaClient2;
import com.google.gson.annotations.SerializedName;
import keybackup.Child;

public class KeyManager {

    private final WilmaClient2 client;
    private AccountRepository userData;
    private SchoolAccount session;
    private KeyPairData keyPair;
    /**
     * Prefix of every stored entry for this pair, shaped like primus id, dot, type, @, encoded
     * server URL; left null by the second constructor.
     */
    private String keyId;
    private ChildProfile server;
    /**
     * Set true only inside the key task: directly when no publish is needed, or from the server
     * callbacks once the key is registered or reported as already added.
     */
    private boolean initialized = false;
    /**
     * A child account forces one publish until the __CHILDMIGRATION marker is stored.
     */
    private boolean childAccount = false;
    private PreferenceCipher storage;
    private Context context;

    public interface ProgressListener {
        void onStart();

        void onError(String error);

        void onFinish();

        void onStatus(String status);

        void onKeyReady(String key);
    }

    /**
     * Runs load-or-generate and an optional publish on AsyncTask's worker thread, so the listener
     * is called from there. forcePublish makes it publish an existing, registered key anyway.
     */
    private class KeyGenerationTask extends AsyncTask<ProgressListener, String, Object> {
        private final Context context;
        private final boolean forcePublish;

        public KeyGenerationTask(Context context, boolean forcePublish) {
            this.context = context;
            this.forcePublish = forcePublish;
        }

        @Override
        protected Object doInBackground(ProgressListener... listeners) {
            ProgressListener listener = listeners[0];
            try {
                storage = new PreferenceCipher(context);
                listener.onStart();
                listener.onStatus(context.getString(R.string.wpluscrypt_starting));
                // A new pair is generated only when neither the public nor the private entry
                // exists. If either entry is present, both are read back.
                if (!storage.contains(context, keyId + "_SPCKEY") && !storage.contains(context, keyId + "_SPVKEY")) {
                    listener.onStatus(context.getString(R.string.wpluscrypt_genkeys));
                    keyPair = generateKeyPair();
                } else {
                    keyPair = loadKeyPair(context, storage);
                }

                // Store the key pair
                if (keyPair.newKey) {
                    storage.putEncrypted(context, keyId + "_SPCKEY", keyPair.getPublicKey());
                    storage.putEncrypted(context, keyId + "_SPVKEY", keyPair.getPrivateKey());
                }

                boolean skipMigration = storage.contains(context, keyId + "__CHILDMIGRATION");
                // Publishing happens when any of four holds: the pair is new, publishing is
                // forced, the registration marker was missing, or a child account is not yet
                // migrated. Example: a loaded, registered key on a non-child account without
                // forcePublish goes straight to initialized and onFinish.
                if (keyPair.newKey || forcePublish || !keyPair.addedToServer || (childAccount && !skipMigration)) {
                    listener.onStatus(context.getString(R.string.wpluscrypt_genkeys_publish));
                    WilmaClient2.ForwardResultListener forwardResultListener = new WilmaClient2.ForwardResultListener() {
                        @Override
                        public void onPublicKeysLoaded(List<PublicKeyInfo> keys) {

                        }

                        @Override
                        public void onRequestFailed(int code) {

                        }

                        @Override
                        public void onError(HashMap<String, String> errors, int statusCode) {
                            new StringBuilder().append("STATUSCODE: ").append(errors.containsKey("keyadded"));
                            // An error map containing keyadded counts as success. The registration
                            // marker is stored, a child account also gets the migration marker,
                            // and onFinish runs without onKeyReady.
                            if (errors.containsKey("keyadded")) {
                                initialized = true;
                                storage.putEncrypted(context, keyId + "_KSERVER", "true");
                                if (childAccount)
                                    storage.putEncrypted(context, keyId + "__CHILDMIGRATION", "true");
                                listener.onFinish();
                            } else {
                                // On other errors, a pair that was never registered loses any
                                // _KSERVER marker, so the next run publishes again.
                                if (!keyPair.addedToServer) {
                                    storage.remove(context, keyId + "_KSERVER");
                                }
                                // Only the first entry of the error map is reported; an empty map
                                // would make next() throw NoSuchElementException.
                                Map.Entry<String, String> objectEntry = errors.entrySet().iterator().next();
                                listener.onError(objectEntry.getKey() + ": " + objectEntry.getValue());
                            }
                        }

                        @Override
                        public void onKeyAdded(int statusCode) {
                            // Success here stores only the registration marker, not the migration
                            // marker. It also updates the in-memory pair so later checks see it as
                            // registered.
                            storage.putEncrypted(context, keyId + "_KSERVER", "true");
                            keyPair.addedToServer = true;
                            listener.onKeyReady(keyPair.getPublicKey());
                            initialized = true;
                            listener.onFinish();
                        }
                    };
                    client.addKeyToServer(forwardResultListener, server, keyPair.getPublicKey());
                } else {
                    initialized = true;
                    listener.onFinish();
                }

            } catch (Exception e) {
                // Any failure, including storage setup or key generation, reaches onError as the
                // exception message, and initialized stays unchanged.
                e.printStackTrace();
                listener.onError(e.getMessage());
            }

            return null;
        }
    }

    /**
     * When the current account is not valid, the key id is profile primus id, dot, type, @,
     * encoded URL. Otherwise the account's own primus id and a dot go in front. The context field
     * stays null here; the task and deleteKeys take a context argument instead.
     */
    public KeyManager(AccountRepository userData, WilmaClient2 client) throws URISyntaxException {
        this.client = client;
        this.server = userData.getMergedCurrentProfile();
        this.childAccount = userData.isChildAccountCurrent();
        this.keyId = !userData.isCurrentAccountValid() ? this.server.getPrimusId() + "." + this.server.getType() + "@" + WilmaClient2.encodeServerUrl(this.server.getOrigServerUrl()) : (userData.getCurrentProfile().getPrimusId() + "." + this.server.getPrimusId() + "." + this.server.getType() + "@" + WilmaClient2.encodeServerUrl(this.server.getOrigServerUrl()));
    }

    public KeyManager(AccountRepository userData, WilmaClient2 client, SchoolAccount session) {
        this.client = client;
        this.context = client.getContext(); // restoreKeys and listUnpublishedKeys store through it
        this.userData = userData;
        this.session = session;
    }

    /**
     * Uses the same key id rules as the first constructor, but the validity check, the child flag
     * and the account primus id come from the given session.
     */
    public KeyManager(SchoolAccount session, ChildProfile server, AccountRepository userData) throws URISyntaxException {
        this.client = userData.getApiClient();
        this.server = server;
        this.userData = userData;
        this.childAccount = userData.isChildAccount(session);
        this.keyId = !userData.isValid(session) ? this.server.getPrimusId() + "." + this.server.getType() + "@" + WilmaClient2.encodeServerUrl(this.server.getOrigServerUrl()) : (userData.getProfileFor(session).getPrimusId() + "." + this.server.getPrimusId() + "." + this.server.getType() + "@" + WilmaClient2.encodeServerUrl(this.server.getOrigServerUrl()));
    }

    /**
     * Example: studentId 7 and roleId 2 give "7.2@" followed by the encoded original server URL.
     */
    public static String buildKeyId(int studentId, int roleId, ChildProfile server) throws URISyntaxException {
        return studentId + "." + roleId + "@" + WilmaClient2.encodeServerUrl(server.getOrigServerUrl());
    }

    private KeyPairData generateKeyPair() throws NoSuchAlgorithmException {
        return HybridCrypto.generateKeyPair();
    }

    /**
     * The registration flag only records whether the _KSERVER entry exists; its stored value is
     * not read.
     */
    private KeyPairData loadKeyPair(Context context, PreferenceCipher storage) {
        String privK = storage.getDecrypted(context, keyId + "_SPVKEY");
        String publK = storage.getDecrypted(context, keyId + "_SPCKEY");
        boolean serverReg = storage.contains(context, keyId + "_KSERVER");
        return new KeyPairData(publK, privK, serverReg);
    }

    /**
     * Reads the pair under the given key id, but looks up the registration flag under this
     * instance's own keyId field.
     */
    private KeyPairData loadKeyPairFor(Context context, String keyId, PreferenceCipher storage) {
        String privK = storage.getDecrypted(context, keyId + "_SPVKEY");
        String publK = storage.getDecrypted(context, keyId + "_SPCKEY");
        boolean serverReg = storage.contains(context, this.keyId + "_KSERVER");
        return new KeyPairData(publK, privK, serverReg);
    }

    /**
     * Throws RuntimeException when called before initialization. Any other failure becomes a
     * failed DecryptResult: a localized message when the decryption key is not found, and the
     * exception message otherwise.
     */
    public DecryptResult decrypt(Context context, EncryptedMessage encrypted) {
        if (!initialized)
            throw new RuntimeException("Initialization didn't ran before decrypting");

        try {
            return HybridCrypto.decryptPayload(encrypted, keyPair);
        } catch (DecryptionKeyNotFoundException e) {
            return new DecryptResult(context.getString(R.string.wpluscrypt_nokey));
        } catch (Exception e) {
            e.printStackTrace();
            return new DecryptResult(e.getMessage());
        }
    }

    public EncryptedMessage encrypt(String data, List<Recipient> recipients) {
        try {
            // Unlike in decrypt and sign, this check sits inside the try. Calling too early
            // therefore returns an EncryptedMessage whose raw text is the exception message,
            // instead of throwing.
            if (!initialized)
                throw new RuntimeException("Initialization didn't ran before encrypting");
            return HybridCrypto.encryptForGroups(data, recipients, keyPair, keyId);

        } catch (Exception e) {
            e.printStackTrace();
            return new EncryptedMessage(e.getMessage());
        }
    }

    public EncryptedMessage encryptForRecipients(List<PublicKeyInfo> keyStringList, String data) {
        try {
            if (!initialized)
                throw new RuntimeException("Initialization didn't ran before encrypting");
            // Unlike encrypt, this call is given neither the own key pair nor the key id.
            return HybridCrypto.encryptFor(data, keyStringList);

        } catch (Exception e) {
            e.printStackTrace();
            return new EncryptedMessage(e.getMessage());
        }
    }

    /**
     * Collects key ids for the session's profile, or for each of its child roles, whose public-key
     * entry exists while the private-key entry does not, and loads each into a Child. Any
     * exception ends the scan silently and returns what was gathered so far, possibly an empty
     * list.
     */
    public List<Child> listUnpublishedKeys() {
        List<Child> unpublishedKeys = new ArrayList<>();
        try {
            storage = new PreferenceCipher(context);
            this.server = this.userData.buildProfile(session);

            if (!this.userData.isCurrentAccountValid()) {
                String keyId = this.server.getPrimusId() + "." + this.server.getType() + "@" + WilmaClient2.encodeServerUrl(this.server.getOrigServerUrl());
                if (storage.contains(context, keyId + "_SPCKEY") && !storage.contains(context, keyId + "_SPVKEY")) {
                    unpublishedKeys.add(new Child(loadKeyPairFor(context, keyId, storage), keyId));
                }
            } else {
                List<Role> children = userData.getChildren(session);
                for (Role role : children) {
                    String keyId = userData.getProfileFor(session).getPrimusId() + "." + role.getPrimusId() + "." + role.getType() + "@" + WilmaClient2.encodeServerUrl(this.server.getOrigServerUrl());
                    if (!storage.contains(context, keyId + "_SPCKEY") || storage.contains(context, keyId + "_SPVKEY"))
                        continue;
                    unpublishedKeys.add(new Child(loadKeyPairFor(context, keyId, storage), keyId));
                }
            }
        } catch (Exception ignore) {
        }
        return unpublishedKeys;
    }

    /**
     * Writes each child's public and private key under its own key id, overwriting existing
     * entries; no registration or migration marker is written.
     */
    public void restoreKeys(List<Child> children) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        storage = new PreferenceCipher(context);
        for (Child child : children) {
            storage.putEncrypted(context, child.getKeyId() + "_SPCKEY", child.getKeyPair().getPublicKey());
            storage.putEncrypted(context, child.getKeyId() + "_SPVKEY", child.getKeyPair().getPrivateKey());
        }
    }

    public void generateKeysAsync(ProgressListener progressListener, Context context) {
        new KeyGenerationTask(context, false).execute(progressListener);
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void publishKeysAsync(ProgressListener progressListener, Context context) {
        new KeyGenerationTask(context, true).execute(progressListener);
    }

    /**
     * Removes only the two key entries and leaves the markers, the in-memory keyPair and the
     * initialized flag as they are. If storage cannot be created, the method returns without
     * removing anything.
     */
    public void deleteKeys(Context context) {
        if (this.storage == null) {
            try {
                this.storage = new PreferenceCipher(context);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        this.storage.remove(context, this.keyId + "_SPCKEY");
        this.storage.remove(context, this.keyId + "_SPVKEY");
    }

    public SignResult sign() {
        if (!initialized)
            throw new RuntimeException("Initialization didn't ran before signing");

        try {
            // The data signed is the Base64-decoded public key itself, so the result pairs that
            // key with a signature computed using this pair.
            String signature = HybridCrypto.sign(Base64.decode(keyPair.getPublicKey(), Base64.DEFAULT), this.keyPair);
            return new SignResult(this.keyPair.getPublicKey(), signature);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | InvalidKeySpecException e) {
            e.printStackTrace();
            return new SignResult(e.getMessage());
        }
    }

    public static class KeyPairData {
        @SerializedName("pub")
        private String publicKey;
        @SerializedName("priv")
        private String privateKey;
        /**
         * Only the four-argument constructor can set this; the task stores and publishes a pair
         * when it is true.
         */
        @SerializedName("new")
        private boolean newKey = false;

        @SerializedName("successfullyAddedToServer")
        private boolean addedToServer;

        public KeyPairData(String publicKey, String privateKey, boolean addedToServer) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
            this.addedToServer = addedToServer;
        }

        public KeyPairData(String publicKey, String privateKey, boolean newKey, boolean addedToServer) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
            this.newKey = newKey;
            this.addedToServer = addedToServer;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }
    }
}
