/*
 * Signs and sends the session-keys request once the current time is known. It adds the signature
 * as "apikey" to the step's own form builder, builds a service on the step's endpoint and enqueues
 * the post, with the reply going to SessionResponseCallback. A failed time lookup is reported to
 * the step's listener with code 700.
 */
package app.wilma;

import com.google.gson.Gson;

import retrofit2.Call;

import okhttp3.ResponseBody;
import okhttp3.FormBody;

import app.sync.ApiSigner;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class SessionSignedRequestCallback implements ApiSigner.TimeCallback {

    final SessionKeysStep sessionKeysStep;
    private final String signPath;

    SessionSignedRequestCallback(SessionKeysStep security, String signPath) {
        this.sessionKeysStep = security;
        this.signPath = signPath;
    }

    @Override
    public void onTime(Date time) {

        ApiSigner signer = new ApiSigner();

        // This is the step's builder, not a copy, so the apikey field is appended to it; a second
        // onTime on the same step would add another apikey field.
        FormBody.Builder params = sessionKeysStep.params;
        // The signature is computed over the form as built before apikey is added, so it does not
        // cover its own field; it also uses the step's password, server URL and signPath.
        params.add("apikey", signer.signRequestEncoded(time, sessionKeysStep.password, sessionKeysStep.serverUrl, signPath, params.build()));

        // ServiceFactory is an inner class of WilmaClient2, so it needs the client instance as its
        // outer object.
        final WilmaClient2.ServiceFactory serviceFactory = sessionKeysStep.wilmaClient.new ServiceFactory();
        final WilmaClient2.WilmaService service = serviceFactory.create(WilmaClient2.WilmaService.class, sessionKeysStep.endpoint.build());
        final Call<ResponseBody> accountCall = service.post(sessionKeysStep.path, params.build());
        // The call runs asynchronously; nothing is reported here, and the outcome comes through
        // SessionResponseCallback.
        accountCall.enqueue(new SessionResponseCallback(this));

    }

    @Override
    public void onError(Exception e) {
        HashMap<String, String> ret;
        if (e instanceof IOException) {
            ret = new HashMap<>();
            ret.put("IOException", e.getMessage());
            ret.put("stacktrace", new Gson().toJson(e.getStackTrace()));
        } else {
            new Gson().toJson(e.getStackTrace());
            e.fillInStackTrace();
            ret = new HashMap<>();
            ret.put("Exception", e.getMessage());
        }
        sessionKeysStep.listener.onError(ret, 700);
    }
}
