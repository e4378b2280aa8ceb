/*
 * Signals that a message can't be decrypted with this key pair; being unchecked, it passes up
 * through callers without throws clauses.
 */
package com.lorvavo.alrara.wpluscrypt;

/**
 * Thrown when none of an encrypted message's wrapped keys belongs to the reader's key pair, so
 * the message cannot be opened with it. Unchecked; KeyManager turns it into a "no key" result.
 */
public class DecryptionKeyNotFoundException extends RuntimeException {

    public DecryptionKeyNotFoundException() {
        super("No wrapped key of the message matches this key pair");
    }
}
