/*
 * Starts the recipients request in two stages: onResponse passes the token and this handler to a
 * WilmaRecipientsSignedCallback run by an NtpTimeTask. That callback later reads the server,
 * session, form role, builder and path from here to build the signed form. Errors at the token
 * stage reach the listener with their code unchanged.
 */
package app.wilma;

import app.model2.FormRole;

import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class WilmaRecipientsHandler implements WilmaClient2.RequestCallback {

    final WilmaClient2 client;
    final WilmaClient2.DataListener listener;
    final String wilmaServer;
    final String wilmaSession;
    final FormRole formRole;
    final OkHttpClient.Builder builder;
    final String path;

    WilmaRecipientsHandler(WilmaClient2 client, WilmaClient2.DataListener listener, String wilmaServer, String wilmaSession, FormRole formRole, OkHttpClient.Builder builder, String path) {
        this.client = client;
        this.listener = listener;
        this.wilmaServer = wilmaServer;
        this.wilmaSession = wilmaSession;
        this.formRole = formRole;
        this.builder = builder;
        this.path = path;
    }

    @Override
    public void onError(HashMap<String, String> map, int code) {
        listener.onError(map, code);
    }

    @Override
    public void onResponse(String token, int code) {
        new NtpTimeTask(new WilmaRecipientsSignedCallback(this, token)).execute();
    }
}
