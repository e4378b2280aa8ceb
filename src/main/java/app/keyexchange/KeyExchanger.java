/*
 * Runs a two-device key exchange in which an initiator and a responder each generate a shared key
 * pair, encrypt its encoded key under a symmetric key derived from a six-digit code, and recover
 * the other side's public key by decrypting with that same code. Each side then encrypts and signs
 * its shared public key for the other, and the receiver decrypts it and verifies the signature to
 * obtain the final peer key. Key generation, encryption, decryption and verification run in
 * AsyncTask subclasses whose result or caught exception goes through a private Callback to the
 * listeners on the main thread. Mode checks fix which role may call each method, and a Timer plus
 * a Handler loop driven by the shared Stopwatch report remaining time and expiry.
 */
package app.keyexchange;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.exceptions.NotValidSignatureException;
import com.lorvavo.alrara.ui.fragments.migrationutils.MigrationException;

import cipher.AsymmetricCipher;
import cipher.SymmetricCipher;

import crypto.EncryptedMessage;
import crypto.SignedMessage;

import keys.KeyBundle;

import keyutil.KeyParser;

import app.exchange.ExchangeListener;
import app.exchange.KeyGenerationListener;

import timing.Stopwatch;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.AEADBadTagException;
import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;

/**
 * Class that handles cryptographic key exchange from one device to another.
 * This class requires initialization and postinitialization phases and implementation of {@link ExchangeListener} and {@link KeyGenerationListener} to work properly
 */
public class KeyExchanger {
    /**
     * Role values checked by validateMode; the constructor rejects any other int with a
     * MigrationException.
     */
    public static int MODE_INITIATOR = 1;
    public static int MODE_RESPONDER = 0;
    // Seconds before the exchange times out
    public static int TIMEOUT_SECONDS = 40;
    /**
     * Final peer public key, set only after a SignedMessage decrypts and its signature verifies in
     * decryptMessage or decryptSecondaryMessage.
     */
    private PublicKey peerKey;
    private int mode;
    private ExchangeListener listener;
    private KeyGenerationListener secondListener;
    /**
     * Six-digit code made by startExchange; it keys the outgoing encryption and, in
     * deriveSecondaryKey, decryption of the responder's reply.
     */
    private int exchangeCode;
    AsymmetricCipher cryptoHelper;
    /**
     * Key pair from generateKeys; the transfer methods and decryptMessage test it for null before
     * starting work.
     */
    private KeyBundle ownKeyPair;
    /**
     * Key pair made per exchange by startExchange or exchangeWithCode; its encoded key travels
     * under the code-derived key and its public key is later sent in signed form.
     */
    private KeyBundle sharedKeyPair;
    private SymmetricCipher messageCipher;
    private Timer timer;
    /**
     * Stopwatch shared by the countdown loops and timer tasks: reset when a countdown begins,
     * stopped to read it, restarted each tick.
     */
    private Stopwatch wakeLock;
    /**
     * Set true only once the code-encrypted message is ready, cleared by destroyKeys;
     * getExchangeCode requires it.
     */
    private  boolean initialized = false;
    /**
     * Set by deriveSecondaryKey; the startTimeout timer task checks it together with
     * secondaryPeerKey to decide whether the exchange timed out.
     */
    private  boolean secondaryReady = false;
    /**
     * Set by derivePrimaryKey or abort; makes the responder's expiry task and both countdown loops
     * return early.
     */
    private  boolean finished = false;
    /**
     * Guard for checkTimestampOnce; only clearScheduling resets it.
     */
    private boolean scheduling = false;
    private boolean peerKeyVerified = false;

    /**
     * Initiator's public key as decrypted by the responder in derivePrimaryKey; used to encrypt
     * the transfer and to verify the signed reply.
     */
    private PublicKey primaryPeerKey;
    /**
     * Responder's public key as decrypted by the initiator in deriveSecondaryKey; serves the same
     * two purposes on the initiator side.
     */
    private PublicKey secondaryPeerKey;

