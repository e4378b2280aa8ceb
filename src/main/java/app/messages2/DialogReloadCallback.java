/*
 * On password dialog success, caches a profile built for the listener's account in
 * fragment.credentials, then retries through onRetry. Cancel does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class DialogReloadCallback implements MfaDialog.DialogListener {

    final DialogActionListener dialogActionListener;

    DialogReloadCallback(DialogActionListener listener) {
        this.dialogActionListener = listener;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuccess() {
        dialogActionListener.fragment.credentials = dialogActionListener.fragment.accountManager.buildProfile(dialogActionListener.account);
        dialogActionListener.onRetry(null);
    }
}
