package app.auth.request;

import norvotia.ErrorResult;

/**
 * Login request to service. Dataless.
 */

public class LoginRequest extends ErrorResult {

    /**
     * Passes null for both ErrorResult arguments; carries no data.
     */
    public LoginRequest() {
        super(null, null);
    }
}
