/*
 * Handles the session dialog outcomes for an archive request by steering MessagesFragment back to
 * reloading its messages. A retry calls refreshMessages at once. A sign-in success or a newly
 * entered password calls it once signIn completes. A redirect reloads with a profile rebuilt for
 * the fragment's account. A missing schedule opens PasswordDialog, whose ArchiveReloadCallback
 * rebuilds the credentials and calls onRetry.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

class ArchiveActionListener implements SessionDialogs.SessionCallback {

    final MessagesFragment fragment;

    ArchiveActionListener(MessagesFragment fragment) {
        this.fragment = fragment;
    }

    private void reloadInbox() {
        fragment.refreshMessages();
    }

    private void reloadInboxLater() {
        fragment.refreshMessages();
    }

    @Override
    public void onRetry(View anchor) {
        fragment.refreshMessages();
    }

    @Override
    public void onSuccess() {
        // refreshMessages runs only when signIn invokes this callback, not before.
        fragment.signIn(() -> reloadInboxLater());
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password is stored before signIn starts, so that sign-in uses it.
        fragment.accountManager.setPassword(password, fragment.account);
        fragment.signIn(() -> reloadInbox());
    }

    @Override
    public void onRedirect() {
        fragment.loadWithCredentials(fragment.accountManager.buildProfile(fragment.account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(),
                new ArchiveReloadCallback(this), fragment.account);
    }
}
