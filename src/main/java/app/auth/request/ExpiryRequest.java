/*
 * Carries a session expiry date in its own field and passes null for both ErrorResult constructor
 * arguments.
 */
package app.auth.request;

import java.util.Date;

import norvotia.ErrorResult;

/**
 * Get session expiry.
 */

public class ExpiryRequest extends ErrorResult {

    private Date date;

    public ExpiryRequest(final Date theDate) {
        super(null, null);
        date = theDate;
    }

    public Date getDate() {
        return date;
    }
}
