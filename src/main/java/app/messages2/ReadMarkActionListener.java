/*
 * Handles the session dialog outcomes when marking all messages read fails. A retry calls
 * markAllRead at once. A sign-in success or a new password calls it once signIn completes. A
 * redirect does nothing. A missing schedule opens PasswordDialog with ReadMarkReloadCallback,
 * which rebuilds the credentials and retries.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

class ReadMarkActionListener implements SessionDialogs.SessionCallback {

    final ReadMarkCallback readMarkCallback;

    ReadMarkActionListener(ReadMarkCallback callback) {
        this.readMarkCallback = callback;
    }

    /**
     * Both helpers call markAllRead; they are static and take the fragment captured by the signIn
     * lambda.
     */
    private static void reloadMessages(MessagesFragment fragment) {
        fragment.markAllRead();
    }

    private static void reloadMessagesLater(MessagesFragment fragment) {
        fragment.markAllRead();
    }

    @Override
    public void onRetry(View anchor) {
        readMarkCallback.fragment.markAllRead();
    }

    @Override
    public void onSuccess() {
        MessagesFragment fragment = readMarkCallback.fragment;
        fragment.signIn(() -> reloadMessagesLater(fragment));
    }

    @Override
    public void onPasswordEntered(String password) {
        MessagesFragment fragment = readMarkCallback.fragment;
        // The password is stored before signIn starts, so that sign-in uses it.
        fragment.accountManager.setPassword(password, fragment.account);
        fragment.signIn(() -> reloadMessages(fragment));
    }

    @Override
    public void onRedirect() {
        // No-op
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(readMarkCallback.fragment.getChildFragmentManager(),
                new ReadMarkReloadCallback(this), readMarkCallback.fragment.account);
    }
}
