/*
 * Holds everything one homework request needs: client, callback, server, session, homework, form
 * role, OkHttp builder and path. It starts the signing step once the token request answers.
 */
package app.wilma;

import okhttp3.OkHttpClient;

import app.sync.NtpTimeTask;

import java.util.HashMap;

import app.model2.FormRole;

import app.homework3.Homework;

class HomeworkFetchListener implements WilmaClient2.RequestCallback {
    final OkHttpClient.Builder factory;
    final WilmaClient2.HomeworkCallback callback;
    final WilmaClient2 client;
    final Homework homework;
    final FormRole formRole;
    final String path;
    final String server;
    final String session;

    @Override
    public void onError(HashMap<String, String> errorData, int response_code) {
        // A failed token request goes straight to the homework callback with its own code; no
        // signing or posting happens.
        this.callback.onError(errorData, response_code);
    }

    HomeworkFetchListener(WilmaClient2 client, WilmaClient2.HomeworkCallback callback, String server, String session, Homework homework, FormRole formRole, OkHttpClient.Builder factory, String path) {
        this.client = client;
        this.callback = callback;
        this.server = server;
        this.session = session;
        this.homework = homework;
        this.formRole = formRole;
        this.factory = factory;
        this.path = path;
    }

    @Override
    public void onResponse(String token, int responseCode) {
        // The token becomes the nonce of a new ApiKeyRequestCallback, which NtpTimeTask takes as
        // its time callback. responseCode is not used.
        new NtpTimeTask(new ApiKeyRequestCallback(this, token)).execute(new String[0]);
    }
}
