/*
 * Handles the reply to the request made through SessionRequestCallback. A successful JSON reply
 * has its review object parsed into a MealRating and passed to onRatingAdded with the status code.
 * Other replies, transport failures and exceptions become an error map sent to onError.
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
 * Turns a review reply into a MealRating or an error map for sessionRequest.request.callback.
 */
class ReviewResponseHandler implements Callback {

    /**
     * Both the client helpers and the callback are reached through sessionRequest.request.
     */
    final SessionRequestCallback sessionRequest;


    ReviewResponseHandler(SessionRequestCallback sessionRequest) {
        this.sessionRequest = sessionRequest;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        HashMap<String, String> errors;
        if (t instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", t.getMessage());
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));
        } else {
            // serialized, result not used
            new Gson().toJson(t.getStackTrace());
            t.fillInStackTrace();
            t.printStackTrace();
            errors = new HashMap<>();
            errors.put("Exception", t.getMessage());
        }
        // Transport failures get the fixed code 700 because no response status exists.
        sessionRequest.request.callback.onError(errors, 700);

    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            try (ResponseBody responseBody = this.sessionRequest.request.client.readBody(response)) {
                String body = responseBody.string();
                HashMap<String, String> errors;
                // A successful JSON body is parsed. A body isJson rejects always takes the
                // parse-error branch with code 700, whatever the status. Only a JSON body with a
                // failure status goes to fillErrors with the real code.
                if (response.isSuccessful() || !this.sessionRequest.request.client.isJson(body)) {
                    if (sessionRequest.request.client.isJson(body)) {
                        JsonObjectWrapper jsonObject = new JsonObjectWrapper(body);
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // The date pattern must match the date strings inside the review object. A
                        // mismatch makes fromJson throw, and the outer catch reports it with code
                        // 700.
                        Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                        // Only the review object is mapped; other top-level fields of the body are
                        // ignored.
                        MealRating mealRating = gson.fromJson(jsonObject.get("review").toString(), MealRating.class);
                        this.sessionRequest.request.callback.onRatingAdded(mealRating, response.code());
                    } else {
                        errors = new HashMap<>();
                        errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + body);
                        this.sessionRequest.request.callback.onError(errors, 700);
                    }
                } else {
                    JsonObjectWrapper jsonObject = new JsonObjectWrapper(body);
                    errors = new HashMap<>();
                    int responseCode = response.code();
                    sessionRequest.request.client.fillErrors(jsonObject, errors);
                    this.sessionRequest.request.callback.onError(errors, responseCode);
                }
            }
        } catch (JSONException e) {
            e.fillInStackTrace();
            e.printStackTrace();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("JSONException", e.getMessage());
            this.sessionRequest.request.callback.onError(errors, 700);
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            this.sessionRequest.request.callback.onError(errors, 700);
        }
    }
}
