/*
 * Holds the data for a media rating request through the nonce and time steps. When the nonce
 * arrives, this object and the nonce are passed to MediaRatingSignedCallback, which runs once
 * NtpTimeTask has fetched the time. Nonce errors go straight to the ApiCallback with their
 * response code.
 */
package app.wilma;

import app.model2.FormRole;

import app.menu4.MealPlan;
import app.menu4.MediaLink;
import app.menu4.NamedItem;

import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class RatingCallback implements WilmaClient2.RequestCallback {
    final WilmaClient2 client;
    final WilmaClient2.ApiCallback callback;
    final String wilmaServer;
    final String wilmaSession;
    /**
     * Stored unchanged next to the media link, content, meal plan and named item; this class does
     * not check its range.
     */
    final int rating;
    final MediaLink mediaLink;
    final String content;
    final MealPlan mealPlan;
    final NamedItem namedItem;
    final FormRole formRole;
    final OkHttpClient.Builder source;
    final String path;

    RatingCallback(WilmaClient2 client, WilmaClient2.ApiCallback callback, String wilmaServer, String wilmaSession, int rating, MediaLink mediaLink, String content, MealPlan mealPlan, NamedItem namedItem, FormRole formRole, OkHttpClient.Builder source, String path) {
        this.client = client;
        this.callback = callback;
        this.wilmaServer = wilmaServer;
        this.wilmaSession = wilmaSession;
        this.rating = rating;
        this.mediaLink = mediaLink;
        this.content = content;
        this.mealPlan = mealPlan;
        this.namedItem = namedItem;
        this.formRole = formRole;
        this.source = source;
        this.path = path;
    }

    @Override
    public void onError(HashMap<String, String> errors, int responseCode) {
        callback.onError(errors, responseCode);
    }

    @Override
    public void onResponse(String nonce, int timestamp) {
        // The timestamp from the nonce step is not used, because the time comes from NtpTimeTask.
        NtpTimeTask ntpTimeTask = new NtpTimeTask(new MediaRatingSignedCallback(this, nonce));
        ntpTimeTask.execute();
    }
}
