/*
 * Carries a password as the second ErrorResult constructor argument, with null first.
 */
package app.auth.request;

import norvotia.ErrorResult;

/**
 * Request carrying a password.
 */

public class PasswordRequest extends ErrorResult {

    public PasswordRequest(final String password) {
        super(null, password);
    }
}
