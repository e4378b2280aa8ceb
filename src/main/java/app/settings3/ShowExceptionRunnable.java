/*
 * Replaces the progress sheet with a retry dialog after a failed key operation. The error text
 * goes into the map under "Exception", and ExceptionDialogListener handles the dialog's choices.
 */
package app.settings3;

import java.util.HashMap;

import app.session.SessionDialogs;

class ShowExceptionRunnable implements Runnable {
    final SessionStatusCallback callback;
    final String exception;

    ShowExceptionRunnable(SessionStatusCallback callback, String exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        this.callback.sheet.getDialog().dismiss();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Exception", this.exception);
        SessionDialogs.showRetryDialog(this.callback.fragment.getActivity(), hashMap, new ExceptionDialogListener(this));
    }
}
