/*
 * Holds everything one meal rating post needs and waits for a session token. Once onResponse
 * supplies the token, it starts a server-time task whose MealRatingSignedCallback reads these
 * fields to build, sign and enqueue the form. Errors reported before that point are passed
 * straight on to the ApiCallback.
 */
package app.wilma;

import okhttp3.OkHttpClient;

import app.sync.NtpTimeTask;

import java.util.HashMap;

import app.menu3.Meal;
import app.menu3.Menu2;

import app.model2.FormRole;

class MealRatingRequest implements WilmaClient2.RequestCallback {
	final WilmaClient2 client;
	final WilmaClient2.ApiCallback callback;
	final String wilmaServer;
	final String wilmaSession;
	final int rating;
	final Menu2 menu;
	final String content;
	final Meal meal;
	final String aromiUrl;
	final FormRole role;
	final OkHttpClient.Builder settings;
	final String path;

	/**
	 * Parameter order puts aromiUrl before meal, unlike the field order, so callers must pass
	 * content, then aromiUrl, then meal.
	 */
	MealRatingRequest(WilmaClient2 client, WilmaClient2.ApiCallback callback, String wilmaServer, String wilmaSession,
	                  int rating, Menu2 menu, String content, String aromiUrl, Meal meal, FormRole role, OkHttpClient.Builder settings, String path) {
		this.client = client;
		this.callback = callback;
		this.wilmaServer = wilmaServer;
		this.wilmaSession = wilmaSession;
		this.rating = rating;
		this.menu = menu;
		this.content = content;
		this.aromiUrl = aromiUrl;
		this.meal = meal;
		this.role = role;
		this.settings = settings;
		this.path = path;
	}

	@Override
	public void onError(HashMap<String, String> errors, int statusCode) {
		callback.onError(errors, statusCode);
	}

	@Override
	public void onResponse(String token, int statusCode) {
		// The token is handed to the signed callback, which uses it when signing the form, so the
		// time fetch only starts after the session step succeeds.
		NtpTimeTask ntpTask = new NtpTimeTask(new MealRatingSignedCallback(this, token));
		ntpTask.execute();
	}
}
