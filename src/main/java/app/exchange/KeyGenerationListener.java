/*
 * Both callbacks report one key generation: its success, or the exception that stopped it.
 */
package app.exchange;

/**
 * Result of KeyExchanger.generateKeys, which makes this device's own key pair in the background.
 */
public interface KeyGenerationListener {

    void onKeysGenerated();

    void onKeyGenerationError(Exception e);
}
