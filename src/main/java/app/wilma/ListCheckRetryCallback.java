/*
 * Receives the results of a login retry and forwards only messages and errors, both to the data
 * listener of the login held in listCheck. All its state is read through listCheck: the first
 * login's listener, server and index, and the first response.
 */
package app.wilma;

import app.model2.LoginResponse;
import app.model2.Message3;

import java.util.HashMap;
import java.util.List;

/**
 * Last login step. It passes each message from retryWith to the data listener; the other callbacks
 * are ignored.
 */
class ListCheckRetryCallback implements WilmaClient2.ListCallback {
    final ListCheckCallback listCheck;

    ListCheckRetryCallback(final ListCheckCallback check) {
        listCheck = check;
    }

    @Override
    public void onError(final HashMap<String, String> errors, final int code) {
        // Errors from the retry reach the same data listener as the first login.
        listCheck.login.dataListener.onError(errors, code);
    }

    @Override
    public void onText(final String json) {
    }

    @Override
    public void onMessage(final Message3 item, final int index) {
        // The login's index is passed on, not the message's own index argument, so every message
        // of the retry is reported under the same index.
        final WilmaClient2.DataListener dataListener = listCheck.login.dataListener;

        final String server = listCheck.login.server;
        // The status code reported is the one from the first login response, not from the retry.
        dataListener.onMessageContentLoaded(server, item, listCheck.login.index, listCheck.response.code());
    }

    @Override
    public void onLoginResponse(final LoginResponse login) {
    }

    @Override
    public void onList(final List<Message3> list, int code) {
    }
}
