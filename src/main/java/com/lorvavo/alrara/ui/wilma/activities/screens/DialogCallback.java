/*
 * Retry sheet callbacks for ChildAccounts.onError, acting on the owner's fields. Retry repeats the
 * fetch or delete chosen by pendingAction, and a new password is saved before signing in again. A
 * missing schedule opens PasswordDialog with ReloginCallback.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

class DialogCallback implements SessionDialogs.DismissableSessionCallback {
    final ChildAccounts __owner;

    DialogCallback(ChildAccounts owner) {
        this.__owner = owner;
    }

    @Override
    public void onRetry(View v) {
        String tag = __owner.tag;
        if (__owner.pendingAction == 0) {
            __owner.fetchChildAccounts();
        } else if (__owner.pendingAction == 1) {
            __owner.deleteChildAccount(__owner.selectedAccount);
        }
    }

    @Override
    public void onSuccess() {
        __owner.authenticate();
    }

    @Override
    public void onPasswordEntered(String password) {
        __owner.accountStore.setPassword(password, __owner.accountStore.getCurrentAccount());
        __owner.authenticate();
    }

    @Override
    public void onRedirect() {
        __owner.startAuthorization(__owner.accountStore.getSettings(__owner.accountStore.getCurrentAccount()));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(__owner.getSupportFragmentManager(),
                new ReloginCallback(this),
                __owner.accountStore.getCurrentAccount());
    }

    @Override
    public void onDismiss() {
        if (__owner.pendingAction == 0) {
            __owner.finish();
        }
    }
}
