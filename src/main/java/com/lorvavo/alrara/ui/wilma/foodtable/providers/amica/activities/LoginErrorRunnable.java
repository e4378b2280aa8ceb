/*
 * Shows the session retry dialog for an authorization error, with the error's response data, and
 * pairs it with a LoginErrorCallback for the account that is current when run() executes.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities;

import account2.SchoolAccount;

import java.util.HashMap;

import app.session.SessionDialogs;

class LoginErrorRunnable implements Runnable {
    final MenuItemActivity activity;
    final HashMap map;

    LoginErrorRunnable(MenuItemActivity activity, HashMap map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    public void run() {
        SchoolAccount account = activity.session.getCurrentAccount();
        SessionDialogs.showRetryDialog(activity, map, new LoginErrorCallback(this, account));
    }
}
