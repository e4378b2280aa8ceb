/*
 * The callback handed to the share preparation code; it is called once, with the outcome and an
 * intent handler built for it.
 */
package share;

import com.omega_r.libs.omegaintentbuilder.handlers.ContextIntentHandler;

/**
 * Told once a share is prepared. With success, intentHandler starts the share sheet for the
 * prepared file; without it (the file could not be fetched), intentHandler starts a share of
 * nothing and should not be used.
 */
public interface ShareListener {
    void onComplete(boolean success, ContextIntentHandler intentHandler);
}
