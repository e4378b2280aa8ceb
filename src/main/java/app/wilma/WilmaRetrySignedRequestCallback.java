/*
 * Signs and sends the retry step's request once the current time is known. It builds a new form
 * from the retry step's server, session and iid, signs it with the role's form key and posts it to
 * the step's path, with the reply going to WilmaRetryResponseCallback. A failed time lookup is
 * reported to the step's listener with code 700.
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

class WilmaRetrySignedRequestCallback implements ApiSigner.TimeCallback {

    /**
     * Path passed to the signer; the request itself is posted to the step's path field.
     */
    private final String signPath;
    final WilmaSessionRetryStep wilmaSessionRetryStep;

    WilmaRetrySignedRequestCallback(WilmaSessionRetryStep wilmaSessionRetryStep, String signPath) {
        this.wilmaSessionRetryStep = wilmaSessionRetryStep;
        this.signPath = signPath;
    }

    @Override
    public void onTime(Date time) {

        ApiSigner signer = new ApiSigner();

        // A new builder is made on each call, so the fields are not added twice if onTime runs
        // again.
        FormBody.Builder params = new FormBody.Builder();
        params.add("wilmaserver", wilmaSessionRetryStep.wilmaServer);
        params.add("wilmasession", wilmaSessionRetryStep.wilmaSession);
        params.add("iid", wilmaSessionRetryStep.iid);

        // The role's form key is the signing key here, not a password.
        String apiKey = wilmaSessionRetryStep.role.getFormKey();
        // The signature covers the time, key, session, server, signPath and the three fields built
        // so far; apikey is added afterwards, so it is not part of what is signed.
        params.add("apikey", signer.signRequest(time, apiKey, wilmaSessionRetryStep.wilmaSession, wilmaSessionRetryStep.wilmaServer, signPath, params.build()));

        // ServiceFactory is an inner class of WilmaClient2, so it is created on the client
        // instance.
        final WilmaClient2.ServiceFactory serviceFactory = wilmaSessionRetryStep.wilmaClient.new ServiceFactory();
        final WilmaClient2.WilmaService service = serviceFactory.create(WilmaClient2.WilmaService.class, wilmaSessionRetryStep.endpoint.build());
        final Call<ResponseBody> accountCall = service.post(wilmaSessionRetryStep.path, params.build());
        // The post runs asynchronously, and its reply or failure is handled by
        // WilmaRetryResponseCallback.
        accountCall.enqueue(new WilmaRetryResponseCallback(this));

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
        wilmaSessionRetryStep.listener.onError(ret, 700);
    }
}
