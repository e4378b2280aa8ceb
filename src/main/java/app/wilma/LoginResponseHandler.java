/*
 * Handles the reply to a login call. A successful reply starts a chain: the client fetches the
 * message list with the same credentials, LoginListCallback picks the first message, and
 * ProfileCallback delivers its content to the listener. A failed reply becomes an error map. JSON
 * bodies contribute their LoginResult and error fields, other bodies a message with the status
 * code. Transport and parsing failures use code 700.
 */
package app.wilma;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import json.JsonObjectWrapper;

import org.json.JSONException;

class LoginResponseHandler implements Callback<ResponseBody> {
    final WilmaClient2 client;
    final WilmaClient2.DataListener listener;
    final String server;
    final int userIndex;
    final String username;
    final String password;

    LoginResponseHandler(WilmaClient2 client, WilmaClient2.DataListener listener, String server, int userIndex, String username, String password) {
        this.client = client;
        this.listener = listener;
        this.server = server;
        this.userIndex = userIndex;
        this.username = username;
        this.password = password;
    }
    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        HashMap<String, String> errors;
        // An IOException adds the serialized stack trace. Any other throwable sends only its
        // message.
        if (t instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", t.getMessage());
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));
        } else {
            // serialized, result not used
            new Gson().toJson(t.getStackTrace());
            t.fillInStackTrace();
            errors = new HashMap<>();
            errors.put("Exception", t.getMessage());
        }
        listener.onError(errors, 700);
    }
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
            // try-with-resources closes the body on every path. The body is read as a string
            // before the status is checked so that error replies can be parsed.
            try (ResponseBody responseBody = client.readBody(response)) {
                String body = responseBody.string();

                if (response.isSuccessful()) {
                    // serialized, result not used
                    new Gson().toJson(call.request().url().url());
                    // On success the body text is not used. Only the credentials stored here drive
                    // the next request.
                    client.fetchMessageList(new LoginListCallback(this, response), username, password);
                } else if (client.isJson(body)) {
                    JsonObjectWrapper jsonObject = new JsonObjectWrapper(body);
                    HashMap<String, String> errors = new HashMap<>();
                    int responseCode = response.code();
                    // Both fields are optional. A JSON error body with neither still reaches
                    // onError, with an empty map and the real response code.
                    if (jsonObject.has("LoginResult")) {
                        errors.put("LoginResult", jsonObject.getString("LoginResult"));
                    }
                    if (jsonObject.has("error")) {
                        errors.put("error_json", jsonObject.get("error").toString());
                    }
                    listener.onError(errors, responseCode);
                } else {
                    int responseCode = response.code();
                    HashMap<String, String> errors = new HashMap<>();
                    // For example, a 503 whose body isJson rejects gives error_wilma = "Got
                    // response 503".
                    errors.put("error_wilma", "Got response " + responseCode);
                    listener.onError(errors, responseCode);
                }
            }
        } catch (JSONException e) {
            e.fillInStackTrace();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("JSONException", e.getMessage());
            listener.onError(errors, 700);
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            listener.onError(errors, 700);
            e.fillInStackTrace();
        }
    }
}
