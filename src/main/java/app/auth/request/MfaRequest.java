package app.auth.request;

import ej.c_2;
import norvotia.ErrorResult;

/**
 * Multi-Factor Authentication login request.
 */
public class MfaRequest extends ErrorResult {

    @c_2("mfaFormKey")
    private String mfaFormKey;

    public MfaRequest(final String key) {
        // Unlike the other requests, this passes false and true rather than strings.
        super(false,true);
        mfaFormKey = key;
    }
}
