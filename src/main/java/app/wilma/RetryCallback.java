/*
 * Receives the fresh nonce for a retried request and starts a network time lookup whose result
 * goes to RetryRequest. Nonce errors are passed to the FallbackCallback listener with their code
 * unchanged.
 */
package app.wilma;

import app.sync.NtpTimeTask;

import java.util.HashMap;

class RetryCallback implements WilmaClient2.RequestCallback {
    final FallbackCallback fallback;
    RetryCallback(FallbackCallback fallback) {
        this.fallback = fallback;
    }
    @Override
    public void onError(HashMap<String, String> errors, int responseCode) {
        fallback.listener.onError(errors, responseCode);
    }
    @Override
    public void onResponse(String nonce, int timestamp) {
        NtpTimeTask ntpTimeTask = new NtpTimeTask(new RetryRequest(this, nonce));
        ntpTimeTask.execute();
    }
}
