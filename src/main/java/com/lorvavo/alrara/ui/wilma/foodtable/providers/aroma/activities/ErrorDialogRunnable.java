/*
 * Posted from onAuthError to show the session retry dialog with the error details on the UI
 * thread. It reads the current account when it runs, not when it is posted.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities;

import account2.SchoolAccount;

import java.util.HashMap;

import app.session.SessionDialogs;

class ErrorDialogRunnable implements Runnable {
    final AddRatingActivity activity;
    final HashMap map;

    ErrorDialogRunnable(AddRatingActivity activity, HashMap map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    public void run() {
        SchoolAccount currentAccount = activity.account.getCurrentAccount();
        SessionDialogs.showRetryDialog(activity, map, new ErrorDialogCallback(this, currentAccount));
    }
}
