package app.exchange;

import crypto.EncryptedMessage;
import crypto.SignedMessage;

/**
 * What KeyExchanger reports during the pairing-code key exchange of a device-to-device
 * migration. The initiator (the old device, showing the code) and the responder (the new device,
 * where the code is typed) each get only the calls of their own steps. Calls come on the thread
 * that ran the step, mostly the main thread; the timeout and expiry calls come from a timer
 * thread.
 */
public interface ExchangeListener {

    /**
     * The peer's key, sent signed and encrypted, was decrypted, verified and read.
     */
    void onPeerKeyReceived();

    /**
     * Responder: the typed code opened the initiator's key.
     */
    void onPrimaryKeyDerived();

    /**
     * Initiator: the responder's key, encrypted with the same code, was opened.
     */
    void onSecondaryKeyDerived();

    /**
     * Responder: reading the initiator's key failed for another reason than a wrong code.
     */
    void onPrimaryKeyError(Exception e);

    /**
     * Initiator: reading the responder's key failed for another reason than a wrong code.
     */
    void onSecondaryKeyError(Exception e);

    /**
     * Responder: the typed code does not open the initiator's key.
     */
    void onPrimaryCodeInvalid(Exception e);

    /**
     * Initiator: the responder's key was encrypted with another code.
     */
    void onSecondaryCodeInvalid(Exception e);

    /**
     * Decrypting or reading the peer's signed key failed.
     */
    void onPeerKeyError(Exception e);

    /**
     * Generating the exchange keys or encrypting them with the code failed.
     */
    void onExchangeInitError(Exception e);

    /**
     * The exchange was tampered with: "dtpk-sig-vfy" (the peer key's signature does not verify),
     * "toboundary" (the peer's timestamp is ahead of this clock) or "inboundary_tift" (it is too
     * old).
     */
    void onSecurityViolation(String reason);

    /**
     * This side's exchange key, encrypted with the code, is ready to be sent to the peer.
     */
    void onEncryptedReady(EncryptedMessage message);

    /**
     * This side's key, signed and encrypted for the peer, is ready to be sent.
     */
    void onSignedMessageReady(SignedMessage message);

    /**
     * Signing and encrypting this side's key for the peer failed.
     */
    void onTransferError(Exception e);

    /**
     * Responder: the code's time ran out before the key was read.
     */
    void onCodeExpired();

    /**
     * Seconds left of KeyExchanger.TIMEOUT_SECONDS, about once a second.
     */
    void onTimeRemaining(long seconds);

    /**
     * Initiator: the responder did not send its key in time; the keys are destroyed.
     */
    void onExchangeTimeout();
}
