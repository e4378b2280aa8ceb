/*
 * Signs and posts a meal rating request once NtpTimeTask supplies the time. onTime sends
 * wilmaserver, wilmasession and ratingID with an apikey that ApiSigner computes over those three
 * fields, the time, session, server and signPath. It hands the reply to
 * SignedRatingResponseHandler. A failure to get the time reaches the request's ApiCallback with
 * code 700.
 */
package app.wilma;

import app.sync.ApiSigner;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import com.google.gson.Gson;

class RatingSigningCallback implements ApiSigner.TimeCallback {
    final SignedRatingRequest request;
    /**
     * The base URL from SignedRatingRequest.onResponse; it is used in the signature, while the
     * post goes to request.endpoint.
     */
    final String signPath;

    RatingSigningCallback(final SignedRatingRequest request, final String signPath) {
        this.request = request;
        this.signPath = signPath;
    }

    @Override
    public void onError(final Exception exception) {
        HashMap<String, String> errors;
        if (exception instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", exception.getMessage());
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
        paramsBuilder.add("ratingID", this.request.rating.getRatingId());

        // actual signing logic
        final String formKey = this.request.role.getFormKey();
        // The form is built for signing before apikey is added, so the signature covers exactly
        // the three fields; anything added after this line would be sent unsigned.
        final String apiKey = signer.signRequest(date, formKey, this.request.session, this.request.server, this.signPath, paramsBuilder.build());
        paramsBuilder.add("apikey", apiKey);
        // end signing logic

        this.request.client.new ServiceFactory()
                .create(WilmaClient2.WilmaService.class, this.request.builder.build())
                .post(this.request.endpoint, paramsBuilder.build())
                .enqueue(new SignedRatingResponseHandler(this));
    }
}
