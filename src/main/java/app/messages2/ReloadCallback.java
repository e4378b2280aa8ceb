/*
 * Password-dialog listener that, on success, re-reads the fragment's merged profile into gradeBook
 * and then takes the error listener's retry path; cancelling does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class ReloadCallback implements MfaDialog.DialogListener {

    final GradebookErrorListener listener;

    ReloadCallback(GradebookErrorListener listener) {
        this.listener = listener;
    }

    @Override public void onCancelled() {
    }

    @Override public void onSuccess() {
        listener.fragment.gradeBook = listener.fragment.sessionManager
                .getMergedCurrentProfile();
        listener.onRetry(null);
    }

}
