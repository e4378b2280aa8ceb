/*
 * Handles the asynchronous reply to the POST that MediaRatingSignedCallback sends. onFailure
 * covers transport errors. onResponse reads the body once and sorts it into three outcomes: a
 * parsed MealRating with the real status, the server's own errors with the real status, or a
 * client-side error with code 700. Every result goes to the caller's callback, reached through
 * ratingRequest.ratingCallback, which also supplies the client's body reading, JSON check and
 * error filling.
 */
package app.wilma;

import app.model2.MealRating;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import json.JsonObjectWrapper;

import org.json.JSONException;

/**
 * Turns the reply to a rating POST into a MealRating or an error map for the caller's callback.
 */
class MediaRatingResponseHandler implements Callback {

    /**
     * This is the request the reply belongs to. Its ratingCallback holds the client and the
     * caller's callback.
     */
    final MediaRatingSignedCallback ratingRequest;

    MediaRatingResponseHandler(MediaRatingSignedCallback ratingRequest) {
        this.ratingRequest = ratingRequest;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        HashMap<String, String> errors;
        if (t instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", t.getMessage());
            // Only IOExceptions send the serialized stack trace. Other throwables send just their
            // message, which may be null.
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));
        } else {
            // serialized, result not used
            new Gson().toJson(t.getStackTrace());
            t.fillInStackTrace();
            t.printStackTrace();
            errors = new HashMap<>();
            errors.put("Exception", t.getMessage());
        }
        // 700 lies outside the HTTP status range, so callers can tell client-side failures from
        // server replies.
        ratingRequest.ratingCallback.callback.onError(errors, 700);
    }

    @Override
    public void onResponse(Call call, Response response) {

        try {
            // try-with-resources closes the body on every path, including when parsing throws.
            try (ResponseBody responseBody = this.ratingRequest.ratingCallback.client.readBody(response)) {
                // string() consumes the body, so the text is kept once and reused by every branch
                // below.
                String body = responseBody.string();
                HashMap<String, String> errors;
                // Entered on success or on any non-JSON body. A non-JSON body becomes a parse
                // error with 700 even if the status failed. Only a failed JSON body reports its
                // own status.
                if (response.isSuccessful() || !this.ratingRequest.ratingCallback.client.isJson(body)) {
                    if (ratingRequest.ratingCallback.client.isJson(body)) {
                        // A body that passes isJson but still fails to parse throws JSONException,
                        // which is caught below and reported with 700.
                        JsonObjectWrapper jsonObject = new JsonObjectWrapper(body);
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // Dates in the review must match "yyyy-MM-dd HH:mm:ss". Anything else
                        // makes Gson throw, and the generic catch reports it with 700.
                        Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                        // The rating is read from the nested "review" object, not the top level.
                        MealRating mealRating = gson.fromJson(jsonObject.get("review").toString(), MealRating.class);
                        // This is reached only with a successful status, since a failed status
                        // inside the outer branch means a non-JSON body.
                        this.ratingRequest.ratingCallback.callback.onRatingAdded(mealRating, response.code());
                    } else {
                        errors = new HashMap<>();
                        // The raw body is put into the message, so a non-JSON error page arrives
                        // here in full.
                        errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + body);
                        this.ratingRequest.ratingCallback.callback.onError(errors, 700);
                    }
                } else {
                    JsonObjectWrapper jsonObject = new JsonObjectWrapper(body);
                    errors = new HashMap<>();
                    int responseCode = response.code();
                    // fillErrors fills the map from the parsed body, and the map is reported with
                    // the real status.
                    ratingRequest.ratingCallback.client.fillErrors(jsonObject, errors);
                    this.ratingRequest.ratingCallback.callback.onError(errors, responseCode);
                }
            }
        } catch (JSONException e) {
            e.fillInStackTrace();
            e.printStackTrace();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("JSONException", e.getMessage());
            this.ratingRequest.ratingCallback.callback.onError(errors, 700);
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            this.ratingRequest.ratingCallback.callback.onError(errors, 700);
        }
    }
}
