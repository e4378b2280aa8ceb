/*
 * Handles the reply to the signed child-account request and reports the outcome to the child-login
 * step's listener. The body is read through the client and split three ways: an unsuccessful JSON
 * reply becomes onError with the HTTP status and the entries fillErrors puts in the map, any other
 * JSON reply becomes onChildAccountCreated, and a non-JSON body becomes onError with code 700.
 * Exceptions while reading or parsing, and transport failures, also end in onError with 700. The
 * client, listener and child password all come from the login step held by the signed-request
 * callback.
 */
package app.wilma;

import app.chat.WilmaJsonMapper;
import app.model2.ChildAccount;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

import json.JsonObjectWrapper;

class AccountResponseCallback implements Callback {

    /**
     * Its childLoginStep supplies the client, listener and child password used in every branch
     * below.
     */
    private final ChildLoginSignedCallback signedRequestCallback;

    AccountResponseCallback(ChildLoginSignedCallback signedRequestCallback) {
        this.signedRequestCallback = signedRequestCallback;
    }

    @Override
    public void onResponse(Call call, Response response) {
        HashMap<String, String> ret;
        // The body can be consumed only once, so it is turned into a string here and that string
        // is reused by every branch; try-with-resources closes it afterwards.
        try (ResponseBody body = signedRequestCallback.childLoginStep.wilmaClient.readBody(response)){
            String result = body.string();
            // JSON is tested on both branches, so a successful JSON reply falls to the next branch
            // and a non-JSON body ends in the last branch whatever the status.
            if (!response.isSuccessful() && signedRequestCallback.childLoginStep.wilmaClient.isJson(result)) {
                JsonObjectWrapper json = new JsonObjectWrapper(result);
                ret = new HashMap<>();
                int code = response.code();
                signedRequestCallback.childLoginStep.wilmaClient.fillErrors(json, ret);
                signedRequestCallback.childLoginStep.listener.onError(ret, code);
            } else if (signedRequestCallback.childLoginStep.wilmaClient.isJson(result)) {
                JsonObjectWrapper json = new JsonObjectWrapper(result);
                json.toString();

                // child stays null when the reply has no "account" key, and the listener is still
                // told through onChildAccountCreated, with that null.
                ChildAccount child = null;

                if (json.has("account")) {
                    child = new WilmaJsonMapper().parseChildLink(json.getObject("account"));
                }

                // The password passed on is the one kept on the login step, not anything read from
                // the reply.
                signedRequestCallback.childLoginStep.listener.onChildAccountCreated(child, signedRequestCallback.childLoginStep.childPassword, response.code());

            } else {
                ret = new HashMap<>();
                ret.put("JSON Parse Error", "Can't parse json from Server Response!: " + result);
                // 700 is not an HTTP status; it is the fixed code this class uses for failures
                // that have none.
                signedRequestCallback.childLoginStep.listener.onError(ret, 700);
            }
        } catch (JSONException e) {
            e.fillInStackTrace();
            e.printStackTrace();
            ret = new HashMap<>();
            ret.put("JSONException", e.getMessage());
            signedRequestCallback.childLoginStep.listener.onError(ret, 700);
        } catch (Exception e) {
            ret = new HashMap<>();
            ret.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            signedRequestCallback.childLoginStep.listener.onError(ret, 700);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        HashMap<String, String> ret;
        // Only an IOException also gets its stack trace, serialized by Gson to a JSON array, under
        // "stacktrace"; any other throwable reports just its message.
        if (t instanceof IOException) {
            ret = new HashMap<>();
            ret.put("IOException", t.getMessage());
            ret.put("stacktrace", new Gson().toJson(t.getStackTrace()));
        } else {
            new Gson().toJson(t.getStackTrace());
            t.fillInStackTrace();
            t.printStackTrace();
            ret = new HashMap<>();
            ret.put("Exception", t.getMessage());
        }
        signedRequestCallback.childLoginStep.listener.onError(ret, 700);

    }
}
