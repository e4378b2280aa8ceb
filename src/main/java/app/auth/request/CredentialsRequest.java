/*
 * Wraps a username and password, passing both straight to the ErrorResult constructor.
 */
package app.auth.request;

import norvotia.ErrorResult;

/**
 * Request for authentication
 */

public class CredentialsRequest extends ErrorResult {

    public CredentialsRequest(final String username, final String password) {
        super(username, password);
    }
}
