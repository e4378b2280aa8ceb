/*
 * Signs and posts one session request once a time value arrives. SessionResponseListener then
 * reports onScheduleFetched or an error. The form holds the server and session, signed with the
 * time, form key, session, server and nonce. A time-source failure becomes code 700 on the lessons
 * callback: an IOException gives its message and a JSON stack trace, and any other exception gives
 * only its message.
 */
package app.wilma;

import com.google.gson.Gson;

import app.sync.ApiSigner;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class SessionKeyCallback implements ApiSigner.TimeCallback {
    final SessionFetchListener fetchListener;
    final String nonce;

    SessionKeyCallback(SessionFetchListener sessionFetchListener, String nonce) {
        this.fetchListener = sessionFetchListener;
        this.nonce = nonce;
    }

    @Override
    public void onError(Exception exception) {
        HashMap<String, String> errors = new HashMap();
        if (exception instanceof IOException) {
            errors.put("IOException", exception.getMessage());
            errors.put("stacktrace", new Gson().toJson(exception.getStackTrace()));
        } else {
            Gson mapper = new Gson();
            mapper.toJson(exception.getStackTrace());
            exception.fillInStackTrace();
            exception.printStackTrace();
            errors.put("Exception", exception.getMessage());
        }
        // The same fixed 700 that SessionResponseListener uses when there is no HTTP status to
        // report.
        this.fetchListener.callback.onError(errors, 700);
    }

    @Override
    public void onTime(Date date) {
        ApiSigner signer = new ApiSigner();
        FormBody.Builder bb = new FormBody.Builder();
        bb.add("wilmaserver", this.fetchListener.server);
        bb.add("wilmasession", this.fetchListener.session);
        // signRequest is given bb.build() before apikey is added. Any field meant to reach the signer
        // must be added above this line.
        bb.add("apikey", signer.signRequest(date, this.fetchListener.formRole.getFormKey(), this.fetchListener.session, this.fetchListener.server, this.nonce, bb.build()));
        // The body is rebuilt so it carries apikey as well as the two signed fields. A new OkHttp
        // client comes from the shared builder on each call.
        this.fetchListener.client.new ServiceFactory().create(WilmaClient2.WilmaService.class, this.fetchListener.factory.build()).post(this.fetchListener.path, bb.build()).enqueue(new SessionResponseListener(this));
    }
}