    /**
     * Main constructor for this class.
     *
     * @param mode           Mode of this class. Must-be either {@link KeyExchanger#MODE_INITIATOR} or {@link KeyExchanger#MODE_RESPONDER}
     * @param listener       Main listener for this class. {@link ExchangeListener}
     * @param secondListener Secondary listener that is used for asynchronous preinitialization tasks. {@link KeyGenerationListener}
     */
    public KeyExchanger(int mode, ExchangeListener listener, KeyGenerationListener secondListener) {
        // Fields are assigned before validateMode because it reads this.mode; an invalid mode
        // throws before any cipher or Timer is created.
        this.mode = mode;
        this.listener = listener;
        this.secondListener = secondListener;
        validateMode();
        initialize();
    }

    private void initialize() {
        cryptoHelper = new AsymmetricCipher();
        messageCipher = new SymmetricCipher();
        // One Timer per instance: once cancelled by stop, abort, destroyKeys or a successful
        // derive, later schedule calls throw IllegalStateException, which checkTimestamp and
        // startTimeout swallow, so no new timeout task can be scheduled on this instance.
        timer = new Timer();
        wakeLock = Stopwatch.getInstance();
    }

    private void validateMode() {
        if (mode != MODE_INITIATOR && mode != MODE_RESPONDER) {
            throw new MigrationException("Invalid mode!");
        }
    }

    private int generateCode() {
        // Generate a 6 decimal digit code
        SecureRandom rng = new SecureRandom();
        // Always six digits: a single uniform draw of 0 to 899999 is added to 100000, so the code
        // lies between 100000 and 999999.
        return 100000 + rng.nextInt(900000);
    }

    /**
     * Throws MigrationException when the instance's role differs; public entry points call it
     * first so a wrong-role call fails synchronously before any task starts.
     */
    private void requireMode(int mode) {
        if (this.mode != mode) {
            throw new MigrationException("This mode isn't allowed to perform this action");
        }
    }

    /**
     * Generate keys
     */
    public void generateKeys() {
        // The callback runs on the main thread after background generation; ownKeyPair stays null
        // until onSuccess, so transfers and decryptMessage must wait for onKeysGenerated.
        new GenerateKeysTask(new Callback() {
            @Override
            public void onError(Exception e) {
                secondListener.onKeyGenerationError(e);
            }

            @Override
            public void onSuccess(Object result) {
                ownKeyPair = (KeyBundle) result;
                secondListener.onKeysGenerated();
            }
        }, cryptoHelper).execute();
    }

    /**
     * Begin code generation and key exchange for forward secure message exchange.
     * Code generation and key exchange happens asynchronously. When finished, onEncryptedReady gets called with {@link crypto.EncryptedMessage} as a parameter
     */
    public void startExchange() {
        requireMode(MODE_INITIATOR);
        // Two chained tasks: generate the shared key pair, then in its success callback pick the
        // code and encrypt the encoded key under a key derived from the code's decimal string.
        new GenerateKeysTask(new Callback() {
            @Override
            public void onError(Exception e) {
                listener.onExchangeInitError(e);
            }

            @Override
            public void onSuccess(Object result) {
                sharedKeyPair = (KeyBundle) result;
                // The code is stored before encryption starts, but initialized stays false until
                // encryption succeeds, so getExchangeCode rejects reads in between.
                exchangeCode = generateCode();
                new DecryptTask(new Callback() {
                    @Override
                    public void onError(Exception e) {
                        listener.onExchangeInitError(e);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        initialized = true;
                        listener.onEncryptedReady((EncryptedMessage) result);
                    }
                }, messageCipher, String.valueOf(exchangeCode), sharedKeyPair.getEncodedKey()).execute();
            }
        }, cryptoHelper).execute();
    }

