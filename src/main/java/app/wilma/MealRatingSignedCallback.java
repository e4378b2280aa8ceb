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
 * This represents the base SignedCallback, which is being called when a server time is retrieved
 */
class MealRatingSignedCallback implements ApiSigner.TimeCallback {
    /**
     * Runs once a server time is known, then signs and posts a meal rating.
     */
    final MealRatingRequest request; // Service Reference
    final String token; // server's token

    // Constructor
    MealRatingSignedCallback(MealRatingRequest request, String token) {
        this.request = request;
        this.token = token;
    }

    // when a server time was retrieved
    @Override
    public void onTime(Date time) {
        ApiSigner signer = new ApiSigner(); // new API signer instance

        FormBody.Builder formBuilder = new FormBody.Builder();

        formBuilder.add("wilmaserver", request.wilmaServer);
        formBuilder.add("wilmasession", request.wilmaSession);
        formBuilder.add("rating", String.valueOf(request.rating));
        // Unlike the aromiURL field, tableID comes from the menu object.
        formBuilder.add("tableID", request.menu.getMenuId());
        // Base64.DEFAULT inserts a line break every 76 characters plus a final newline. For
        // example, "ok" (2 bytes) becomes "b2s=" followed by a newline.
        formBuilder.add("content", Base64.encodeToString(request.content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        // aromiURL is added before signing, so it is covered by the signature along with the other
        // fields.
        formBuilder.add("aromiURL", request.aromiUrl);
	    try {
			formBuilder.add("mealID", Digests.digest(request.meal.getName()));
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

        // The signature covers the form as built up to here, so any new field must be added above
        // this line. apikey is appended only afterwards.
        String hash = signer.signRequest(time, request.role.getFormKey(), request.wilmaSession, request.wilmaServer, token, formBuilder.build());

        formBuilder.add("apikey", hash); // append hash to form

        // build ServiceRequest to request to initialize request
        request.client.new ServiceFactory()
                .create(WilmaClient2.WilmaService.class, request.settings.build())
                .post(request.path, formBuilder.build())
                .enqueue(new MealRatingResponseHandler(this));
    }

    // on error
    @Override
    public void onError(Exception e) {

        // If this is an IOException, this means no connection! -> Deliver 700 coded error with stack trace
        if (e instanceof IOException) {

            // A time lookup that fails with IOException returns the message and the stack trace
            // under 700, and no post is made.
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
