/*
 * On password dialog success, caches a profile rebuilt for the fragment's account in
 * fragment.credentials, then calls onRetry, which runs markAllRead again. Cancel does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class ReadMarkReloadCallback implements MfaDialog.DialogListener {

    final ReadMarkActionListener readMarkActionListener;

    ReadMarkReloadCallback(ReadMarkActionListener listener) {
        this.readMarkActionListener = listener;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuccess() {
        readMarkActionListener.readMarkCallback.fragment.credentials = readMarkActionListener.readMarkCallback.fragment.accountManager.buildProfile(readMarkActionListener.readMarkCallback.fragment.account);
        readMarkActionListener.onRetry(null);
    }
}
