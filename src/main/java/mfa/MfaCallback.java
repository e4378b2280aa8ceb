/*
 * Handles the choices in the retry dialog that LoginHandler shows after a failed session check,
 * using the dialog, sheet and repository held by that handler. Retrying or entering a password
 * starts signIn again. onScheduleMissing takes the MFA session and form key from the error map and
 * resubmits the code.
 */
package mfa;

import android.view.View;

import app.session.SessionDialogs;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.gson.Gson;
import java.util.HashMap;

class MfaCallback implements SessionDialogs.SessionCallback {
    final LoginHandler handler;
    final HashMap<String, String> errors;

    MfaCallback(
            LoginHandler handler,
            HashMap<String, String> errors
    ) {
        this.handler = handler;
        this.errors = errors;
    }

    @Override
    public void onRetry(View view) {
        handler.dialog.signIn();
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onPasswordEntered(String password) {
        // The new password is saved for the dialog's account before the sign-in is repeated.
        handler.repository.setPassword(password, handler.dialog.account);

        handler.dialog.signIn();
    }

    @Override
    public void onRedirect() {

    }

    @Override
    public void onScheduleMissing() {
        // Both values come from the error map of the failed check; a missing key leaves the field
        // null.
        handler.dialog.sessionId = errors.get("MFASession");
        handler.dialog.formKey = errors.get("MFAFormKey");

        new StringBuilder().append("sid: ").append(handler.dialog.sessionId);
        new StringBuilder().append("form: ").append(handler.dialog.formKey);
        new Gson().toJson(errors);

        handler.sheet.getDialog().dismiss();

        if (handler.dialog.account != null) {
            // Unlike LoginHandler, this path stores the session id under cookiesKey and also
            // stores the form key under formKey.
            handler.repository.putUserData(AuthenticatorService.cookiesKey, handler.dialog.sessionId, handler.dialog.account);
            handler.repository.putUserData(AuthenticatorService.formKey, handler.dialog.formKey, handler.dialog.account);
            handler.dialog.authInfo = handler.repository.getProfileFor(handler.dialog.account);
        }

        // The pin captured earlier is resent with the session taken from the error map.
        handler.dialog.submitCode(false);
    }
}
