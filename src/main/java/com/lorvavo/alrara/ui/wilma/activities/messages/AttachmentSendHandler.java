/*
 * First stage of an attachment send: a successful request hands its response to a server-time
 * lookup that continues in AttachmentEncryptedSendCallback.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import android.net.Uri;

import app.sync.NtpTimeTask;

import java.util.HashMap;

import app.wilma.WilmaClient2;

class AttachmentSendHandler implements WilmaClient2.RequestCallback {

    final ComposeMessageActivity.SendAction action;
    final Uri uri;

    AttachmentSendHandler(ComposeMessageActivity.SendAction action, Uri uri) {
        this.action = action;
        this.uri = uri;
    }


    @Override
    public void onError(HashMap<String, String> errors, int code) {
        // Closes the sending dialog before reporting, so the error is not shown behind a dialog
        // that stays open.
        action.activity.sendingDialog.getDialog().dismiss();
        action.activity.onError(errors, code);

    }

    @Override
    public void onResponse(String response, int code) {
        // The response body is kept as the content to sign, and the code is reused if the time
        // lookup fails.
        new NtpTimeTask(new AttachmentEncryptedSendCallback(this, response, code)).execute();
    }
}
