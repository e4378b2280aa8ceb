/*
 * First stage of a text send: a successful request starts a server-time lookup whose callback
 * signs and uploads the list held here.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import app.sync.NtpTimeTask;

import java.util.HashMap;
import java.util.List;

import app.wilma.WilmaClient2;

class TextSendHandler implements WilmaClient2.RequestCallback {

    final ComposeMessageActivity.SendAction action;
    /**
     * Raw list handed unchanged to the upload in TextEncryptedSendCallback.
     */
    final List list;

    TextSendHandler(ComposeMessageActivity.SendAction action, List list) {
        this.action = action;
        this.list = list;
    }

    @Override
    public void onError(HashMap<String, String> errors, int code) {
        action.activity.sendingDialog.getDialog().dismiss();
        action.activity.onError(errors, code);
    }

    @Override
    public void onResponse(String response, int code) {
        // The response text becomes the content that is signed, and its code is kept for reporting
        // a failed time lookup.
        new NtpTimeTask(new TextEncryptedSendCallback(this, response, code)).execute();
    }
}
