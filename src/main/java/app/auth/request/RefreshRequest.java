/*
 * A dataless request that passes null for both ErrorResult constructor arguments.
 */
package app.auth.request;

import norvotia.ErrorResult;

/**
 * Refresh request.
 */

public class RefreshRequest extends ErrorResult {

    public RefreshRequest() {
        super(null, null);
    }
}
