/*
 * Holds the values for one session request: client, lessons callback, server, session, form role,
 * OkHttp builder and path. Once the token request answers, it starts SessionKeyCallback.
 */
package app.wilma;

import okhttp3.OkHttpClient;

import app.sync.NtpTimeTask;

import java.util.HashMap;

import app.model2.FormRole;

class SessionFetchListener implements WilmaClient2.RequestCallback {
    final OkHttpClient.Builder factory;
    final WilmaClient2.LessonsCallback callback;
    final WilmaClient2 client;
    final FormRole formRole;
    final String path;
    final String server;
    final String session;

    @Override
    public void onError(HashMap<String, String> errorData, int responseCode) {
        // A token failure reaches the lessons callback directly, with no signed POST sent.
        this.callback.onError(errorData, responseCode);
    }

    SessionFetchListener(WilmaClient2 client, WilmaClient2.LessonsCallback callback, String server, String session, FormRole formRole, OkHttpClient.Builder factory, String path) {
        this.client = client;
        this.callback = callback;
        this.server = server;
        this.session = session;
        this.formRole = formRole;
        this.factory = factory;
        this.path = path;
    }

    @Override
    public void onResponse(String token, int responseCode) {
        // The token becomes SessionKeyCallback's nonce; responseCode is ignored.
        new NtpTimeTask(new SessionKeyCallback(this, token)).execute(new String[0]);
    }
}
