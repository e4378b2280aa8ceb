/*
 * Second stage of sending one attachment: once the time lookup returns a date, a signature is
 * built from that date, the viewer's session cookies, its server URL and the string from the
 * earlier response, and the file found from the listener's URI is uploaded with it. If the time
 * lookup fails, the sheet dialog is dismissed and the error is shown with the code carried over
 * from the earlier response. Signature failures show the fixed codes 703 or 704 instead. Upload
 * progress goes through an AttachmentUploadProgress, which reaches the viewer through this
 * callback.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import app.chat.TokenSigner;

import app.chat.Timetable;

import app.sync.ApiSigner;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class AttachmentEncryptCallback implements ApiSigner.TimeCallback {
    final AttachmentSendListener sendListener;
    final String message;
    /**
     * Code that came with the earlier response; it is reused only as the error code when the time
     * lookup fails.
     */
    final int errorCode;
    AttachmentEncryptCallback(AttachmentSendListener sendListener, String s, int errorCode) {
        this.sendListener = sendListener;
        message = s;
        this.errorCode = errorCode;
    }

    @Override
    public void onError(Exception exception) {
        HashMap<String, String> error = new HashMap<>();
        error.put("Exception", exception.getMessage());
        sendListener.viewer.sheetDialog.getDialog().dismiss();
        sendListener.viewer.showError(error, errorCode);
    }

    @Override
    public void onTime(Date date) {
        try {
            // The timestamp string from the first request is the message being signed, combined
            // with the fetched date and the session data.
            String sign = new TokenSigner().createSignature(date, sendListener.viewer.userInfo.getCookies(), sendListener.viewer.userInfo.getOrigServerUrl(), message);
            // The encrypt stage is marked complete at 100 before the upload begins.
            sendListener.viewer.setEncryptProgress(sendListener.viewer.sheetDialog.getProgressBar(), 100);
            List<File> files = new ArrayList<>();
            // The upload call takes a list, so the single file is wrapped in one here.
            files.add(new File(Timetable.getFilePath(sendListener.viewer, sendListener.uri)));
            sendListener.viewer.wilmaClient.sendAttachments(sendListener.viewer, files, sendListener.viewer.userInfo.getOrigServerUrl(), sign, sendListener.viewer.userInfo.getCookies(), new AttachmentUploadProgress(this));
        } catch (UnsupportedEncodingException e) {
            // On these paths the sheet dialog is left open and only the error is shown.
            HashMap<String, String> error = new HashMap<>();
            error.put("E2WException", e.getMessage());
            sendListener.viewer.showError(error, 703);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            HashMap<String, String> error = new HashMap<>();
            error.put("E2WException", e.getMessage());
            sendListener.viewer.showError(error, 704);
            e.printStackTrace();
        }
    }
}