    /**
     * Begin code key exchange for forward secure message exchange for @MODE_RESPONDER
     * Code generation and key exchange happens asynchronously. When finished, onEncryptedReady gets called with {@link crypto.EncryptedMessage} as a parameter
     */
    public void exchangeWithCode(int code) {
        requireMode(MODE_RESPONDER);
        // Same chain as startExchange but keyed by the code passed in, e.g. 482193 becomes the
        // string "482193" for derivation, so the responder encrypts its own shared key under the
        // code the initiator chose.
        new GenerateKeysTask(new Callback() {
            @Override
            public void onError(Exception e) {
                listener.onExchangeInitError(e);
            }

            @Override
            public void onSuccess(Object result) {
                sharedKeyPair = (KeyBundle) result;
                new DecryptTask(new Callback() {
                    @Override
                    public void onError(Exception e) {
                        listener.onExchangeInitError(e);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        initialized = true;
                        listener.onEncryptedReady((EncryptedMessage) result);
                    }
                }, messageCipher, String.valueOf(code), sharedKeyPair.getEncodedKey()).execute();
            }
        }, cryptoHelper).execute();
    }

    /**
     * Stop any pending tasks and destroy any locks
     */
    public void stop() {
        // Cancelling the Timer is permanent for this instance; see initialize.
        wakeLock.stop();
        wakeLock.reset();
        timer.cancel();
    }

    /**
     * Clear scheduling
     */
    public void clearScheduling() {
        // Lets the next checkTimestampOnce call schedule again.
        this.scheduling = false;
    }

    /**
     * Transfer keys to the peer device.
     * MUST be called after primary key exchange. MODE -> @MODE_RESPONDER
     */
    public void transferPrimaryKeys() {
        // Encrypts the Base64 form of this side's shared public key for primaryPeerKey using
        // sharedKeyPair, producing a SignedMessage; primaryPeerKey must already come from
        // derivePrimaryKey and sharedKeyPair from exchangeWithCode.
        requireMode(MODE_RESPONDER);
        // Only ownKeyPair is tested; when it is null this throws synchronously instead of reaching
        // onTransferError.
        if (ownKeyPair != null) {
            new TransferTask(new Callback() {
                @Override
                public void onError(Exception e) {
                    listener.onTransferError(e);
                }

                @Override
                public void onSuccess(Object result) {
                    listener.onSignedMessageReady((SignedMessage) result);
                }
            }, cryptoHelper, sharedKeyPair, primaryPeerKey, Base64.encodeToString(sharedKeyPair.getPublicKey().getEncoded(), Base64.DEFAULT)).execute();
        } else {
            throw new RuntimeException("Tried to transfer keys before generation!");
        }
    }

    /**
     * Transfer keys to the peer device.
     * MUST be called after secondary key exchange. MODE -> @MODE_INITIATOR
     */
    public void transferSecondaryKeys() {
        // Mirror of transferPrimaryKeys for the initiator, encrypting for secondaryPeerKey, so
        // deriveSecondaryKey must have succeeded first.
        requireMode(MODE_INITIATOR);
        if (ownKeyPair != null) {
            new TransferTask(new Callback() {
                @Override
                public void onError(Exception e) {
                    listener.onTransferError(e);
                }

                @Override
                public void onSuccess(Object result) {
                    listener.onSignedMessageReady((SignedMessage) result);
                }
            }, cryptoHelper, sharedKeyPair, secondaryPeerKey, Base64.encodeToString(sharedKeyPair.getPublicKey().getEncoded(), Base64.DEFAULT)).execute();
        } else {
            throw new RuntimeException("Tried to transfer keys before generation!");
        }
    }

