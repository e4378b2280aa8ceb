package app.wilma;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import gr.u_2;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class WilmaRecipientsSignedCallback implements ApiSigner.TimeCallback {

    final WilmaRecipientsHandler handler;
    final String token;

    WilmaRecipientsSignedCallback(WilmaRecipientsHandler handler, String token) {
        this.handler = handler;
        this.token = token;
    }

    /**
     * Every failure reaches the listener with code 700. Only an IOException adds a "stacktrace"
     * entry; any other exception is also printed.
     */
    @Override
    public void onError(Exception e) {
        String key;
        String value;
        if (e instanceof IOException) {
            key = "IOException";
            value = e.getMessage();
            HashMap<String, String> errors = new HashMap<>();
            errors.put(key, value);
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));
            handler.listener.onError(errors, 700);
        } else {
            new Gson().toJson(e.getStackTrace());
            e.fillInStackTrace();
            e.printStackTrace();

            key = "Exception";
            value = e.getMessage();
            HashMap<String, String> errors = new HashMap<>();
            errors.put(key, value);
            handler.listener.onError(errors, 700);
        }
    }

    @Override
    public void onTimeReceived(Date time) {
        ApiSigner apiSigner = new ApiSigner();
        u_2.a_2 body = new u_2.a_2();

        body.a("wilmaserver", handler.wilmaServer);
        body.a("wilmasession", handler.wilmaSession);
        // This stage uses signRequest with the form key rather than signRequestEncoded. Keep
        // apikey last, because the signer is called with body.c() as built so far.
        body.a("apikey", apiSigner.signRequest(time, handler.formRole.getFormKey(), handler.wilmaSession , handler.wilmaServer, token, body.c()));

        handler.client.new ServiceFactory().create(WilmaClient2.WilmaService.class, handler.builder.c())
                .post(handler.path, body.c())
                .V(new WilmaRecipientsResponseCallback(this));
    }
}
