/*
 * Builds, signs and posts the retried form once the network time is known, using the server,
 * session, form role, client builder and path stored in FallbackCallback. The reply goes to
 * RetryResponseHandler. A failed time lookup becomes an error map sent with code 700 to the same
 * listener.
 */
package app.wilma;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class RetryRequest implements ApiSigner.TimeCallback {
    final RetryCallback retryCallback;
    final String nonce;
    RetryRequest(RetryCallback retryCallback, String nonce) {
        this.retryCallback = retryCallback;
        this.nonce = nonce;
    }
    @Override
    public void onError(Exception e) {
        // The error keys match the other handlers: IOException plus a stacktrace JSON, or
        // Exception with only the message.
        HashMap<String, String> errors;
        if (e instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", e.getMessage());
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));
        } else {
            // serialized, result not used
            new Gson().toJson(e.getStackTrace());
            e.fillInStackTrace();
            e.printStackTrace();
            errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
        }
        retryCallback.fallback.listener.onError(errors, 700);
    }
    @Override
    public void onTime(Date date) {
        ApiSigner apiSigner = new ApiSigner();
        FormBody.Builder apiFormBuilder = new FormBody.Builder();
        apiFormBuilder.add("wilmaserver", retryCallback.fallback.wilmaServer);
        apiFormBuilder.add("wilmasession", retryCallback.fallback.wilmaSession);
        apiFormBuilder.add("pushId", "asd");
        // The apikey is computed over the three fields already added. The builder is then built
        // again so the posted body also carries apikey. Any field added after this line would fall
        // outside the signed body.
        apiFormBuilder.add("apikey", apiSigner.signRequest(date, retryCallback.fallback.formRole.getFormKey(), retryCallback.fallback.wilmaSession, retryCallback.fallback.wilmaServer, this.nonce, apiFormBuilder.build()));

        retryCallback.fallback.client.new ServiceFactory()
                .create(WilmaClient2.WilmaService.class, retryCallback.fallback.source.build())
                .post(retryCallback.fallback.path, apiFormBuilder.build())
                .enqueue(new RetryResponseHandler(this));
    }
}
