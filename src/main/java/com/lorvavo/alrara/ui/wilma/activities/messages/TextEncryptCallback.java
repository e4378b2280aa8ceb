/*
 * Second stage of sending a text message. Once the time lookup returns a date, a signature is
 * built from that date, the session cookies, the server URL and the string from the earlier
 * response, and the list held by TextSendListener is uploaded with it. If the time lookup fails,
 * the sheet dialog is dismissed and the error is shown with the earlier response's code. Signature
 * failures show the codes 703 or 704.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import app.chat.TokenSigner;

import app.sync.ApiSigner;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

class TextEncryptCallback implements ApiSigner.TimeCallback {
    final TextSendListener sendListener;
    final String message;
    /**
     * Code from the earlier response, used only when the time lookup fails.
     */
    final int errorCode;
    TextEncryptCallback(TextSendListener sendListener, String s, int errorCode) {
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
                // Signs the first response's timestamp string together with the fetched date and
                // the session data.
                String sign = new TokenSigner().createSignature(date, sendListener.viewer.userInfo.getCookies(), sendListener.viewer.userInfo.getOrigServerUrl(), message);
                sendListener.viewer.setEncryptProgress(sendListener.viewer.sheetDialog.getProgressBar(), 100);
                // The listener's list is passed to the upload as it is, and progress goes through
                // TextUploadProgress.
                sendListener.viewer.wilmaClient.sendAttachments(sendListener.viewer, sendListener.list, sendListener.viewer.userInfo.getOrigServerUrl(), sign, sendListener.viewer.userInfo.getCookies(), new TextUploadProgress(this));
            } catch (UnsupportedEncodingException e) {
                // The sheet dialog stays open here; only the error is shown.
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
