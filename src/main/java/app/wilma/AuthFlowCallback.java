/*
 * Receives the nonce from the first step of the api-key flow and starts a network time lookup. The
 * lookup's result goes to ApiKeyRequest, which reads the server, session, form role, client
 * builder and path kept here.
 */
package app.wilma;

import app.model2.FormRole;

import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

/**
 * Carries everything the api-key request needs through the nonce and time steps. Errors go to
 * callback with whatever code they arrive with.
 */
class AuthFlowCallback implements WilmaClient2.RequestCallback {
    final WilmaClient2 client;
    final WilmaClient2.ErrorReporter callback;
    final String wilmaServer;
    final String wilmaSession;
    final FormRole formRole;
    /**
     * This is a builder, not a client, so a new OkHttpClient is built from it each time the
     * request is sent.
     */
    final OkHttpClient.Builder source;
    final String path;

    AuthFlowCallback(WilmaClient2 client, WilmaClient2.ErrorReporter reporter, String wilmaServer, String wilmaSession, FormRole formRole,  OkHttpClient.Builder source, String path) {
        this.client = client;
        this.callback = reporter;
        this.wilmaServer = wilmaServer;
        this.wilmaSession = wilmaSession;
        this.formRole = formRole;
        this.source = source;
        this.path = path;
    }

    @Override
    public void onError(HashMap<String, String> errors, int responseCode) {
        callback.deliverResult(errors, responseCode);
    }

    @Override
    public void onResponse(String nonce, int timestamp) {
        // The timestamp argument is not used. Signing takes its time from NtpTimeTask, and only
        // the nonce is carried into ApiKeyRequest.
        NtpTimeTask ntpTimeTask = new NtpTimeTask(new ApiKeyRequest(this, nonce));
        ntpTimeTask.execute();
    }
}
