/*
 * Interprets the reply to the retried request. A JSON body on a successful reply is mapped to a
 * LoadingState and passed to the listener. Everything else becomes an error map for the same
 * listener: JSON error bodies go through fillErrors, and unreadable replies, transport failures
 * and exceptions use code 700.
 */
package app.wilma;

import loading.LoadingState;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import json.JsonObjectWrapper;

import org.json.JSONException;

class RetryResponseHandler implements Callback {
    final RetryRequest retryRequest;
    RetryResponseHandler(RetryRequest retryRequest) {
        this.retryRequest = retryRequest;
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
        retryRequest.retryCallback.fallback.listener.onError(errors, 700);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            try (ResponseBody responseBody = this.retryRequest.retryCallback.fallback.client.readBody(response)) {
                String body = responseBody.string();
                // A successful reply with a JSON body yields a LoadingState. Any body isJson
                // rejects lands in the parse-error branch with code 700, even with a failure
                // status such as 500. Only a failure status with a JSON body reaches fillErrors
                // with the real code.
                if (response.isSuccessful() || !this.retryRequest.retryCallback.fallback.client.isJson(body)) {
                    if (retryRequest.retryCallback.fallback.client.isJson(body)) {
                        Gson gson = new Gson();
                        LoadingState loadingState = gson.fromJson(body, LoadingState.class);
                        this.retryRequest.retryCallback.fallback.listener.onLoadingStateChanged(loadingState);
                    } else {
                        HashMap<String, String> errors = new HashMap<>();
                        // The whole body text is copied into the error value.
                        errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + body);
                        this.retryRequest.retryCallback.fallback.listener.onError(errors, 700);
                    }
                } else {
                    JsonObjectWrapper jsonObject = new JsonObjectWrapper(body);
                    HashMap<String, String> errors = new HashMap<>();
                    int responseCode = response.code();
                    // fillErrors decides which keys go into the map. A body it adds nothing for is
                    // still reported, with the response code.
                    retryRequest.retryCallback.fallback.client.fillErrors(jsonObject, errors);
                    this.retryRequest.retryCallback.fallback.listener.onError(errors, responseCode);
                }
            }
        } catch (JSONException e) {
            e.fillInStackTrace();
            e.printStackTrace();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("JSONException", e.getMessage());
            this.retryRequest.retryCallback.fallback.listener.onError(errors, 700);
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            this.retryRequest.retryCallback.fallback.listener.onError(errors, 700);
        }
    }
}
