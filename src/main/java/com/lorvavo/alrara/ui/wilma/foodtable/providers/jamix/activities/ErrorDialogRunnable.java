/*
 * Shows the session retry dialog for an authorization error, looking up the activity's current
 * account only when it runs rather than when it is built.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities;

import account2.SchoolAccount;

import java.util.HashMap;

import app.session.SessionDialogs;

class ErrorDialogRunnable implements Runnable {

    final AddRatingActivity activity;
    final HashMap errorMap;

    ErrorDialogRunnable(AddRatingActivity activity, HashMap errorMap) {
        this.activity = activity;
        this.errorMap = errorMap;
    }

    public void run() {
        SchoolAccount account = this.activity.accountRepository.getCurrentAccount();
        SessionDialogs.showRetryDialog(activity, errorMap, new ErrorDialogCallback(this, account));
    }
}
