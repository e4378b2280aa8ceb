/*
 * First stage of sending a text message. An error response closes the sheet dialog and shows the
 * error map with its code. A successful response starts a time lookup whose date goes to a
 * TextEncryptCallback for signing and upload.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import app.sync.NtpTimeTask;

import app.wilma.WilmaClient2;

import java.util.HashMap;
import java.util.List;

class TextSendListener implements WilmaClient2.RequestCallback {
    final MessageViewer viewer;
    /**
     * A raw list that is passed straight through to the upload call as the items to send.
     */
    final List list;
    TextSendListener(MessageViewer viewer, List list) {
        this.viewer = viewer;
        this.list = list;
    }

    @Override
    public void onError(HashMap<String, String> map, int i) {
        viewer.sheetDialog.getDialog().dismiss();
        viewer.showError(map, i);
    }

    @Override
    public void onResponse(String timestamp, int i) {
        // The timestamp becomes the string signed in the next stage, and i becomes that stage's
        // error code.
        new NtpTimeTask(new TextEncryptCallback(this, timestamp, i)).execute();
    }
}
