/*
 * Signs and sends the session step's request once the current time is known. It builds a new form
 * from the step's server, session and iid, signs it with the role's form key and posts it to the
 * step's path, handing the reply to WilmaResponseCallback. A failed time lookup is reported to the
 * step's listener with code 700.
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

class WilmaSignedRequestCallback implements ApiSigner.TimeCallback {

    /**
     * Path included in the signature; the request is posted to the step's path field.
     */
    private final String signPath;
    final WilmaSessionStep wilmaSessionStep;

    WilmaSignedRequestCallback(WilmaSessionStep wilmaSessionStep, String signPath) {
        this.wilmaSessionStep = wilmaSessionStep;
        this.signPath = signPath;
    }

    @Override
    public void onTime(Date time) {

        ApiSigner signer = new ApiSigner();

        // A new builder per call, so repeating onTime does not add the fields twice.
        FormBody.Builder params = new FormBody.Builder();
        params.add("wilmaserver", wilmaSessionStep.wilmaServer);
        params.add("wilmasession", wilmaSessionStep.wilmaSession);
        params.add("iid", wilmaSessionStep.iid);

        // The role's form key is used as the signing key.
        String apiKey = wilmaSessionStep.role.getFormKey();
        // The signature covers the time, key, session, server, signPath and the three fields built
        // so far; apikey is added only after that build, so it is not signed.
        params.add("apikey", signer.signRequest(time, apiKey, wilmaSessionStep.wilmaSession, wilmaSessionStep.wilmaServer, signPath, params.build()));

        // ServiceFactory is an inner class of WilmaClient2 and is created on the client instance.
        final WilmaClient2.ServiceFactory serviceFactory = wilmaSessionStep.wilmaClient.new ServiceFactory();
        final WilmaClient2.WilmaService service = serviceFactory.create(WilmaClient2.WilmaService.class, wilmaSessionStep.endpoint.build());
        final Call<ResponseBody> accountCall = service.post(wilmaSessionStep.path, params.build());
        // The post runs asynchronously; its reply or failure is handled by WilmaResponseCallback.
        accountCall.enqueue(new WilmaResponseCallback(this));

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
            e.printStackTrace();
            ret = new HashMap<>();
            ret.put("Exception", e.getMessage());
        }
        wilmaSessionStep.listener.onError(ret, 700);
    }
}
