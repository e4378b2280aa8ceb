/*
 * Answers the password dialog opened by ArchiveActionListener: on success it caches a freshly
 * built profile in fragment.credentials and then retries, and on cancel it does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class ArchiveReloadCallback implements MfaDialog.DialogListener {

    final ArchiveActionListener archiveActionListener;

    ArchiveReloadCallback(ArchiveActionListener listener) {
        this.archiveActionListener = listener;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuccess() {
        archiveActionListener.fragment.credentials = archiveActionListener.fragment.accountManager.buildProfile(archiveActionListener.fragment.account);
        // ArchiveActionListener.onRetry never reads its anchor, so null is passed.
        archiveActionListener.onRetry(null);
    }
}
