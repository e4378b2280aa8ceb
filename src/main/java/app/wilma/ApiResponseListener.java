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
 * Turns the outcome of the signed homework POST into a call on fetchListener.callback: onHomeworkDeleted on
 * one path, onError on every other.
 */
class ApiResponseListener implements Callback {
    final ApiKeyRequestCallback keyCallback;

    ApiResponseListener(ApiKeyRequestCallback keyCallback) {
        this.keyCallback = keyCallback;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The body is closed on every way out of this block, including the early returns.
        try (ResponseBody body = this.keyCallback.fetchListener.client.readBody(response)) {
            String json = body.string();
            // A body that is not valid JSON always ends in error 700, whatever response.isSuccessful()
            // returns. Valid JSON gets past this block only when response.isSuccessful() is false.
            if (response.isSuccessful() || !this.keyCallback.fetchListener.client.isJson(json)) {
                // Reached with valid JSON only when response.isSuccessful() is true.
                if (this.keyCallback.fetchListener.client.isJson(json)) {
                    this.keyCallback.fetchListener.callback.onHomeworkDeleted(response.code());
                    return;
                }
                HashMap<String, String> errors = new HashMap();
                errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + json);
                this.keyCallback.fetchListener.callback.onError(errors, 700);
                return;
            }
            JsonObjectWrapper jp = new JsonObjectWrapper(json);
            HashMap<String, String> errorData = new HashMap();
            int response_code = response.code();
            // fillErrors fills errorData from the body. The code passed on is response.code(),
            // not 700.
            this.keyCallback.fetchListener.client.fillErrors(jp, errorData);
            this.keyCallback.fetchListener.callback.onError(errorData, response_code);
        } catch (JSONException e) {
            e.fillInStackTrace();
            e.printStackTrace();
            HashMap<String, String> errorData = new HashMap();
            errorData.put("JSONException", e.getMessage());
            this.keyCallback.fetchListener.callback.onError(errorData, 700);
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap();
            errors.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            this.keyCallback.fetchListener.callback.onError(errors, 700);
        }
    }

    @Override
    public void onFailure(Call call, Throwable throwable) {
        HashMap<String, String> errors = new HashMap();
        if (throwable instanceof IOException) {
            errors.put("IOException", throwable.getMessage());
            errors.put("stacktrace", new Gson().toJson(throwable.getStackTrace()));
        } else {
            Gson mapper = new Gson();
            mapper.toJson(throwable.getStackTrace());
            throwable.fillInStackTrace();
            throwable.printStackTrace();
            errors.put("Exception", throwable.getMessage());
        }
        this.keyCallback.fetchListener.callback.onError(errors, 700);
    }
}
