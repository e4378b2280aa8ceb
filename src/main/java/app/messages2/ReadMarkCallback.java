/*
 * Receives the result of marking messages read. Either outcome first closes the progress dialog,
 * when one was given. Success shows a one-second notice and reloads the messages. An error shows a
 * retry snackbar that ReadMarkActionListener handles.
 */
package app.messages2;

import com.lorvavo.alrara.R;

import app.dialog.AppUtils;

import app.dialog.FragmentDialog;

import app.session.SessionDialogs;

import app.wilma.WilmaClient2;

import java.util.HashMap;

class ReadMarkCallback implements WilmaClient2.ReadMarkCallbacks {

    final MessagesFragment fragment;
    /**
     * This may be null, so both callbacks check it before dismissing.
     */
    final FragmentDialog dialog;

    ReadMarkCallback(MessagesFragment fragment, FragmentDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onError(HashMap<String, String> sessionHeaders, int statusCode) {
        if (dialog != null) {
            dialog.getDialog().dismiss();
        }
        SessionDialogs.showRetrySnackbar(fragment.getActivity(), sessionHeaders, new ReadMarkActionListener(this));
    }

    @Override
    public void onMarkedRead(int statusCode) {
        if (dialog != null) {
            dialog.getDialog().dismiss();
        }
        fragment.dismissSnackbar();
        fragment.snackbar = AppUtils.showSnackbar(fragment.getView(), fragment.getString(R.string.wilma_marking_read_done), 1000);
        // The messages are reloaded after the notice so the lists show their new read state.
        fragment.loadMessages();
    }
}
