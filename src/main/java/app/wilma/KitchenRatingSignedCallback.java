package app.wilma;

import android.util.Base64;

import com.google.gson.Gson;

import okhttp3.FormBody;

import app.hashing.HashIds;

import app.sync.ApiSigner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

// signed callback for kitchen rating
class KitchenRatingSignedCallback implements ApiSigner.TimeCallback {
    /**
     * Runs once a server time is known, then signs and posts a kitchen rating.
     */
    final KitchenRatingRequest request; // reference to the service
    final String token; // server's token

    // constructor
    KitchenRatingSignedCallback(KitchenRatingRequest request, String token) {
        this.request = request;
        this.token = token;
    }

    // when time is received
    @Override
    public void onTime(Date time) {
        ApiSigner signer = new ApiSigner(); // instantiate API signer

        FormBody.Builder formBuilder = new FormBody.Builder();

        // build form
        formBuilder.add("wilmaserver", request.wilmaServer);
        formBuilder.add("wilmasession", request.wilmaSession);
        formBuilder.add("rating", String.valueOf(request.rating));
        // customerId is added directly. kitchenId is first turned into text with String.valueOf.
        formBuilder.add("customerId", request.menu.getJamixCustomer().getCustomerId());
        formBuilder.add("kitchenId", String.valueOf(request.menu.getJamixKitchen().getKitchenId()));
        // Base64.DEFAULT output wraps at 76 characters and ends with a newline. For example, "no"
        // (2 bytes) becomes "bm8=" plus a newline.
        formBuilder.add("content", Base64.encodeToString(request.content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        try {
            // mealID depends on both the menu and the day, so the same menu rated on another day
            // gets a value built from different input.
            formBuilder.add("mealID", HashIds.buildHashId(request.menu, request.menuDay));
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

        // compute hash
        String hash = signer.signRequest(time, request.role.getFormKey(), request.wilmaSession, request.wilmaServer, token, formBuilder.build());

        formBuilder.add("apikey", hash); // append hash to form

        // build ServiceRequest to request to initialize request
        request.client.new ServiceFactory()
                .create(WilmaClient2.WilmaService.class, request.settings.build())
                .post(request.path, formBuilder.build())
                .enqueue(new KitchenRatingResponseHandler(this));
    }

    // on error
    @Override
    public void onError(Exception e) {

        // If this is an IOException, this means no connection! -> Deliver 700 coded error with stack trace
        if (e instanceof IOException) {

            // With no connection, the caller gets the message and the stack trace under 700, and
            // nothing is posted.
            HashMap<String, String> errors = new HashMap<>();

            //Prepare Eventual Bug Report
            errors.put("IOException", e.getMessage());
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));

            request.callback.onError(errors, 700);
        }

        // If this is not an IOException, this means connection is there but something is wrong with the object -> Deliver 700 coded error to app
        else {

            new Gson().toJson(e.getStackTrace()); // serialize stack trace

            e.fillInStackTrace();

            e.printStackTrace();

            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());

            request.callback.onError(errors, 700);

        }
    }
}
