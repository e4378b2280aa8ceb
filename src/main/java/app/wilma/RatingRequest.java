package app.wilma;

import okhttp3.OkHttpClient;

import app.sync.NtpTimeTask;

import java.util.HashMap;

import app.menu.model.MenuItem2;
import app.menu.model.Menu2;

import app.model2.FormRole;

/**
 * Holds every input of one rating submission. The signed callback and the response handler read
 * these fields through their references to this object.
 */
class RatingRequest implements WilmaClient2.RequestCallback {
    final WilmaClient2 client; // reference to the client2
    final WilmaClient2.ApiCallback callback; // reference to callback
    final String wilmaServer; // Wilma Server
    final String wilmaSession; // Wilma Session
    final int rating; // rating
    final Menu2 menu; // menu rated
    final String content; // textual content
    final MenuItem2 menuItem; // menu item rated
    final FormRole role; // specific Form role
    final OkHttpClient.Builder settings; // Settings object
    final String path; // URL path

    // constructor
    RatingRequest(WilmaClient2 client, WilmaClient2.ApiCallback callback, String wilmaServer, String wilmaSession, int rating, Menu2 menu, String content, MenuItem2 menuItem, FormRole role, OkHttpClient.Builder settings, String path) {
        this.client = client;
        this.callback = callback;
        this.wilmaServer = wilmaServer;
        this.wilmaSession = wilmaSession;
        this.rating = rating;
        this.menu = menu;
        this.content = content;
        this.menuItem = menuItem;
        this.role = role;
        this.settings = settings;
        this.path = path;
    }

    // base request logic, passes the result on to the callback
    @Override
    public void onError(HashMap<String, String> errors, int statusCode) {
        // Errors and status pass through unchanged.
        callback.onError(errors, statusCode);
    }

    // when session is ready to use
    @Override
    public void onResponse(String token, int statusCode) { // sessions are ready, server time can be fetched
        // The status code is not used here. Each ready session starts its own time lookup, and
        // signing waits for that result in RatingSignedCallback.
        NtpTimeTask ntpTask = new NtpTimeTask(new RatingSignedCallback(this, token));
        ntpTask.execute();
    }
}
