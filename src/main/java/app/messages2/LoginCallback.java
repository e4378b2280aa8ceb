/*
 * Receives the login result for MessagesFragment. On success it saves the form fields from the
 * response, closes the login sheet, stores the session cookie, caches the merged profile in
 * fragment.credentials and then runs signInCallback. On error it shows a retry snackbar whose
 * choices LoginActionListener handles. Status updates are ignored.
 */
package app.messages2;

import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.chat.WilmaFormUtils;

import app.dialog.SheetDialog;

import app.model2.LoginResponse;

import roles.RoleStore;

import app.session.SessionDialogs;

import app.wilma.WilmaClient2;

import java.util.HashMap;

class LoginCallback implements WilmaClient2.LoginListener {

    final MessagesFragment fragment;
    final MessagesFragment.SignInCallback signInCallback;
    final SheetDialog dialog;

    LoginCallback(MessagesFragment fragment, MessagesFragment.SignInCallback callback, SheetDialog dialog) {
        this.fragment = fragment;
        this.signInCallback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onLoginSuccess(String sessionCookie, LoginResponse response, int statusCode) {
        WilmaFormUtils.writeFormFields(response, fragment.accountManager, new RoleStore(fragment.getContext()));
        dialog.getDialog().dismiss();
        // The cookie is stored under one fixed entry of AuthenticatorService.allKeys.
        fragment.accountManager.setCurrentKeyValue(AuthenticatorService.allKeys[5], sessionCookie);
        // This is read only after setCurrentKeyValue, so the cached copy is taken after the cookie
        // write.
        fragment.credentials = fragment.accountManager.getMergedCurrentProfile();
        // This runs last, after the credentials are cached.
        signInCallback.onSignInFinished();
    }

    @Override
    public void onLoginStatus(String status, String detail, int code) {
    }

    @Override
    public void onError(HashMap<String, String> sessionHeaders, int statusCode) {
        // Passing this gives LoginActionListener the fragment and signInCallback it needs to
        // retry.
        SessionDialogs.showRetrySnackbar(fragment.getActivity(), sessionHeaders, new LoginActionListener(this));
    }
}
