package app.wilma;

import app.model2.LoginResponse;
import app.model2.Message3;

import retrofit2.Response;

import java.util.HashMap;
import java.util.List;

/**
 * Runs after a successful login post. It keeps that response so RetryCallback can report its
 * status code.
 */
class ListCheckCallback implements WilmaClient2.ListCallback {
    final LoginResponseHandler3 login;
    final Response response;

    ListCheckCallback(final LoginResponseHandler3 login, final Response response) {
        this.login = login;
        this.response = response;
    }

    @Override
    public void onError(final HashMap<String, String> errors, final int code) {
        // List errors go to the login's data listener.
        this.login.dataListener.onError(errors, code);
    }

    @Override
    public void onText(final String json) {

    }

    @Override
    public void onMessage(final Message3 item, final int index) {

    }

    @Override
    public void onLoginResponse(final LoginResponse json) {
    }

    /**
     * An empty list is reported to the login's data listener as an error. Entries after the first
     * are ignored.
     */
    @Override
    public void onList(final List<Message3> list, final int code) {
        if (list == null || list.isEmpty()) {
            this.login.dataListener.onError(new HashMap<String, String>(), code);
            return;
        }
        // continue with the first entry of the list
        login.client.retryWith(new ListCheckRetryCallback(this), login.username, login.password, list.get(0));
    }
}
