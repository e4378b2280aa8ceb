/*
 * Holds one meal rating request until the client supplies a base URL. onResponse then builds a
 * RatingSigningCallback with that URL as its sign path and runs it through NtpTimeTask, which
 * signs and posts the rating ID. Errors before that are forwarded unchanged to the ApiCallback.
 */
package app.wilma;

import app.model2.FormRole;
import app.model2.MealRating;
import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class SignedRatingRequest implements WilmaClient2.RequestCallback {
    final WilmaClient2 client;
    final WilmaClient2.ApiCallback callback;
    final String server;
    final String session;
    /**
     * Only its rating ID is sent, as the ratingID form field.
     */
    final MealRating rating;
    final FormRole role;
    final OkHttpClient.Builder builder;
    final String endpoint;


    SignedRatingRequest(final WilmaClient2 client, final WilmaClient2.ApiCallback callback,
                        final String server, final String session, final MealRating rating,
                        final FormRole role, final OkHttpClient.Builder builder, final String endpoint) {
        this.client = client;
        this.callback = callback;
        this.server = server;
        this.session = session;
        this.rating = rating;
        this.role = role;
        this.builder = builder;
        this.endpoint = endpoint;
    }

    @Override
    public void onError(final HashMap<String, String> errors, final int code) {
        this.callback.onError(errors, code);
    }

    @Override
    public void onResponse(final String baseUrl, final int index) {
        final RatingSigningCallback delete = new RatingSigningCallback(this, baseUrl);
        new NtpTimeTask(delete).execute();
    }

}
