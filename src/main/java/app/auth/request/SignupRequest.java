/*
 * A dataless request that passes null for both ErrorResult constructor arguments.
 */
package app.auth.request;

import norvotia.ErrorResult;

public class SignupRequest extends ErrorResult {

    public SignupRequest() {
        super(null, null);
    }
}
