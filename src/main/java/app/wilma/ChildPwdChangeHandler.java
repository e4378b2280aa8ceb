/*
 * Starts a child password change in two stages: onResponse passes the token and this handler to a
 * ChildPwdSignedCallback run by an NtpTimeTask, and that callback later reads the passwords,
 * username, builder and path from here to post the form. Errors at the token stage go straight to
 * the listener with their code unchanged.
 */
package app.wilma;

import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class ChildPwdChangeHandler implements WilmaClient2.RequestCallback {

    final WilmaClient2 client;
    final WilmaClient2.ChildPwdListener listener;
    final String currentPassword;
    final String username;
    final String newPassword;
    final OkHttpClient.Builder builder;
    final String path;

    ChildPwdChangeHandler(WilmaClient2 client, WilmaClient2.ChildPwdListener listener, String currentPassword, String username, String newPassword, OkHttpClient.Builder builder, String path) {
        this.client = client;
        this.listener = listener;
        this.currentPassword = currentPassword;
        this.username = username;
        this.newPassword = newPassword;
        this.builder = builder;
        this.path = path;
    }

    @Override
    public void onError(HashMap<String, String> map, int code) {
        listener.onError(map, code);
    }

    @Override
    public void onResponse(String token, int code) {
        new NtpTimeTask(new ChildPwdSignedCallback(this, token)).execute();
    }
}
