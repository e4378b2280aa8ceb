/*
 * Carries a PIN as the second ErrorResult constructor argument, with null first.
 */
package app.auth.request;

import norvotia.ErrorResult;

/**
 * PIN request.
 */

public class PinRequest extends ErrorResult {

    public PinRequest(final String pin) {
        super(null, pin);
    }
}
