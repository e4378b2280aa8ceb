/*
 * Builds and sends the signed recipients form once a time value arrives. onTime posts the server
 * and session plus an apikey from ApiSigner.signRequest over the time, the form key, the session,
 * the server, the token and those two fields. It then enqueues the post with a
 * WilmaRecipientsResponseCallback. onError reports a failure before the post with code 700.
 */
package app.wilma;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class WilmaRecipientsSignedCallback implements ApiSigner.TimeCallback {

    final WilmaRecipientsHandler handler;
    final String token;

    WilmaRecipientsSignedCallback(WilmaRecipientsHandler handler, String token) {
        this.handler = handler;
        this.token = token;
    }

    @Override
    public void onError(Exception e) {
        // An IOException adds its stack trace as JSON under stacktrace; other exceptions send only
        // their message.
        String key;
        String value;
        if (e instanceof IOException) {
            key = "IOException";
            value = e.getMessage();
            HashMap<String, String> errors = new HashMap<>();
            errors.put(key, value);
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));
            handler.listener.onError(errors, 700);
        } else {
            new Gson().toJson(e.getStackTrace());
            e.fillInStackTrace();
            e.printStackTrace();

            key = "Exception";
            value = e.getMessage();
            HashMap<String, String> errors = new HashMap<>();
            errors.put(key, value);
            handler.listener.onError(errors, 700);
        }
    }

    @Override
    public void onTime(Date time) {
        ApiSigner apiSigner = new ApiSigner();
        FormBody.Builder body = new FormBody.Builder();

        body.add("wilmaserver", handler.wilmaServer);
        body.add("wilmasession", handler.wilmaSession);
        // This stage uses signRequest with the form key rather than signRequestEncoded. Keep
        // apikey last, because the signer is called with body.build() as built so far.
        body.add("apikey", apiSigner.signRequest(time, handler.formRole.getFormKey(), handler.wilmaSession , handler.wilmaServer, token, body.build()));

        // Each call builds a new OkHttpClient from the handler's builder and posts the form to
        // handler.path.
        handler.client.new ServiceFactory().create(WilmaClient2.WilmaService.class, handler.builder.build())
                .post(handler.path, body.build())
                .enqueue(new WilmaRecipientsResponseCallback(this));
    }
}
