/*
 * Bridges the token step and the signing step of one signed request. When the value arrives,
 * onResponse starts an NtpTimeTask with a SessionSignedRequestCallback built over this object and
 * that value, so the signing waits for the time. An error skips the time lookup and goes straight
 * to the listener.
 */
package app.wilma;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import app.sync.NtpTimeTask;

import java.util.HashMap;

/**
 * Holds the session keys request inputs across the time lookup. SessionSignedRequestCallback and
 * SessionResponseCallback read these fields directly; the reply's SessionID and ApiKey go to
 * listener.onLoginStatus.
 */
class SessionKeysStep implements WilmaClient2.RequestCallback {

    final WilmaClient2.LoginListener listener;

    final WilmaClient2 wilmaClient;
    final String serverUrl;
    final String password;
    final FormBody.Builder params;
    /**
     * A builder rather than a client, so a later step can set its own options before building
     * without changing the client it came from.
     */
    final OkHttpClient.Builder endpoint;
    final String path;

    SessionKeysStep(WilmaClient2 wilmaClient, WilmaClient2.LoginListener listener, String serverUrl, String password, FormBody.Builder params, OkHttpClient.Builder endpoint, String path) {
        this.wilmaClient = wilmaClient;
        this.listener = listener;
        this.serverUrl = serverUrl;
        this.password = password;
        this.params = params;
        this.endpoint = endpoint;
        this.path = path;
    }

    /*
     * Fetches the current time first; the request is signed with it.
     */
    @Override
    public void onResponse(String urlPath, int statusCode) {
        // urlPath becomes the path that is signed over; statusCode is not used.
        new NtpTimeTask(new SessionSignedRequestCallback(this, urlPath)).execute();
    }

    @Override
    public void onError(HashMap<String, String> parameters, int errorcode) {
        // Errors pass through unchanged and keep the caller's code.
        listener.onError(parameters, errorcode);
    }
}
