/*
 * Turns a successful password dialog into LoginActionListener.onRetry, restarting the last login
 * flow; cancelling does nothing.
 */
package com.lorvavo.alrara.ui.activities;

import mfa.MfaDialog;

class DialogDismissListener implements MfaDialog.DialogListener {
    final LoginActionListener listener;

    DialogDismissListener(LoginActionListener actionListener) {
        this.listener = actionListener;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onSuccess() {
        listener.onRetry(null);
    }
}
