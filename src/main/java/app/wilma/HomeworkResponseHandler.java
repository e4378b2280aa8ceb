/*
 * Routes the reply to the homework edit post, enqueued by HomeworkUploadCallback, to the
 * HomeworkCallback reached through uploadCallback.request. An error status with a JSON body
 * becomes a map from the client's fillErrors and is sent with the real HTTP status. A JSON success
 * has its "homework" object parsed by Gson into a Homework. Transport failures, non-JSON bodies
 * and thrown exceptions are reported with the fixed code 700.
 */
package app.wilma;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.homework3.Homework;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

import json.JsonObjectWrapper;

/**
 * Turns the outcome of the homework post into one callback call. A JSON success gives onHomeworkEdited
 * with the parsed item; anything else gives onError.
 */
class HomeworkResponseHandler implements Callback {
    /**
     * Gives access to the originating SignedHomeworkUpload, whose client parses bodies and whose
     * callback receives every outcome.
     */
    final HomeworkUploadCallback uploadCallback;

    HomeworkResponseHandler(final HomeworkUploadCallback callback) {
        this.uploadCallback = callback;
    }

    @Override
    public void onFailure(final Call call, final Throwable t) {
        HashMap<String, String> errors;

        if (t instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", t.getMessage());
            // I/O failures carry their stack trace as a JSON array string, so the receiver gets it
            // as plain text in the map.
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));
        } else {
            new Gson().toJson(t.getStackTrace());
            t.fillInStackTrace();
            t.printStackTrace();

            errors = new HashMap<>();
            errors.put("Exception", t.getMessage());
        }
        this.uploadCallback.request.callback.onError(errors, 700);

    }

    @Override
    public void onResponse(final Call call, final Response response) {
        HashMap<String, String> errors;

        // try-with-resources closes the body on every path, including when a callback throws.
        try (final ResponseBody body = this.uploadCallback.request.client.readBody(response)) {
            final String bodyString = body.string();

            // a failed request with a JSON body carries the server's error details
            if (!response.isSuccessful() && this.uploadCallback.request.client.isJson(bodyString)) {
                final JsonObjectWrapper json = new JsonObjectWrapper(bodyString);
                final int httpCode = response.code();

                errors = new HashMap<>();
                this.uploadCallback.request.client.fillErrors(json, errors);
                this.uploadCallback.request.callback.onError(errors, httpCode);

            } else if (this.uploadCallback.request.client.isJson(bodyString)) {

                final GsonBuilder builder = new GsonBuilder();
                // A fresh builder for each reply registers DateDeserializer, so Date fields read
                // the minute-precision server format; a date that does not match becomes null and
                // the item is still returned.
                builder.registerTypeAdapter(Date.class, new DateDeserializer(this));
                final JsonObjectWrapper json = new JsonObjectWrapper(bodyString);

                final Homework item = builder.create().fromJson(
                        json.get("homework").toString(), Homework.class);

                this.uploadCallback.request.callback.onHomeworkEdited(item, response.code());
            } else {
                // Any non-JSON body ends up here whatever its status; for example, an HTML page
                // with status 500 is reported as 700 with the raw body in the message.
                final int httpCode = 700;

                errors = new HashMap<>();
                errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + bodyString);
                this.uploadCallback.request.callback.onError(errors, httpCode);
            }
        } catch (final JSONException ex) {
            ex.fillInStackTrace();
            ex.printStackTrace();
            errors = new HashMap<>();
            errors.put("JSONException", ex.getMessage());
            this.uploadCallback.request.callback.onError(errors, 700);
        } catch (final Exception ex) {
            // Also catches exceptions thrown by onHomeworkEdited itself, so a failing success
            // handler is followed by an onError call.
            errors = new HashMap<>();
            errors.put("Exception", ex.getMessage());
            ex.printStackTrace();
            ex.fillInStackTrace();
            this.uploadCallback.request.callback.onError(errors, 700);
        }

    }
}
