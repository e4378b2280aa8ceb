/*
 * On password dialog success after a failed login, caches a rebuilt profile in
 * fragment.credentials and calls signInCallback.onSignInFinished directly, without another signIn.
 * Cancel does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class ReloadFirstCallback implements MfaDialog.DialogListener {

    final LoginActionListener actionListener;

    ReloadFirstCallback(LoginActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuccess() {
        actionListener.loginCallback.fragment.credentials = actionListener.loginCallback.fragment.accountManager.buildProfile(actionListener.loginCallback.fragment.account);
        actionListener.loginCallback.signInCallback.onSignInFinished();
    }
}
