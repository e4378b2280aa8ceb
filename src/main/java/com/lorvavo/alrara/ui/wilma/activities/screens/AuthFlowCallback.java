/*
 * Answers the retry dialog that FeatureRequests.onSessionError shows, always for the first stored
 * account. Retry replays the pending load or delete. Success and a new password lead to
 * authenticate(), and a redirect restarts authorization. A missing schedule opens the password
 * dialog, whose answer comes back through RetryListener.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

class AuthFlowCallback implements SessionDialogs.DismissableSessionCallback {
    final FeatureRequests activity;
    AuthFlowCallback(final FeatureRequests activity) {
        this.activity = activity;
    }

    @Override
    public void onRetry(View v) {
        String tag = activity.tag;
        if (activity.pendingAction == 0) {
            activity.loadRequests();
        } else if (activity.pendingAction == 1) {
            activity.deleteRequest(activity.selectedRequest);
        }
    }

    @Override
    public void onSuccess() {
        activity.authenticate();
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password is saved for the first account before authenticate runs the session check
        // again.
        activity.session.setPassword(password, activity.session.getAccounts()[0]);
        activity.authenticate();
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(activity.getSupportFragmentManager(),
                new RetryListener(this), activity.session.getAccounts()[0]);
    }

    @Override
    public void onRedirect() {
        activity.startAuthorization(activity.session.getSettings(activity.session.getAccounts()[0]));
    }

    @Override
    public void onDismiss() {
        // Only a failed load closes the screen; after a failed delete the screen stays open.
        if (activity.pendingAction == 0) {
            activity.finish();
        }
    }
}
