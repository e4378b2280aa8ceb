/*
 * Receives the Retrofit reply of a signed rating post and reports it through
 * signingCallback.request.callback, using signingCallback.request.client's helpers to pick the
 * body and judge it. onFailure handles transport failures. onResponse reads the body once, inside
 * try-with-resources, and sorts it into three cases: failed status with JSON, JSON, or not JSON.
 * Exceptions while reading or parsing become code 700 errors under their own key.
 */
package app.wilma;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

import json.JsonObjectWrapper;

/**
 * Turns the outcome of the signed rating post into exactly one callback call. A JSON success gives
 * onStatus; every other outcome gives onError.
 */
class SignedRatingResponseHandler implements Callback {
    /**
     * Holds only a reference: the client helpers, the final callback and the request state are all
     * reached through it on each call.
     */
    final RatingSigningCallback signingCallback;

    SignedRatingResponseHandler(final RatingSigningCallback callback) {
        this.signingCallback = callback;
    }

    @Override
    public void onFailure(final Call call, final Throwable t) {
        HashMap<String, String> errors;

        // Only I/O failures carry their stack trace, as JSON, in the error map. Other throwables
        // print it and send just the message.
        if (t instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", t.getMessage());
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));
        } else {
            new Gson().toJson(t.getStackTrace());
            t.fillInStackTrace();
            t.printStackTrace();

            errors = new HashMap<>();
            errors.put("Exception", t.getMessage());
        }
        // Transport failures always report 700, never an HTTP status.
        this.signingCallback.request.callback.onError(errors, 700);
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        HashMap<String, String> errors;

        // The body is closed on every path, including the catch branches below.
        try (final ResponseBody body = this.signingCallback.request.client.readBody(response)) {
            // body.string() reads the whole body and can be called only once, so the text is kept
            // for both isJson checks and for the error message.
            final String bodyString = body.string();

            // a failed request with a JSON body carries the server's error details
            if (!response.isSuccessful() && this.signingCallback.request.client.isJson(bodyString)) {
                final JsonObjectWrapper json = new JsonObjectWrapper(bodyString);
                final int httpCode = response.code();

                errors = new HashMap<>();
                // fillErrors copies the server's fields into the map, so the listener gets them
                // together with the real HTTP status, for example 401.
                this.signingCallback.request.client.fillErrors(json, errors);
                this.signingCallback.request.callback.onError(errors, httpCode);

            } else if (this.signingCallback.request.client.isJson(bodyString)) {
                // The status is successful here, since the first branch took every failed reply
                // with a JSON body; onSuccess gets that status, for example 200.
                final int httpCode = response.code();
                this.signingCallback.request.callback.onSuccess(httpCode);
            } else {
                // A non-JSON body is an error even on a successful status. The raw body text goes
                // into the message.
                final int httpCode = 700;

                errors = new HashMap<>();
                errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + bodyString);
                this.signingCallback.request.callback.onError(errors, httpCode);
            }
        } catch (JSONException ex) {
            ex.fillInStackTrace();
            ex.printStackTrace();

            errors = new HashMap<>();
            errors.put("JSONException", ex.getMessage());
            this.signingCallback.request.callback.onError(errors, 700);
        } catch (final Exception ex) {
            errors = new HashMap<>();
            errors.put("Exception", ex.getMessage());
            ex.printStackTrace();
            ex.fillInStackTrace();
            this.signingCallback.request.callback.onError(errors, 700);
        }
    }
}
