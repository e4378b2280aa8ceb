/*
 * Holds the inputs for a child-login request and acts as one callback in its chain. When the
 * preceding request reports success it starts an NTP time fetch whose result goes to a
 * ChildLoginSignedCallback, and errors are forwarded unchanged to the listener.
 */
package app.wilma;

import account2.SchoolAccount;

import app.model2.Role;

import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class ChildLoginStep implements WilmaClient2.RequestCallback {

    final SchoolAccount account;
    final WilmaClient2.ChildKeysListener listener;

    final WilmaClient2 wilmaClient;
    final String serverUrl;
    final Role role;
    final String childPassword;
    final OkHttpClient.Builder endpoint;
    final String path;

    ChildLoginStep(WilmaClient2 wilmaClient, WilmaClient2.ChildKeysListener listener, String serverUrl, SchoolAccount account, Role role, String childPassword, OkHttpClient.Builder endpoint, String path) {
        this.wilmaClient = wilmaClient;
        this.listener = listener;
        this.serverUrl = serverUrl;
        this.account = account;
        this.role = role;
        this.childPassword = childPassword;
        this.endpoint = endpoint;
        this.path = path;
    }

    /*
     * Fetches the current time first; the request is signed with it.
     */
    @Override
    public void onResponse(String urlPath, int statusCode) {
        // urlPath is handed to the signed callback with this step; statusCode is not used.
        new NtpTimeTask(new ChildLoginSignedCallback(this, urlPath)).execute();
    }

    @Override
    public void onError(HashMap<String, String> parameters, int errorcode) {
        // Errors pass through untouched, so the listener sees the caller's own map and code.
        listener.onError(parameters, errorcode);
    }
}
