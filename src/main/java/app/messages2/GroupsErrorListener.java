/*
 * Handles the result of SessionDialogs.handleSessionResult after a groups fetch fails. It reads
 * the current account at the moment each callback runs. Retry reloads groups with the progress
 * bar. Success or a new password reruns the fragment's session check, and redirect restarts
 * sign-in. The missing-schedule case asks for a password, re-reads the merged profile and reloads.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;

import mfa.MfaDialog;

import password.PasswordDialog;

class GroupsErrorListener implements SessionDialogs.SessionCallback {
    final GroupsFragment fragment;

    GroupsErrorListener(GroupsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRetry(View view) {
        // Passing true shows the progress bar, because this retry comes from an error screen, not
        // a swipe.
        fragment.loadGroups(true);
    }

    @Override
    public void onSuccess() {
        fragment.showLoginDialog();
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password goes to whichever account is current at this moment.
        fragment.sessionManager.setPassword(password, fragment.sessionManager.getCurrentAccount());
        fragment.showLoginDialog();
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.sessionManager.getSettings(fragment.sessionManager.getCurrentAccount()));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(), new MfaDialog.DialogListener() {
            @Override
            public void onCancelled() {

            }

            @Override
            public void onSuccess() {
                // userInfo is refreshed before the reload so that loadGroups sends the latest
                // server URL and cookies.
                fragment.userInfo = fragment.sessionManager.getMergedCurrentProfile();
                onRetry(null);
            }
        }, fragment.sessionManager.getCurrentAccount());
    }
}
