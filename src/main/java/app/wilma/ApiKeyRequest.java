/*
 * Second stage of the api-key flow. When a network time arrives, it builds a form with the Wilma
 * server and session and computes an apikey from that form, the form key and the nonce held by
 * AuthFlowCallback. It then posts the form to the stored path and hands the reply to
 * ExamsTermsResponseHandler. A failed time lookup becomes an error map for the same reporter the
 * rest of the flow uses.
 */
package app.wilma;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class ApiKeyRequest implements ApiSigner.TimeCallback {
    final AuthFlowCallback authFlow;
    final String nonce;

    ApiKeyRequest(AuthFlowCallback authFlow, String nonce) {
        this.authFlow = authFlow;
        this.nonce = nonce;
    }
    @Override
    public void onError(Exception e) {
        // An IOException adds a JSON copy of its stack trace. Any other exception sends only its
        // message. Both cases report code 700.
        HashMap<String, String> errors = new HashMap<>();
        if (e instanceof IOException) {
            errors.put("IOException", e.getMessage());
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));
        } else {
            // serialized, result not used
            new Gson().toJson(e.getStackTrace());
            e.fillInStackTrace();
            e.printStackTrace();
            errors.put("Exception", e.getMessage());
        }
        authFlow.callback.deliverResult(errors, 700);
    }
    @Override
    public void onTime(Date date) {
        ApiSigner apiSigner = new ApiSigner();
        FormBody.Builder apiFormBuilder = new FormBody.Builder();
        apiFormBuilder.add("wilmaserver", authFlow.wilmaServer);
        apiFormBuilder.add("wilmasession", authFlow.wilmaSession);
        // The apikey is computed over a body built before the apikey field is added, so it covers
        // only wilmaserver and wilmasession. The builder is then built again so the posted body
        // also carries the key.
        apiFormBuilder.add("apikey", apiSigner.signRequest(date, authFlow.formRole.getFormKey(), authFlow.wilmaSession, authFlow.wilmaServer, this.nonce, apiFormBuilder.build()));

        authFlow.client.new ServiceFactory()
                .create(WilmaClient2.WilmaService.class, authFlow.source.build())
                .post(authFlow.path, apiFormBuilder.build())
                .enqueue(new ExamsTermsResponseHandler(this));
    }
}
