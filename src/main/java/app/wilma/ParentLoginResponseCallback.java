/*
 * Turns the reply to the parent login post into one listener call. onFailure handles transport
 * failures, and onResponse reads the body once through the client, then branches on success status
 * and isJson. A JSON error body is sent with the server's status code, and every locally caught
 * failure with code 700. On success the listener gets back the same ChildAccount the handler was
 * given, not data from the body.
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

import org.json.JSONObject;

class ParentLoginResponseCallback implements Callback {

    final ParentLoginSignedCallback signedCallback;

    ParentLoginResponseCallback(ParentLoginSignedCallback signedCallback) {
        this.signedCallback = signedCallback;
    }

    @Override
    public void onFailure(Call call, Throwable e) {
        String key;
        String value;
        // An IOException also sends its stack trace as JSON under stacktrace; other throwables
        // send only their message.
        if (e instanceof IOException) {
            key = "IOException";
            value = e.getMessage();
            HashMap<String, String> errors = new HashMap<>();
            errors.put(key, value);
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));
            signedCallback.handler.listener.onError(errors, 700);
        } else {
            new Gson().toJson(e.getStackTrace());
            e.fillInStackTrace();
            e.printStackTrace();
            key = "Exception";
            value = e.getMessage();
            HashMap<String, String> errors = new HashMap<>();
            errors.put(key, value);
            signedCallback.handler.listener.onError(errors, 700);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // try-with-resources closes the body whether a branch returns normally or throws.
        try (ResponseBody responseBody = signedCallback.handler.client.readBody(response)) {
            String json = responseBody.string();

            // A body that is not valid JSON always ends in the last branch with code 700, even
            // when response.isSuccessful() is true.
            if (!response.isSuccessful() && signedCallback.handler.client.isJson(json)) {
                // Error response with a JSON body
                JSONObject wrapper = new JSONObject(json);
                int serverErrorCode = response.code();
                HashMap<String, String> serverErrors = new HashMap<>();
                // The empty map and the parsed body go to fillErrors, and the map is then sent as
                // is, so a 401 whose body isJson accepts reaches onError with code 401.
                signedCallback.handler.client.fillErrors(wrapper, serverErrors);

                signedCallback.handler.listener.onError(serverErrors, serverErrorCode);
            } else if (signedCallback.handler.client.isJson(json)) {
                // Nothing from the parsed body reaches the listener; if JSONObject rejects text
                // that isJson accepted, the JSONException branch reports it with code 700.
                JSONObject wrapper = new JSONObject(json);
                wrapper.toString();
                signedCallback.handler.listener.onChildAccount(signedCallback.handler.child, response.code());
            } else {
                HashMap<String, String> errors = new HashMap<>();
                errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + json);
                signedCallback.handler.listener.onError(errors, 700);
            }
        } catch (JSONException e) {
            e.fillInStackTrace();
            e.printStackTrace();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("JSONException", e.getMessage());
            signedCallback.handler.listener.onError(errors, 700);
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            signedCallback.handler.listener.onError(errors, 700);
        }
    }
}
