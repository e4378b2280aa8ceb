/*
 * Keeps the client, server, session, form role, OkHttp builder and path for one timetable request.
 * Once the token request answers, it hands the token to the time-and-signing step.
 */
package app.wilma;

import okhttp3.OkHttpClient;

import app.sync.NtpTimeTask;

import java.util.HashMap;

import app.model2.FormRole;

/**
 * Holds every value the timetable chain needs. Its callback is a HomeworkCallback, which receives
 * onDashboardLoaded.
 */
class TimetableFetchListener implements WilmaClient2.RequestCallback {
    final OkHttpClient.Builder factory;
    final WilmaClient2.HomeworkCallback callback;
    final WilmaClient2 client;
    final FormRole formRole;
    final String path;
    final String server;
    final String session;

    @Override
    public void onError(HashMap<String, String> errorData, int responseCode) {
        // A failed token request is passed to the callback with its own code, so no signed POST is
        // made.
        this.callback.onError(errorData, responseCode);
    }

    TimetableFetchListener(WilmaClient2 client, WilmaClient2.HomeworkCallback callback, String server, String session, FormRole formRole, OkHttpClient.Builder factory, String path) {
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
        // The token becomes TimetableKeyCallback's nonce, and NtpTimeTask receives that object as
        // its time callback. responseCode is unused.
        new NtpTimeTask(new TimetableKeyCallback(this, token)).execute(new String[0]);
    }
}
