/*
 * Receives the result of the session check that MfaDialog.signIn starts. On success it stores form
 * data and the new session, closes the progress sheet and resubmits the held code. On error it
 * closes the sheet and shows a retry dialog whose choices are handled by MfaCallback.
 */
package mfa;

import account.AccountRepository;
import app.chat.WilmaFormUtils;
import app.dialog.SheetDialog;
import app.model2.LoginResponse;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import java.util.HashMap;
import roles.RoleStore;

class LoginHandler implements WilmaClient2.LoginListener {
    /**
     * These three fields are package-visible so MfaCallback can reach the dialog, sheet and
     * repository through this handler.
     */
    final MfaDialog dialog;
    final SheetDialog sheet;
    final AccountRepository repository;

    LoginHandler(
            MfaDialog dialog,
            SheetDialog sheet,
            AccountRepository repository
    ) {
        this.dialog = dialog;
        this.sheet = sheet;
        this.repository = repository;
    }

    @Override
    public void onLoginSuccess(
            String sessionId,
            LoginResponse response,
            int responseCode
    ) {
        WilmaFormUtils.writeFormFields(response, repository, new RoleStore(dialog.getContext()));

        sheet.getDialog().dismiss();

        // The new session id and form key replace the dialog's values, so the resubmitted code is
        // sent with the refreshed session.
        dialog.sessionId = sessionId;
        dialog.formKey = response.getUser().getFormKey();

        if (dialog.account != null) {
            // Only in account mode: the session id is stored under the key at index 5 of
            // AuthenticatorService.allKeys, and authInfo is reloaded from the repository.
            repository.putUserData(AuthenticatorService.allKeys[5], sessionId, dialog.account);
            dialog.authInfo = repository.getProfileFor(dialog.account);
        }

        // false resends the pin captured earlier instead of reading the pin field again.
        dialog.submitCode(false);
    }

    @Override
    public void onLoginStatus(String location, String sessionId, int responseCode) {

    }

    @Override
    public void onError(HashMap<String, String> errors, int responseCode) {
        sheet.getDialog().dismiss();
        SessionDialogs.showRetryDialog(
                dialog.getActivity(),
                errors,
                new MfaCallback(this, errors)
        );
    }
}
