/*
 * Handles the reply to the signed request sent for a WilmaSessionRetryStep, with the same rules as
 * the first session request. The body is read through the retry step's client: an unsuccessful
 * JSON reply goes to onError with the entries fillErrors adds and the HTTP status, a successful
 * JSON reply to onMessageSent, and a non-JSON body to onError with 700. Exceptions and transport
 * failures are also reported to that step's listener with 700.
 */
package app.wilma;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

import json.JsonObjectWrapper;

class WilmaRetryResponseCallback implements Callback {

    /**
     * Gives access to the retry step, which supplies the client and the listener for every
     * outcome.
     */
    private final WilmaRetrySignedRequestCallback wilmaRetrySignedRequestCallback;

    WilmaRetryResponseCallback(WilmaRetrySignedRequestCallback wilmaRetrySignedRequestCallback) {
        this.wilmaRetrySignedRequestCallback = wilmaRetrySignedRequestCallback;
    }

    @Override
    public void onResponse(Call call, Response response) {
        HashMap<String, String> ret;

        // The body is read once into a string shared by all branches; try-with-resources closes it
        // afterwards.
        try (ResponseBody body = wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.wilmaClient.readBody(response)){
            String result = body.string();
            // A reply is treated as an error only if it is unsuccessful and also JSON; an
            // unsuccessful non-JSON reply ends in the parse-error branch.
            if (!response.isSuccessful() && wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.wilmaClient.isJson(result)) {
                JsonObjectWrapper json = new JsonObjectWrapper(result);
                ret = new HashMap<>();
                int code = response.code();
                wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.wilmaClient.fillErrors(json, ret);
                wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.listener.onError(ret, code);
            } else if (wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.wilmaClient.isJson(result)) {
                // A successful JSON reply is reported through onMessageSent with its status; the
                // body itself is not inspected.
                wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.listener.onMessageSent(response.code());
            } else {
                // A body that is not JSON lands here whatever its status, and its raw text goes
                // into the message.
                ret = new HashMap<>();
                ret.put("JSON Parse Error", "Can't parse json from Server Response!: " + result);
                wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.listener.onError(ret, 700);
            }
        } catch (JSONException e) {
            // 700 is the fixed code for failures that carry no HTTP status.
            e.fillInStackTrace();
            e.printStackTrace();
            ret = new HashMap<>();
            ret.put("JSONException", e.getMessage());
            wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.listener.onError(ret, 700);
        } catch (Exception e) {
            ret = new HashMap<>();
            ret.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.listener.onError(ret, 700);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        HashMap<String, String> ret;
        // An IOException is reported with its message and its stack trace as Gson JSON; any other
        // throwable with its message only.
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
        wilmaRetrySignedRequestCallback.wilmaSessionRetryStep.listener.onError(ret, 700);
    }
}
