/*
 * Final step of the class-list chain. The detail loaded for the first list entry goes to the
 * listener that LoginResponseCallback holds, and errors pass through unchanged. List, text and
 * login events are ignored.
 */
package app.wilma;

import java.util.HashMap;
import java.util.List;

import app.model2.LoginResponse;
import app.model2.Message3;

class ClassDetailCallback implements WilmaClient2.ListCallback {
    final ClassListCallback listCallback;

    ClassDetailCallback(ClassListCallback classListCallback) {
        this.listCallback = classListCallback;
    }

    @Override
    public void onMessage(Message3 message, int responseCode) {
        ClassListCallback classListCallback = this.listCallback;
        LoginResponseCallback loginResponseCallback = classListCallback.loginCallback;
        // The responseCode argument is unused. The codes passed on are LoginResponseCallback's
        // statusCode and the code of the Response that ClassListCallback kept.
        loginResponseCallback.listener.onMessageContentLoaded(loginResponseCallback.serverUrl, message, loginResponseCallback.statusCode, classListCallback.response.code());
    }

    @Override
    public void onList(List<Message3> messages, int responseCode) {
    }

    @Override
    public void onText(String key) {
    }

    @Override
    public void onLoginResponse(LoginResponse response) {
    }

    @Override
    public void onError(HashMap<String, String> errorData, int response_code) {
        this.listCallback.loginCallback.listener.onError(errorData, response_code);
    }
}
