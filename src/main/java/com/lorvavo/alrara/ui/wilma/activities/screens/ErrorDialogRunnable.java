/*
 * Opens the retry dialog for an authorization error with the given error map, and binds its
 * choices to an ErrorDialogCallback for the first stored account, read when run() executes.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import account2.SchoolAccount;

import java.util.HashMap;

import app.session.SessionDialogs;

class ErrorDialogRunnable implements Runnable {
    final RequestFeatureActivity host;
    final HashMap<String, String> errors;

    ErrorDialogRunnable(RequestFeatureActivity host, HashMap<String, String> errors) {
        this.host = host;
        this.errors = errors;
    }

    @Override
    public void run() {
        SchoolAccount account = host.sessionStore.getAccounts()[0];
        SessionDialogs.showRetryDialog(host, errors, new ErrorDialogCallback(this, account));
    }
}
