/*
 * Handles the reply to a login call. A successful status starts the client's list check with a
 * ListCheckCallback wrapping this handler, so the stored username and password can be reused for a
 * retry against the first listed entry. A failed status becomes an error map for dataListener,
 * built from the JSON "LoginResult" and "error" keys when the body is JSON, or from the status
 * alone otherwise. Transport failures and thrown exceptions reach dataListener with code 700.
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

class LoginResponseHandler3 implements Callback<ResponseBody> {
    final WilmaClient2 client;
    final WilmaClient2.DataListener dataListener;
    final String server;
    final int index;

    /**
     * Read by onResponse for listCheck and by ListCheckCallback for retryWith.
     */
    final String username;
    final String password;

    LoginResponseHandler3(final WilmaClient2 client, final WilmaClient2.DataListener dataListener,
                          final String server, final int index, final String username, final String password) {
        this.client = client;
        this.dataListener = dataListener;
        this.server = server;
        this.index = index;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onFailure(final Call call, final Throwable t) {
        HashMap<String, String> errors;

        if (t instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", t.getMessage());
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));
        } else {
            new Gson().toJson(t.getStackTrace());
            t.fillInStackTrace();

            errors = new HashMap<>();
            errors.put("Exception", t.getMessage());
        }
        this.dataListener.onError(errors, 700);
    }

    @Override
    public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
        HashMap<String, String> errors;

        // try-with-resources closes the body on every path; an exception thrown by a listener call
        // inside is caught below and reported again with code 700.
        try (final ResponseBody body = client.readBody(response)) {
            final String bodyString = body.string();

            if (response.isSuccessful()) {
                client.listCheck(new ListCheckCallback(this, response),
                        username, password);
            } else if (client.isJson(bodyString)) {
                // read the error out of the response
                final JsonObjectWrapper json = new JsonObjectWrapper(bodyString);
                errors = new HashMap<>();

                final int code = response.code();

                // Both keys are optional, so a JSON error body with neither still reports an empty
                // map with the HTTP status.
                if (json.has("LoginResult")) {
                    errors.put("LoginResult", json.getString("LoginResult"));
                }
                if (json.has("error")) {
                    // The value is stored as its JSON text, so a nested object stays a serialized
                    // string.
                    errors.put("error_json", json.get("error").toString());
                }
                dataListener.onError(errors, code);

            } else {
                // For example, a 503 with an HTML body gives {"error_wilma": "Got response 503"},
                // reported with code 503.
                final int code = response.code();

                errors = new HashMap<>();
                errors.put("error_wilma", "Got response " + code);
                dataListener.onError(errors, code);
            }
        } catch (final JSONException ex) {
            ex.fillInStackTrace();

            errors = new HashMap<>();
            errors.put("JSONException", ex.getMessage());
            this.dataListener.onError(errors, 700);
        } catch (final Exception ex) {
            errors = new HashMap<>();
            errors.put("Exception", ex.getMessage());
            this.dataListener.onError(errors, 700);
            ex.fillInStackTrace();
        }
    }
}
