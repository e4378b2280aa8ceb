/*
 * Second step after login: given the message list, it asks WilmaClient2 for the detail of the
 * first entry. The ClassDetailCallback it creates reaches back to this object for the listener,
 * server URL, session and saved response.
 */
package app.wilma;

import retrofit2.Response;

import java.util.HashMap;
import java.util.List;

import app.model2.LoginResponse;
import app.model2.Message3;

/**
 * Only onList and onError act here. The other events are ignored.
 */
class ClassListCallback implements WilmaClient2.ListCallback {
    final LoginResponseCallback loginCallback;
    /**
     * Kept only so that ClassDetailCallback can report its code() once the detail arrives.
     */
    final Response response;

    @Override
    public void onMessage(Message3 message, int responseCode) {
    }

    @Override
    public void onText(String key) {
    }

    @Override
    public void onLoginResponse(LoginResponse response) {
    }

    ClassListCallback(LoginResponseCallback loginResponseCallback, Response response) {
        this.loginCallback = loginResponseCallback;
        this.response = response;
    }

    @Override
    public void onList(List<Message3> messages, int responseCode) {
        // With no first entry to load, an empty list is reported as an error with an empty map and
        // the list's response code.
        if (messages.isEmpty()) {
            this.loginCallback.listener.onError(new HashMap<String, String>(), responseCode);
            return;
        }
        // Loads the details of the first entry
        this.loginCallback.wilmaClient.fetchMessageDetail(new ClassDetailCallback(this), this.loginCallback.serverUrl, this.loginCallback.wilmaSession, messages.get(0));
    }

    @Override
    public void onError(HashMap<String, String> errorData, int response_code) {
        this.loginCallback.listener.onError(errorData, response_code);
    }
}
