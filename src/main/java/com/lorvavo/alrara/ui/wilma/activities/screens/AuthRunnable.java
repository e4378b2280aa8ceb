/*
 * Runs on the UI thread after an authorization error, posted by FeatureRequests.onAuthError, and
 * shows a retry dialog for the error map; ReauthCallback handles the answer for the first account.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import account2.SchoolAccount;

import java.util.HashMap;

import app.session.SessionDialogs;

class AuthRunnable implements Runnable {
    final FeatureRequests activity;
    final HashMap map;

    AuthRunnable(final FeatureRequests activity, final HashMap map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    public void run() {
        SchoolAccount account = activity.session.getAccounts()[0];
        SessionDialogs.showRetryDialog(activity, map, new ReauthCallback(this, account));
    }
}
