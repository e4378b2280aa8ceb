/*
 * Builds and sends the signed child password form once a time value arrives. onTime posts
 * childpwd, childusername and childnewpwd plus an apikey that ApiSigner computes from the time,
 * the current password, the username, the token and the fields before it, then enqueues the call
 * with a ChildPwdResponseCallback. onError turns a failure before the post into a listener error
 * with code 700.
 */
package app.wilma;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class ChildPwdSignedCallback implements ApiSigner.TimeCallback {

    final ChildPwdChangeHandler handler;
    final String token;

    ChildPwdSignedCallback(ChildPwdChangeHandler handler, String token) {
        this.handler = handler;
        this.token = token;
    }

    /**
     * An IOException carries its stack trace as JSON under stacktrace; other exceptions send only
     * their message.
     */
    @Override
    public void onError(Exception e) {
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
        ApiSigner signer = new ApiSigner();
        FormBody.Builder body = new FormBody.Builder();

        body.add("childpwd", handler.currentPassword);
        body.add("childusername", handler.username);
        body.add("childnewpwd", handler.newPassword);
        // Keep apikey last: the signer is called with body.build() as built so far, so a field added
        // after this line is not part of what it receives.
        body.add("apikey", signer.signRequestEncoded(time ,handler.currentPassword, handler.username, token, body.build()));

        // Each call builds a new OkHttpClient from the handler's builder and posts the form to
        // handler.path.
        handler.client.new ServiceFactory().create(WilmaClient2.WilmaService.class, handler.builder.build())
                .post(handler.path, body.build()).enqueue(new ChildPwdResponseCallback(this));
    }
}
