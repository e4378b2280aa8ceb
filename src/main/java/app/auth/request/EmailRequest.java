package app.auth.request;

import norvotia.ErrorResult;

/**
 * Email request with a target.
 */

public class EmailRequest extends ErrorResult {

    /**
     * The target takes the second argument; the first is null.
     */
    public EmailRequest(final String target) {
        super(null, target);
    }
}
