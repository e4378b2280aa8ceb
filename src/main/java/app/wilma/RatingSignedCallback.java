package app.wilma;

import android.util.Base64;

import com.google.gson.Gson;

import okhttp3.FormBody;

import app.chat.Digests;

import app.sync.ApiSigner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

/**
 * Runs once a server time is known, then builds the signed form for a rating post and sends it.
 */
class RatingSignedCallback implements ApiSigner.TimeCallback {
    final RatingRequest request; // reference to the RatingRequest
    final String token; // server's token

    // constructor
    RatingSignedCallback(RatingRequest request, String token) {
        this.request = request;
        this.token = token;
    }

    // on time received
    @Override
    public void onTime(Date time) {
        ApiSigner signer = new ApiSigner(); // initiate API signer

        FormBody.Builder formBuilder = new FormBody.Builder();

        // build fields
        formBuilder.add("wilmaserver", request.wilmaServer);
        formBuilder.add("wilmasession", request.wilmaSession);
        // The rating goes out as decimal text, so 4 becomes "4".
        formBuilder.add("rating", String.valueOf(request.rating));
        formBuilder.add("tableID", request.menu.getIdentifier());
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline. For example, "hi"
        // (2 UTF-8 bytes) becomes "aGk=" plus a newline, and non-ASCII text survives as UTF-8
        // bytes.
        formBuilder.add("content", Base64.encodeToString(request.content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        try {
            formBuilder.add("mealID", Digests.digest(request.menuItem.getDisplayName()));
        } catch (UnsupportedEncodingException e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            request.callback.onError(errors, 700);
        } catch (NoSuchAlgorithmException e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            request.callback.onError(errors, 700);
        }

        // compute and build hash
        String hash = signer.signRequest(time, request.role.getFormKey(), request.wilmaSession, request.wilmaServer, token, formBuilder.build());
        formBuilder.add("apikey", hash);

        // build ServiceRequest
        request.client.new ServiceFactory()
                .create(WilmaClient2.WilmaService.class, request.settings.build())
                .post(request.path, formBuilder.build())
                .enqueue(new RatingResponseHandler(this));
    }

    // when error
    @Override
    public void onError(Exception e) {

        // If this is an IOException, this means no connection! -> Deliver 700 coded error with stack trace
        if (e instanceof IOException) {

            // No connection: the caller gets the message and the stack trace under code 700, and
            // nothing is sent.
            HashMap<String, String> errors = new HashMap<>();

            // set Errors
            errors.put("IOException", e.getMessage());
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));

            // deliver result
            request.callback.onError(errors, 700);
        }

        // If this is not an IOException, this means connection is there but something is wrong with the object -> Deliver 700 coded error to app
        else {

            new Gson().toJson(e.getStackTrace()); // serialize stack trace

            e.fillInStackTrace();

            e.printStackTrace();

            HashMap<String, String> errors = new HashMap<>(); // set errors
            errors.put("Exception", e.getMessage());

            // deliver result
            request.callback.onError(errors, 700);

        }
    }
}
