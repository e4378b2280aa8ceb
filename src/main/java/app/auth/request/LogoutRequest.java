/*
 * A dataless request that passes null for both ErrorResult constructor arguments.
 */
package app.auth.request;

import norvotia.ErrorResult;

/**
 * Service logout request.
 */

public class LogoutRequest extends ErrorResult {

    public LogoutRequest() {
        super(null, null);
    }
}
