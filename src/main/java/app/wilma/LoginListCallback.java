/*
 * After a successful login, it receives the message list and asks the client to load the profile
 * for the first message, with ProfileCallback relaying the result. Errors from either step go to
 * the login listener.
 */
package app.wilma;

import app.model2.LoginResponse;
import app.model2.Message3;

import retrofit2.Response;

import java.util.HashMap;
import java.util.List;

class LoginListCallback implements WilmaClient2.ListCallback {
    final LoginResponseHandler handler;
    /**
     * The login response is kept so that its status code can be reported later, including by
     * ProfileCallback.
     */
    final Response response;

    LoginListCallback(LoginResponseHandler handler, Response response) {
        this.handler = handler;
        this.response = response;
    }
    @Override
    public void onError(HashMap<String, String> errors, int responseCode) {
        handler.listener.onError(errors, responseCode);
    }
    @Override
    public void onText(String message) {
    }
    @Override
    public void onMessage(Message3 message, int responseCode) {
    }
    @Override
    public void onLoginResponse(LoginResponse loginResponse) {
    }
    @Override
    public void onList(List<Message3> messages, int total_pages) {
        // Only the first message is used. An empty list is reported to the listener as an error.
        if (messages == null || messages.isEmpty()) {
            // The empty error map is sent with the login response's status code.
            handler.listener.onError(new HashMap<String, String>(), response.code());
            return;
        }
        handler.client.fetchUserProfile(new ProfileCallback(this), handler.username, handler.password, messages.get(0));
    }
}
