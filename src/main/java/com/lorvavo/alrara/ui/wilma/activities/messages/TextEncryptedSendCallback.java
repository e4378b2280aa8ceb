/*
 * Uploads a message's prepared list once a server time arrives, signing the request with that
 * time. TextSendHandler creates this callback with the text and code of its first response, and a
 * time task then calls onTime. The signature combines the time, the session cookies, the original
 * server URL and that response text. Progress goes to UploadProgressListener. A failed time lookup
 * closes the sending dialog and reports the first response's code. A signing failure reports 703
 * or 704.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import app.sync.ApiSigner;

import app.chat.TokenSigner;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

class TextEncryptedSendCallback implements ApiSigner.TimeCallback{

    final TextSendHandler handler;
    final String content;
    /**
     * Code of the first response, reported as-is if no server time could be obtained.
     */
    final int code;

    TextEncryptedSendCallback(TextSendHandler handler, String content, int code) {
        this.handler = handler;
        this.content = content;
        this.code = code;
    }

    @Override
    public void onError(Exception e) {
        HashMap<String, String> m = new HashMap<>();
        m.put("Exception", e.getMessage());
        handler.action.activity.sendingDialog.getDialog().dismiss();
        handler.action.activity.onError(m, code);
    }

    @Override
    public void onTime(Date timeFromServer) {
        try {
            TokenSigner signer = new TokenSigner();
            String signature = signer.createSignature(timeFromServer, handler.action.activity.authParams.getCookies(), handler.action.activity.authParams.getOrigServerUrl(), content);
            // The bar maximum matches the 0 to 100 percentages that UploadProgressListener
            // computes.
            handler.action.activity.setProgressMax(handler.action.activity.sendingDialog.getProgressBar(), 100);
            // The handler's list is passed through unchanged, so its contents are whatever
            // SendAction supplied when the handler was created.
            handler.action.activity.messageApi.upload(handler.action.activity, handler.list, handler.action.activity.authParams.getOrigServerUrl(),
                    signature, handler.action.activity.authParams.getCookies(), new UploadProgressListener(this));
        } catch (UnsupportedEncodingException e) {
            HashMap<String, String> m = new HashMap<>();
            m.put("E2WException", e.getMessage());
            // Code 703 is an encoding failure and 704 a missing hash algorithm during signing.
            handler.action.activity.onError(m, 703);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            HashMap<String, String> m = new HashMap<>();
            m.put("E2WException", e.getMessage());
            handler.action.activity.onError(m, 704);
            e.printStackTrace();
        }
    }
}
