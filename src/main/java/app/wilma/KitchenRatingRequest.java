package app.wilma;

import okhttp3.OkHttpClient;

import app.sync.NtpTimeTask;

import java.util.HashMap;

import food.model.MenuDay;
import food.model.MenuInfo;

import app.model2.FormRole;

// KitchenRatingRequest class
class KitchenRatingRequest implements WilmaClient2.RequestCallback {
    /**
     * Holds every input of one kitchen rating. The signed callback and the response handler read
     * these fields through their references to this object.
     */
    final WilmaClient2 client; // reference to WilmaClient2
    final WilmaClient2.ApiCallback callback; // reference to internal callback
    final String wilmaServer; // wilma server
    final String wilmaSession; // wilma session
    final int rating; // rating
    final MenuInfo menu; // menu info
    final String content; // content
    final MenuDay menuDay; // menu day
    final FormRole role; // role
    final OkHttpClient.Builder settings; // settings
    final String path; // path of request

    // constructor
    KitchenRatingRequest(WilmaClient2 client, WilmaClient2.ApiCallback callback, String wilmaServer, String wilmaSession, int rating, MenuInfo menu, String content, MenuDay menuDay, FormRole role, OkHttpClient.Builder settings, String path) {
        this.client = client;
        this.callback = callback;
        this.wilmaServer = wilmaServer;
        this.wilmaSession = wilmaSession;
        this.rating = rating;
        this.menu = menu;
        this.content = content;
        this.menuDay = menuDay;
        this.role = role;
        this.settings = settings;
        this.path = path;
    }

    // deliver the result from request
    @Override
    public void onError(HashMap<String, String> errors, int statusCode) {
        // Errors and status are forwarded unchanged to the caller's callback.
        callback.onError(errors, statusCode);
    }

    // on session is ready
    @Override
    public void onResponse(String token, int statusCode) { // sessions are ready, server time can be fetched
        // The status code is unused. The token goes to the signed callback, which waits for the
        // time lookup before building the form.
        NtpTimeTask ntpTask = new NtpTimeTask(new KitchenRatingSignedCallback(this, token));
        ntpTask.execute();
    }
}
