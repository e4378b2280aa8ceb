/*
 * Uploads one attachment once a server time arrives, signing the request with that time.
 * AttachmentSendHandler creates this callback with the text and code of its first response, and a
 * time task then calls back here. onTime builds a signature from the time, the session cookies,
 * the original server URL and that response text. It then uploads the file behind the handler's
 * Uri, and AttachmentUploadProgressListener drives the sending dialog's bar. A failed time lookup
 * closes the dialog and reports the first response's code. A signing failure reports 703 or 704.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import app.sync.ApiSigner;

import app.chat.TokenSigner;
import app.chat.Timetable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class AttachmentEncryptedSendCallback implements ApiSigner.TimeCallback{

    final AttachmentSendHandler handler;
    final String content;
    /**
     * HTTP-style code of the first response, passed on unchanged to the activity if the time
     * lookup fails.
     */
    final int code;

    AttachmentEncryptedSendCallback(AttachmentSendHandler handler, String content, int code) {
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
            // The maximum is 100 because the progress listener reports whole percentages, not byte
            // counts.
            handler.action.activity.setProgressMax(handler.action.activity.sendingDialog.getProgressBar(), 100);
            List<File> files = new ArrayList<>();
            // The upload call takes a list, so the single attachment is wrapped in one. Its
            // content Uri is first resolved to a file path on the device.
            files.add(new File(Timetable.getFilePath(handler.action.activity, handler.uri)));
            handler.action.activity.messageApi.upload(handler.action.activity, files, handler.action.activity.authParams.getOrigServerUrl(),
                    signature, handler.action.activity.authParams.getCookies(), new AttachmentUploadProgressListener(this));
        } catch (UnsupportedEncodingException e) {
            HashMap<String, String> m = new HashMap<>();
            m.put("E2WException", e.getMessage());
            // 703 marks an encoding failure while signing and 704 a missing hash algorithm.
            // Neither branch dismisses the sending dialog here.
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
