/*
 * Final step of the login chain. When the client delivers the profile message, it is passed to the
 * login listener together with the server and user index stored in LoginResponseHandler. Errors go
 * to the same listener with their code unchanged.
 */
package app.wilma;

import app.model2.LoginResponse;
import app.model2.Message3;

import java.util.HashMap;
import java.util.List;

class ProfileCallback implements WilmaClient2.ListCallback {
    final LoginListCallback loginListCallback;

    ProfileCallback(LoginListCallback loginListCallback) {
        this.loginListCallback = loginListCallback;
    }
    @Override
    public void onError(HashMap<String, String> errors, int responseCode) {
        loginListCallback.handler.listener.onError(errors, responseCode);
    }
    @Override
    public void onText(String message) {
    }
    @Override
    public void onMessage(Message3 message, int responseCode) {
        // The code reported is the status of the original login response, not the responseCode
        // argument.
        loginListCallback.handler.listener.onMessageContentLoaded(loginListCallback.handler.server, message, loginListCallback.handler.userIndex, loginListCallback.response.code());
    }
    @Override
    public void onLoginResponse(LoginResponse loginResponse) {
    }
    @Override
    public void onList(List<Message3> messages, int total_pages) {
    }
}
