/*
 * Holds one meal rating request until the client supplies a base URL, then passes itself and that
 * URL to a RatingDeleteCallback run through NtpTimeTask. SignedRatingRequest follows the same
 * pattern with RatingSigningCallback. Errors reported before that are forwarded unchanged to the
 * ApiCallback.
 */
package app.wilma;

import app.model2.FormRole;
import app.model2.MealRating;
import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class UnsignedRequest implements WilmaClient2.RequestCallback {
    final WilmaClient2 client;
    final WilmaClient2.ApiCallback callback;
    final String server;
    final String session;
    final MealRating rating;
    final FormRole role;
    final OkHttpClient.Builder builder;
    final String endpoint;

    UnsignedRequest(final WilmaClient2 client, final WilmaClient2.ApiCallback callback,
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
        // Errors keep the code given by the client rather than a fixed one.
        this.callback.onError(errors, code);
    }

    @Override
    public void onResponse(final String baseUrl, final int index) {
        final RatingDeleteCallback delete = new RatingDeleteCallback(this, baseUrl);
        new NtpTimeTask(delete).execute();
    }

}
