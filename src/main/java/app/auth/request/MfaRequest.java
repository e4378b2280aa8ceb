/*
 * Carries an MFA form key, which Gson writes under mfaFormKey, and passes false and true to the
 * ErrorResult constructor.
 */
package app.auth.request;

import com.google.gson.annotations.SerializedName;
import norvotia.ErrorResult;

/**
 * Multi-Factor Authentication login request.
 */
public class MfaRequest extends ErrorResult {

    @SerializedName("mfaFormKey")
    private String mfaFormKey;

    public MfaRequest(final String key) {
        super(false,true);
        mfaFormKey = key;
    }
}
