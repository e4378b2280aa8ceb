package app.wilma;

import com.google.gson.Gson;

import app.sync.ApiSigner;

import gr.u_2;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * Runs once the time is known: builds the signed form and posts it, with TimetableResponseListener
 * handling the reply.
 */
class TimetableKeyCallback implements ApiSigner.TimeCallback {
    final TimetableFetchListener fetchListener;
    final String nonce;

    TimetableKeyCallback(TimetableFetchListener timetableFetchListener, String nonce) {
        this.fetchListener = timetableFetchListener;
        this.nonce = nonce;
    }

    @Override
    public void onError(Exception exception) {
        HashMap<String, String> errors = new HashMap();
        if (exception instanceof IOException) {
            errors.put("IOException", exception.getMessage());
            errors.put("stacktrace", new Gson().toJson(exception.getStackTrace()));
        } else {
            Gson mapper = new Gson();
            mapper.toJson(exception.getStackTrace());
            exception.fillInStackTrace();
            exception.printStackTrace();
            errors.put("Exception", exception.getMessage());
        }
        this.fetchListener.callback.onError(errors, 700);
    }

    @Override
    public void onTime(Date date) {
        ApiSigner signer = new ApiSigner();
        u_2.a_2 bb = new u_2.a_2();
        bb.a("wilmaserver", this.fetchListener.server);
        bb.a("wilmasession", this.fetchListener.session);
        // signRequest is given bb.c() before apikey is added. Any field meant to reach the signer
        // must be added above this line.
        bb.a("apikey", signer.signRequest(date, this.fetchListener.formRole.getFormKey(), this.fetchListener.session, this.fetchListener.server, this.nonce, bb.c()));
        this.fetchListener.client.new ServiceBuilder().create(WilmaClient2.WilmaService.class, this.fetchListener.factory.c()).post(this.fetchListener.path, bb.c()).V(new TimetableResponseListener(this));
    }
}
