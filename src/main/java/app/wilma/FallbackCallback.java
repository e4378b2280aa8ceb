/*
 * When the guarded task fails, it starts a second attempt by asking the client for a fresh nonce
 * through RetryCallback. The fields stored here are what RetryRequest later reads to build, sign
 * and post the retried form.
 */
package app.wilma;

import app.model2.FormRole;

import com.google.android.gms.tasks.OnFailureListener;

import okhttp3.OkHttpClient;

class FallbackCallback implements OnFailureListener {
    final WilmaClient2 client;
    final WilmaClient2.ReviewListener listener;
    final String wilmaServer;
    final String wilmaSession;
    final FormRole formRole;
    final OkHttpClient.Builder source;
    final String path;

    FallbackCallback(WilmaClient2 client, WilmaClient2.ReviewListener listener, String wilmaServer, String wilmaSession, FormRole formRole, OkHttpClient.Builder source, String path) {
        this.client = client;
        this.listener = listener;
        this.wilmaServer = wilmaServer;
        this.wilmaSession = wilmaSession;
        this.formRole = formRole;
        this.source = source;
        this.path = path;
    }

    @Override
    public void onFailure(Exception e) {
        // The exception is not inspected, so every failure leads to the same retry.
        client.sendToken(new RetryCallback(this));
    }
}