    /**
     * Decrypt SignedMessage received from the peer device.
     * Call this only on receiving a message. MODE -> @MODE_RESPONDER
     *
     * @param message the received message.
     */
    public void decryptMessage(SignedMessage message) {
        requireMode(MODE_RESPONDER);
        // Can't decrypt without keys!
        if (ownKeyPair != null) {
            // Decrypts with sharedKeyPair, then checks the signature against primaryPeerKey; a
            // failed check arrives as NotValidSignatureException and is reported as a security
            // violation, any other failure as a peer key error.
            new VerifyDecryptTask(new Callback() {
                @Override
                public void onError(Exception e) {
                    if (e instanceof NotValidSignatureException) {
                        listener.onSecurityViolation("dtpk-sig-vfy");
                    } else {
                        listener.onPeerKeyError(e);
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    try {
                        // A string that doesn't parse as a public key goes to onPeerKeyError, and
                        // peerKeyVerified is only set after parsing succeeds.
                        peerKey = KeyParser.parsePublicKey((String) result);
                        peerKeyVerified = true;
                        listener.onPeerKeyReceived();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onPeerKeyError(e);
                    }
                }
            }, cryptoHelper, sharedKeyPair, primaryPeerKey, message).execute();
        } else {
            throw new RuntimeException("Tried to decrypt message before keys generation!");
        }
    }

    /**
     * Derive shared Public key from encrypted code that peer sent to this device. Call this on message receive.
     * Call this only on receiving a message. MODE -> @MODE_RESPONDER
     *
     * @param message Delivered {@link EncryptedMessage} instance which is received from peer
     */
    public void derivePrimaryKey(EncryptedMessage message, int receivedHotpCode) {
        requireMode(MODE_RESPONDER);
        try {
            // The key is derived synchronously from the received code's decimal string and
            // attached to the message; a NoSuchAlgorithmException from derivation goes straight to
            // onPrimaryKeyError without starting a task.
            message.setSecretKey(messageCipher.deriveKey(String.valueOf(receivedHotpCode)));
            new EncryptTask(new Callback() {
                @Override
                public void onError(Exception e) {
                    // A wrong code gives a different derived key, and these two exception types
                    // from decryption are reported as an invalid code; everything else is a
                    // general key error.
                    if (e instanceof InvalidKeyException || e instanceof AEADBadTagException) {
                        listener.onPrimaryCodeInvalid(e);
                    } else {
                        listener.onPrimaryKeyError(e);
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    String encodedPublicKey = (String) result;
                    try {
                        primaryPeerKey = KeyParser.parsePublicKey(encodedPublicKey);
                        // finished is set before the listener call so the expiry task and
                        // countdown loop stop, then the timer is cancelled and the stopwatch
                        // stopped.
                        finished = true;
                        listener.onPrimaryKeyDerived();
                        timer.cancel();
                        wakeLock.stop();
                    } catch (Exception e) {
                        listener.onPrimaryKeyError(e);
                        e.printStackTrace();
                    }
                }
            }, messageCipher, message).execute();
        } catch (NoSuchAlgorithmException e) {
            listener.onPrimaryKeyError(e);
            e.printStackTrace();
        }
    }

    /**
     * Decrypt the other secret messages sent by the peer device. Only called after peer has sent back it's encrypted secret key.
     * Call this on message receive.
     * Call this only on receiving a message. MODE -> @MODE_INITIATOR
     *
     * @param message the received SignedMessage
     */
    public void decryptSecondaryMessage(SignedMessage message) {
        requireMode(MODE_INITIATOR);
        // Has no key-pair guard; it relies on deriveSecondaryKey having set secondaryPeerKey and
        // startExchange having set sharedKeyPair.
        new VerifyDecryptTask(new Callback() {
            @Override
            public void onError(Exception e) {
                if (e instanceof NotValidSignatureException) {
                    listener.onSecurityViolation("dtpk-sig-vfy");
                } else {
                    listener.onPeerKeyError(e);
                }
            }

            @Override
            public void onSuccess(Object result) {
                try {
                    peerKey = KeyParser.parsePublicKey((String) result);
                    peerKeyVerified = true;
                    listener.onPeerKeyReceived();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onPeerKeyError(e);
                }
            }
        }, cryptoHelper, sharedKeyPair, secondaryPeerKey, message).execute();
    }

    /**
     * Derive shared Public key from encrypted secret key that peer sent to this device. Call this on message receive.
     * Call this only on receiving a message. MODE -> @MODE_INITIATOR
     *
     * @param message Delivered {@link EncryptedMessage} instance which is received from peer
     */
    public void deriveSecondaryKey(EncryptedMessage message) {
        requireMode(MODE_INITIATOR);
        try {
            // The initiator derives from its own exchangeCode, so this only decrypts if the
            // responder encrypted under that same code.
            message.setSecretKey(messageCipher.deriveKey(String.valueOf(exchangeCode)));
            new EncryptTask(new Callback() {
                @Override
                public void onError(Exception e) {
                    if (e instanceof InvalidKeyException || e instanceof AEADBadTagException) {
                        listener.onSecondaryCodeInvalid(e);
                    } else {
                        listener.onSecondaryKeyError(e);
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    String encodedPublicKey = (String) result;
                    try {
                        secondaryPeerKey = KeyParser.parsePublicKey(encodedPublicKey);
                        // With both secondaryReady and secondaryPeerKey set, a timer task running
                        // afterwards sees a complete exchange and skips the timeout.
                        secondaryReady = true;
                        listener.onSecondaryKeyDerived();
                        timer.cancel();
                        wakeLock.stop();
                    } catch (Exception e) {
                        listener.onSecondaryKeyError(e);
                        e.printStackTrace();
                    }
                }
            }, messageCipher, message).execute();
        } catch (NoSuchAlgorithmException e) {
            listener.onSecondaryKeyError(e);
            e.printStackTrace();
        }
    }

    /**
     * Call this to check timestamp against current time and schedule timeout handler to check for that.
     * Call this only on receiving timestamp. MODE -> @MODE_RESPONDER
     *
     * @param serverDate delivered date
     */
    public void checkTimestamp(Date serverDate) {
        requireMode(MODE_RESPONDER);
        // Expiry is serverDate plus TIMEOUT_SECONDS, an absolute time: a date 2 s in the past
        // expires 38 s from now, and one already more than 40 s old makes the Timer run the task
        // at once.
        Calendar expiration = Calendar.getInstance();
        expiration.setTime(serverDate);
        expiration.add(Calendar.SECOND, KeyExchanger.TIMEOUT_SECONDS);
        // A Handler built without a Looper binds to the calling thread's Looper, so this must be
        // called on a thread that has one, such as the main thread.
        final Handler timeoutHandler = new Handler();
        wakeLock.reset();
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the main thread; returns early if the
                    // exchange already finished or was aborted.
                    if (finished) return;
                    listener.onCodeExpired();
                    wakeLock.stop();
                }
            }, expiration.getTime());
        } catch (IllegalStateException ignored) {

        }

