/*
 * First stage of sending an attachment. An error response dismisses the viewer's sheet dialog and
 * shows the error map with its code. A successful response starts an NtpTimeTask whose date is
 * handed to an AttachmentEncryptCallback.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import android.net.Uri;

import app.sync.NtpTimeTask;

import app.wilma.WilmaClient2;

import java.util.HashMap;

class AttachmentSendListener implements WilmaClient2.RequestCallback {
    final MessageViewer viewer;
    final Uri uri;
    AttachmentSendListener(MessageViewer viewer, Uri uri) {
        this.viewer = viewer;
        this.uri = uri;
    }


    @Override
    public void onError(HashMap<String, String> map, int i) {
        viewer.sheetDialog.getDialog().dismiss();
        viewer.showError(map, i);
    }

    @Override
    public void onResponse(String timestamp, int i) {
        // The returned timestamp becomes the string signed in the next stage, and i becomes that
        // stage's error code.
        new NtpTimeTask(new AttachmentEncryptCallback(AttachmentSendListener.this, timestamp, i)).execute();
    }
}
