/*
 * Once the password dialog reports success, reloads the fragment's merged current profile into
 * studentSession and then restarts loading through the owning ErrorListener's retry.
 */
package app.messages2;

import mfa.MfaDialog;

class ConfirmListener implements MfaDialog.DialogListener {

    final ErrorListener errorListener;

    ConfirmListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onSuccess() {
        errorListener.fragment.studentSession = errorListener.fragment.accountSession.getMergedCurrentProfile();
        errorListener.onRetry(null);
    }

}