        Date current = new Date();
        // Local clock minus delivered time, in milliseconds; positive means the delivered time
        // lies in the past.
        long ti = (current.getTime() - serverDate.getTime());
        // The accepted window is from 3 s ahead to 5 s behind the local clock; outside it a
        // security violation is reported and no countdown starts, though the expiry task above is
        // already scheduled.
        if (ti < -3000) {
            new StringBuilder().append("Tamper: ").append(ti);
            listener.onSecurityViolation("toboundary");

            return;
        } else if (ti > 5000) {
            new StringBuilder().append("Tamper: ").append(ti);
            listener.onSecurityViolation("inboundary_tift");

            return;
        }
        // Integer division truncates toward zero: 4999 ms gives 4, and -2500 ms gives -2, so the
        // first report is 40 - (-2) = 42.
        final long elapsedSeconds = ti / 1000;

        listener.onTimeRemaining(TIMEOUT_SECONDS - elapsedSeconds);
        // Each second the loop stops the stopwatch to read it, reports TIMEOUT_SECONDS minus
        // stopwatch seconds plus skew seconds, and reposts itself with the stopwatch restarted
        // while that sum is below the timeout; skew 2 and stopwatch 5 report 33.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finished) return;
                if (!wakeLock.isStopped()) {
                    wakeLock.stop();
                    listener.onTimeRemaining(TIMEOUT_SECONDS - (wakeLock.getElapsedSeconds() + elapsedSeconds));
                }
                if (wakeLock.getElapsedSeconds() + elapsedSeconds < TIMEOUT_SECONDS) {
                    timeoutHandler.postDelayed(this, 1000);
                    wakeLock.start();
                }
            }
        }, 1000);
        // Started after posting so the first tick finds it running and reads a fresh interval.
        wakeLock.start();
    }

    /**
     * Start exchange timeout. if peer doesn't respond back in @TIMEOUT_SECONDS, onExchangeTimeout gets called to indicate error in exchange operation. MODE -> @MODE_INITIATOR
     */
    public void startTimeout() {
        requireMode(MODE_INITIATOR);
        // Same Looper requirement as in checkTimestamp.
        final Handler timeoutHandler = new Handler();
        wakeLock.reset();
        try {
            // Delay is relative to this call, unlike checkTimestamp's absolute expiry; after 40000
            // ms an incomplete secondary exchange reports onExchangeTimeout and destroys all keys
            // on the Timer thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!secondaryReady || secondaryPeerKey == null) {
                        listener.onExchangeTimeout();
                        try {
                            // A DestroyFailedException is only printed; the stopwatch is still
                            // stopped below.
                            destroyKeys();
                        } catch (DestroyFailedException e) {
                            e.printStackTrace();
                        }
                    }
                    wakeLock.stop();
                }
            }, KeyExchanger.TIMEOUT_SECONDS * 1000);
        } catch (IllegalStateException ignored) {

        }
        // Same per-second countdown as checkTimestamp with no skew offset: remaining is
        // TIMEOUT_SECONDS minus stopwatch seconds, and the loop ends when finished is set or
        // elapsed reaches 40.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finished) return;
                if (!wakeLock.isStopped()) {
                    wakeLock.stop();
                    listener.onTimeRemaining(TIMEOUT_SECONDS - wakeLock.getElapsedSeconds());
                }
                if (wakeLock.getElapsedSeconds() < KeyExchanger.TIMEOUT_SECONDS) {
                    timeoutHandler.postDelayed(this, 1000);
                    wakeLock.start();
                }
            }
        }, 1000);
        wakeLock.start();
    }

    /**
     * Abort process and stop any timeout operations
     */
    public void abort() {
        // Set first so already posted handler ticks and the responder's expiry task return early.
        finished = true;
        if (timer != null) {
            timer.cancel();
        }
        wakeLock.stop();
    }

    /**
     * Destroy all keys.
     */
    public void destroyKeys() throws DestroyFailedException {
        // Cleared first so getExchangeCode fails from here on, even if a destroy call below
        // throws.
        initialized = false;
        if (ownKeyPair != null) {
            // If destroy throws, the exception propagates with this field, all later fields and
            // the timer left as they were.
            ownKeyPair.getPrivateKey().destroy();
            ownKeyPair = null;
        }
        if (primaryPeerKey != null) {
            primaryPeerKey = null;
        }
        if (sharedKeyPair != null) {
            sharedKeyPair.getPrivateKey().destroy();
            sharedKeyPair = null;
        }
        if (secondaryPeerKey != null) {
            secondaryPeerKey = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        wakeLock.stop();
    }

    /**
     * Call this once to set timestamp
     * Call this only on receiving timestamp.
     *
     * @param timestamp timestamp in long to check
     */
    public void checkTimestampOnce(long timestamp) {
        // Only the first call since construction or clearScheduling proceeds; scheduling is set
        // before checkTimestamp's mode check, so a MigrationException there still leaves it set.
        if (scheduling) {
            return;
        }
        scheduling = true;
        // The long is taken as milliseconds since the epoch.
        Date date = new Date(timestamp);
        checkTimestamp(date);
    }

    /**
     * Get start exchange code
     *
     * @return start exchange code
     */
    public int getExchangeCode() {
        requireMode(MODE_INITIATOR);
        // True only after startExchange's encryption succeeded and until destroyKeys runs.
        if (!initialized) {
            throw new MigrationException("Exchange initialization is not done yet!");
        }
        return exchangeCode;
    }

    /**
     * Decrypts the EncryptedMessage, whose secret key the caller attached beforehand, and returns
     * the plaintext string.
     */
    private static class EncryptTask extends AsyncTask<String, String, Object> {
        private Callback callback;
        private SymmetricCipher crypto;
        private EncryptedMessage message;

        public EncryptTask(Callback callback, SymmetricCipher cryptoHelper, EncryptedMessage message) {
            this.callback = callback;
            this.crypto = cryptoHelper;
            this.message = message;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                String peerKey = crypto.decrypt(message);
                return peerKey;
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Any Exception result goes to onError; everything else, including the plaintext, goes
            // to onSuccess.
            if (result instanceof Exception) {
                callback.onError((Exception) result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * Decrypts a SignedMessage with the given key pair, then verifies its signature against
     * peerKey; the plaintext is returned only when both succeed.
     */
    private static class VerifyDecryptTask extends AsyncTask<String, String, Object> {
        private Callback callback;
        private AsymmetricCipher cryptoHelper;
        private KeyBundle ownKeyPair;
        private SignedMessage message;
        private PublicKey peerKey;

        public VerifyDecryptTask(Callback callback, AsymmetricCipher cryptoHelper, KeyBundle key, PublicKey peerKey, SignedMessage message) {
            this.callback = callback;
            this.cryptoHelper = cryptoHelper;
            this.ownKeyPair = key;
            this.message = message;
            this.peerKey = peerKey;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                // Decrypt, then verify signature
                String message = cryptoHelper.decrypt(this.message, ownKeyPair);
                // Verification follows decryption, so a decryption failure surfaces as its own
                // exception while a bad signature becomes NotValidSignatureException.
                if (cryptoHelper.verify(this.message, peerKey)) {
                    return message;
                } else {
                    throw new NotValidSignatureException();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                callback.onError((Exception) result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * Encrypts encodedKey for peerKey with the given key pair and returns what
     * AsymmetricCipher.encrypt produces; callers cast it to SignedMessage.
     */
    private static class TransferTask extends AsyncTask<String, String, Object> {
        private Callback callback;
        private AsymmetricCipher cryptoHelper;
        private KeyBundle ownKeyPair;
        private String encodedKey;
        private PublicKey peerKey;

        public TransferTask(Callback callback, AsymmetricCipher cryptoHelper, KeyBundle key, PublicKey peerKey, String encodedKey) {
            this.callback = callback;
            this.cryptoHelper = cryptoHelper;
            this.ownKeyPair = key;
            this.encodedKey = encodedKey;
            this.peerKey = peerKey;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                return cryptoHelper.encrypt(encodedKey, peerKey, ownKeyPair);
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                callback.onError((Exception) result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * Derives a SecretKey from the secret string and encrypts data under it; callers cast the
     * result to EncryptedMessage.
     */
    private static class DecryptTask extends AsyncTask<String, String, Object> {
        private Callback callback;
        private SymmetricCipher cryptoHelper;
        private String secret;
        private String data;

        public DecryptTask(Callback callback, SymmetricCipher cryptoHelper, String secret, String data) {
            this.callback = callback;
            this.cryptoHelper = cryptoHelper;
            this.secret = secret;
            this.data = data;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                SecretKey secretKey = cryptoHelper.deriveKey(secret);
                return cryptoHelper.encrypt(data, secretKey);
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                callback.onError((Exception) result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * Only NoSuchAlgorithmException is caught; any other exception from generateKeyPair is not
     * turned into an onError call.
     */
    private static class GenerateKeysTask extends AsyncTask<String, String, Object> {
        private Callback callback;
        private AsymmetricCipher cryptoHelper;

        public GenerateKeysTask(Callback callback, AsymmetricCipher cryptoHelper) {
            this.callback = callback;
            this.cryptoHelper = cryptoHelper;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                KeyBundle keyPairEncoded = cryptoHelper.generateKeyPair();
                return keyPairEncoded;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                callback.onError((Exception) result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * Results are untyped; each caller casts to the type its task produces: KeyBundle,
     * EncryptedMessage, String or SignedMessage.
     */
    private interface Callback {
        void onError(Exception e);

        void onSuccess(Object result);
    }
}
