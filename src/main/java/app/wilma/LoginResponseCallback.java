/*
 * Handles the reply to a login request. On success it does not notify the listener itself but
 * calls retryWithSession with the stored server URL and session, chaining a ClassListCallback
 * built from this callback and the response. An unsuccessful JSON reply becomes onError with the
 * HTTP status, carrying only the LoginResult value and the error object when present; an
 * unsuccessful non-JSON reply reports just its status. Exceptions and transport failures use the
 * fixed code 700.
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

class LoginResponseCallback implements Callback<ResponseBody> {

    final String wilmaSession;
    private final String iid;
    final String serverUrl;
    final WilmaClient2.DataListener listener;
    final WilmaClient2 wilmaClient;
    /**
     * Set once by the constructor; the code in this file never reads it, and the codes reported
     * below come from the response.
     */
    final int statusCode;

    LoginResponseCallback(WilmaClient2 wilmaClient, WilmaClient2.DataListener listener, String serverUrl, int statusCode, String wilmaSession, String iid) {
        this.wilmaClient = wilmaClient;
        this.listener = listener;
        this.serverUrl = serverUrl;
        this.statusCode = statusCode;
        this.wilmaSession = wilmaSession;
        this.iid = iid;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The body is read once into a string; on the success path that string is not used here
        // and the response itself goes on to ClassListCallback.
        try (ResponseBody body = wilmaClient.readBody(response)) {
            String result = body.string();
            if (response.isSuccessful()) {
                new Gson().toJson(call.request().url().url());
                wilmaClient.retryWithSession(new ClassListCallback(this, response), serverUrl, wilmaSession);
            } else if (wilmaClient.isJson(result)) {
                JsonObjectWrapper json = new JsonObjectWrapper(result);
                HashMap<String, String> ret = new HashMap<>();
                int code = response.code();
                // Only these two keys are copied, so an error reply with neither still reaches
                // onError, with an empty map and the HTTP status.
                if (json.has("LoginResult")) {
                    ret.put("LoginResult", json.getString("LoginResult"));
                }
                if (json.has("error")) {
                    ret.put("error_json", json.getObject("error").toString());
                }
                listener.onError(ret, code);
            } else {
                int code = response.code();
                HashMap<String, String> ret = new HashMap<>();
                // For a non-JSON reply with status 503 the map holds "Got response 503" and the
                // code passed is 503.
                ret.put("error_wilma", "Got response " + code);
                listener.onError(ret, code);
            }

        } catch (JSONException e) {
            e.fillInStackTrace();
            HashMap<String, String> ret = new HashMap<>();
            ret.put("JSONException", e.getMessage());
            // 700 marks a failure without an HTTP status; an exception from the listener itself is
            // caught here as well.
            listener.onError(ret, 700);
        } catch (Exception e) {
            HashMap<String, String> ret = new HashMap<>();
            ret.put("Exception", e.getMessage());
            listener.onError(ret, 700);
            e.fillInStackTrace();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        HashMap<String, String> ret;
        // An IOException also carries its stack trace as Gson JSON; other throwables report only
        // their message.
        if (t instanceof IOException) {
            ret = new HashMap<>();
            ret.put("IOException", t.getMessage());
            ret.put("stacktrace", new Gson().toJson(t.getStackTrace()));
        } else {
            new Gson().toJson(t.getStackTrace());
            t.fillInStackTrace();
            ret = new HashMap<>();
            ret.put("Exception", t.getMessage());
        }
        listener.onError(ret, 700);

    }
}
