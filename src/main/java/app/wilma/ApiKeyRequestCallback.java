/*
 * Signs and posts one homework request once a time value arrives, then hands the reply to
 * ApiResponseListener. onTime builds a form with the server, session and homework id. It signs
 * that form with ApiSigner, using the time, the form key, the session, the server and the nonce,
 * and posts it through a Retrofit service built for this call. onError handles a failure from the
 * time source by reporting code 700 to the homework callback: an IOException gives its message and
 * a JSON stack trace, and any other exception gives its message only.
 */
package app.wilma;

import com.google.gson.Gson;

import app.sync.ApiSigner;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class ApiKeyRequestCallback implements ApiSigner.TimeCallback {
    final HomeworkFetchListener fetchListener;
    /**
     * Token taken from HomeworkFetchListener.onResponse; it reaches signRequest as the nonce.
     */
    final String nonce;

    ApiKeyRequestCallback(HomeworkFetchListener fetchListener, String nonce) {
        this.fetchListener = fetchListener;
        this.nonce = nonce;
    }

    @Override
    public void onTime(Date instant) {
        ApiSigner signer = new ApiSigner();
        FormBody.Builder bb = new FormBody.Builder();
        bb.add("wilmaserver", this.fetchListener.server);
        bb.add("wilmasession", this.fetchListener.session);
        bb.add("homeworkID", this.fetchListener.homework.getId());
        // signRequest is given bb.build() before apikey is added. Any field meant to reach the signer
        // must be added above this line.
        bb.add("apikey", signer.signRequest(instant, this.fetchListener.formRole.getFormKey(), this.fetchListener.session, this.fetchListener.server, this.nonce, bb.build()));
        // bb.build() is called again here, so the posted body carries apikey after the three
        // signed fields. Each call builds a new OkHttp client from the shared builder.
        this.fetchListener.client.new ServiceFactory().create(WilmaClient2.WilmaService.class, this.fetchListener.factory.build()).post(this.fetchListener.path, bb.build()).enqueue(new ApiResponseListener(this));
    }

    @Override
    public void onError(Exception e) {
        HashMap<String, String> errors = new HashMap();
        if (e instanceof IOException) {
            errors.put("IOException", e.getMessage());
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));
        } else {
            Gson mapper = new Gson();
            mapper.toJson(e.getStackTrace());
            e.fillInStackTrace();
            e.printStackTrace();
            errors.put("Exception", e.getMessage());
        }
        // The same fixed code 700 that ApiResponseListener uses for failures that have no usable
        // HTTP status.
        this.fetchListener.callback.onError(errors, 700);
    }
}
