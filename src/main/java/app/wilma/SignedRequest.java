/*
 * Holds one read-mark request until the client supplies a base URL. onResponse builds a
 * SignedRequestCallback with that URL as its sign path and runs it through NtpTimeTask; that
 * callback posts only server and session with a signed apikey. SignedResponseHandler then reports
 * the result through onMarkedRead or onError, and errors before that are forwarded unchanged.
 */
package app.wilma;

import app.model2.FormRole;
import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class SignedRequest implements WilmaClient2.RequestCallback {
    final WilmaClient2 client;
    /**
     * Receives every outcome, both from here and later from SignedRequestCallback and
     * SignedResponseHandler.
     */
    final WilmaClient2.ReadMarkCallbacks callback;
    final String server;
    final String session;
    final FormRole role;
    final OkHttpClient.Builder builder;
    final String endpoint;


    SignedRequest(final WilmaClient2 client,
                  final WilmaClient2.ReadMarkCallbacks callback,
                  final String server,
                  final String session,
                  final FormRole role,
                  final OkHttpClient.Builder builder, final String endpoint) {
        this.client = client;
        this.callback = callback;
        this.server = server;
        this.session = session;
        this.role = role;
        this.builder = builder;
        this.endpoint = endpoint;
    }

    @Override
    public void onError(final HashMap<String, String> errors, final int code) {
        this.callback.onError(errors, code);
    }

    @Override
    public void onResponse(final String baseUrl, final int index) {
        final SignedRequestCallback delete = new SignedRequestCallback(this, baseUrl);
        new NtpTimeTask(delete).execute();
    }
}
