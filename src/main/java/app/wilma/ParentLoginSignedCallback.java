/*
 * Builds and sends the signed parent login form once a time value arrives. onTime posts the
 * child's username and the parent's password read from AccountRepository. It adds an apikey from
 * ApiSigner.signRequestEncoded over the time, that password, the child username, the token and the
 * fields before it, then enqueues the post with a ParentLoginResponseCallback. onError reports a
 * failure before the post with code 700.
 */
package app.wilma;

import account.AccountRepository;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class ParentLoginSignedCallback implements ApiSigner.TimeCallback {

    final ParentLoginHandler handler;
    final String token;

    ParentLoginSignedCallback(ParentLoginHandler handler, String token) {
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
        ApiSigner signer = new ApiSigner();
        // The repository comes from the client's context, and getPassword is called twice below,
        // once for the form field and once for the signer, so both calls must return the same
        // stored password.
        AccountRepository repo = AccountRepository.getInstance(handler.client.context);
        FormBody.Builder body = new FormBody.Builder();
        body.add("childusername", handler.child.getChildUsername());
        body.add("parentPassword", repo.getPassword(handler.account));
        // Keep apikey last: the signer is called with body.build() as built so far, so a field added
        // below would not be part of it.
        body.add("apikey", signer.signRequestEncoded(time , repo.getPassword(handler.account), handler.child.getChildUsername(), token, body.build()));

        handler.client.new ServiceFactory().create(WilmaClient2.WilmaService.class, handler.builder.build())
                .post(handler.path, body.build())
                .enqueue(new ParentLoginResponseCallback(this));
    }
}
