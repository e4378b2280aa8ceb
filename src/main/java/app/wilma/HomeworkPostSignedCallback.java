/*
 * Builds and sends the signed homework form once a time value arrives. onTime adds the server,
 * session, Base64 content, group id, an optional public flag and each attachment. It then adds an
 * apikey from ApiSigner.signRequest, using the form key, session, server, token and the fields
 * before it, and enqueues the post with a HomeworkPostResponseCallback. onError reports a failure
 * before the post with code 700.
 */
package app.wilma;

import android.util.Base64;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import okhttp3.FormBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

class HomeworkPostSignedCallback implements ApiSigner.TimeCallback {

    final HomeworkPostHandler handler;
    final String token;

    HomeworkPostSignedCallback(HomeworkPostHandler handler, String token) {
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
        ApiSigner security = new ApiSigner();
        FormBody.Builder body = new FormBody.Builder();

        body.add("wilmaserver", handler.wilmaServer);
        body.add("wilmasession", handler.wilmaSession);
        // The text is encoded from its UTF-8 bytes, and Base64.DEFAULT also inserts line breaks,
        // so long content is sent wrapped.
        String base64 = Base64.encodeToString(handler.content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        body.add("content", base64);
        body.add("groupID", String.valueOf(handler.course.getId()));
        if (handler.isPublic) {
            // Only the key's presence tells the two cases apart; it always carries an empty value.
            body.add("public", "");
        }
        for (Object attachment : handler.attachments) {
            // One attachment[] entry is added per list element, in list order, and an empty list
            // adds none.
            body.add("attachment[]", (String) attachment);
        }
        // Keep apikey last: body.build() is handed to the signer here, so the content, group and
        // attachment fields above all go to it.
        body.add("apikey", security.signRequest(time, handler.formRole.getFormKey(), handler.wilmaSession, handler.wilmaServer, token, body.build()));

        handler.client.new ServiceFactory().create(WilmaClient2.WilmaService.class, handler.builder.build())
                .post(handler.path, body.build())
                .enqueue(new HomeworkPostResponseCallback(this));
    }
}
