/*
 * A Runnable that shows the retry dialog for a failed login response on the given login screen,
 * with its buttons wired through DialogCallbacks.
 */
package com.lorvavo.alrara.ui.activities;

import java.util.HashMap;

import app.session.SessionDialogs;

class ErrorDialogRunnable implements Runnable {
    final ChildLoginActivity activity;
    final HashMap response;


    ErrorDialogRunnable(ChildLoginActivity activity, HashMap response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        SessionDialogs.showRetryDialog(activity, response, new DialogCallbacks(ErrorDialogRunnable.this));
    }
}
