/*
 * Handles the session dialog outcomes for a delete request by bringing MessagesFragment back to a
 * reload. A retry calls refreshMessages at once. A sign-in success or a new password calls it once
 * signIn completes. A redirect reloads with a rebuilt profile. A missing schedule opens
 * PasswordDialog with DeleteReloadCallback.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

class DeleteActionListener implements SessionDialogs.SessionCallback {

    final MessagesFragment fragment;

    DeleteActionListener(MessagesFragment fragment) {
        this.fragment = fragment;
    }

    private void reloadFolder() {
        fragment.refreshMessages();
    }

    private void reloadFolderLater() {
        fragment.refreshMessages();
    }

    @Override
    public void onRetry(View anchor) {
        fragment.refreshMessages();
    }

    @Override
    public void onSuccess() {
        fragment.signIn(() -> reloadFolderLater());
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password is stored before signIn starts, so that sign-in uses it.
        fragment.accountManager.setPassword(password, fragment.account);
        fragment.signIn(() -> reloadFolder());
    }

    @Override
    public void onRedirect() {
        fragment.loadWithCredentials(fragment.accountManager.buildProfile(fragment.account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(),
                new DeleteReloadCallback(this), fragment.account);
    }
}
