/*
 * Reads the reply to the signed session-keys request and chooses the outcome from the keys
 * present, not from the HTTP status. An "error" object is checked first, then a reply without
 * "cause" must hold both SessionID and ApiKey, and a reply with "cause" is reported with status
 * "false". The step's listener is reached through the signed-request callback's sessionKeysStep.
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
 * Turns the session reply into onLoginStatus or a single onError.
 */
class SessionResponseCallback implements Callback<ResponseBody> {

    /**
     * Gives access to the session-keys step, whose client reads the body and whose listener
     * receives the result.
     */
    final SessionSignedRequestCallback sessionSignedRequestCallback;

    SessionResponseCallback(SessionSignedRequestCallback sessionSignedRequestCallback) {
        this.sessionSignedRequestCallback = sessionSignedRequestCallback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        HashMap<String, String> ret;
        // Unlike the other reply handlers there is no isJson check, so a non-JSON body makes the
        // wrapper constructor fail and the failure ends in one of the catch blocks with code 700.
        try (ResponseBody body = sessionSignedRequestCallback.sessionKeysStep.wilmaClient.readBody(response)) {
            String result = body.string();
            JsonObjectWrapper json = new JsonObjectWrapper(result);
            int code = response.code();
            // The error key is tested first, so a reply holding both "error" and "cause" is
            // reported as error_json with the HTTP status.
            if (json.has("error")) {
                ret = new HashMap<>();
                ret.put("error_json", json.getObject("error").toString());
                sessionSignedRequestCallback.sessionKeysStep.listener.onError(ret, code);
            } else if (!json.has("cause")) {

                // The two keys count only together; for example a reply with SessionID but no
                // ApiKey gives "Required params not found" with 700, even on status 200.
                if (json.has("SessionID") && json.has("ApiKey")) {
                    sessionSignedRequestCallback.sessionKeysStep.listener.onLoginStatus(json.getString("SessionID"), json.getString("ApiKey"), response.code());
                } else {
                    ret = new HashMap<>();
                    ret.put("Exception", "Required params not found");
                    sessionSignedRequestCallback.sessionKeysStep.listener.onError(ret, 700);
                }
            } else {
                ret = new HashMap<>();
                ret.put("status", "false");
                // The cause is passed as text together with the real HTTP status, not 700.
                ret.put("cause", json.getString("cause"));
                sessionSignedRequestCallback.sessionKeysStep.listener.onError(ret, code);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            e.fillInStackTrace();

            e.fillInStackTrace();
            ret = new HashMap<>();
            ret.put("JSONException", e.getMessage());
            sessionSignedRequestCallback.sessionKeysStep.listener.onError(ret, 700);
        } catch (Exception e) {
            e.printStackTrace();
            e.fillInStackTrace();

            e.fillInStackTrace();
            ret = new HashMap<>();
            ret.put("Exception", e.getMessage());
            sessionSignedRequestCallback.sessionKeysStep.listener.onError(ret, 700);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        HashMap<String, String> ret;
        // An IOException also carries its stack trace as Gson JSON; other throwables report only
        // their message, and both use 700.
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
        sessionSignedRequestCallback.sessionKeysStep.listener.onError(ret, 700);
    }
}
