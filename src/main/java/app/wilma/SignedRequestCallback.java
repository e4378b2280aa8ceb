/*
 * Signs and posts a read-mark request once NtpTimeTask supplies the time. onTime sends wilmaserver
 * and wilmasession plus an apikey that ApiSigner computes over those two fields, the time,
 * session, server and signPath. It hands the reply to SignedResponseHandler. A failure to get the
 * time is turned into an error map and sent to the ReadMarkCallbacks with code 700.
 */
package app.wilma;

import com.google.gson.Gson;

import app.sync.ApiSigner;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class SignedRequestCallback implements ApiSigner.TimeCallback {
    final SignedRequest request;
    final String signPath;

    SignedRequestCallback(final SignedRequest request, final String signPath) {
        this.request = request;
        this.signPath = signPath;
    }

    @Override
    public void onError(final Exception exception) {
        HashMap<String, String> errors;
        if (exception instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", exception.getMessage());
            // For I/O failures the stack trace travels as a JSON array string in the map; other
            // exceptions report only their message.
            errors.put("stacktrace", new Gson().toJson(exception.getStackTrace()));
        } else {
            new Gson().toJson(exception.getStackTrace());
            exception.fillInStackTrace();
            exception.printStackTrace();

            errors = new HashMap<>();
            errors.put("Exception", exception.getMessage());
        }
        this.request.callback.onError(errors, 700);
    }

    @Override
    public void onTime(final Date date) {
        final ApiSigner signer = new ApiSigner();

        final FormBody.Builder paramsBuilder = new FormBody.Builder();

        paramsBuilder.add("wilmaserver", this.request.server);
        paramsBuilder.add("wilmasession", this.request.session);

        // actual signing logic
        final String formKey = this.request.role.getFormKey();
        // The form is signed before apikey is added, so the signature covers only the two session
        // fields.
        final String apiKey = signer.signRequest(date, formKey, this.request.session, this.request.server, this.signPath, paramsBuilder.build());
        paramsBuilder.add("apikey", apiKey);
        // end signing logic

        this.request.client.new ServiceFactory()
                .create(WilmaClient2.WilmaService.class, this.request.builder.build())
                .post(this.request.endpoint, paramsBuilder.build())
                .enqueue(new SignedResponseHandler(this));
    }
}
