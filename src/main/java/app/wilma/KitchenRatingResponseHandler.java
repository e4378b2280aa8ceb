package app.wilma;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import app.model2.MealRating;

import org.json.JSONException;

import org.json.JSONObject;

// Handles the response of the server for kitchen rating
class KitchenRatingResponseHandler implements Callback {
    /**
     * Outcomes go to the callback of the kitchen rating request behind this reference.
     */
    final KitchenRatingSignedCallback signedCallback; // reference to the SignedCallback

    // constructor
    KitchenRatingResponseHandler(KitchenRatingSignedCallback callback) {
        signedCallback = callback;
    }

    // on error
    @Override
    public void onFailure(Call call, Throwable t) {

        // If this is an IOException, this means no connection! -> Deliver 700 coded error with stack trace
        if (t instanceof IOException) {

            HashMap<String, String> errors = new HashMap<>();

            //Prepare Eventual Bug Report
            errors.put("IOException", t.getMessage());
            // Only an IOException carries the stack trace to the caller. The other branch sends
            // only the message, possibly null.
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));

            // 700 falls outside the HTTP status range, so it marks a failure raised here rather
            // than a server status.
            signedCallback.request.callback.onError(errors, 700);
        }

        // If this is not an IOException, this means connection is there but something is wrong with the object -> Deliver 700 coded error to app
        else {

            new Gson().toJson(t.getStackTrace()); // serialize stack trace

            t.fillInStackTrace();

            t.printStackTrace();

            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", t.getMessage());

            signedCallback.request.callback.onError(errors, 700);

        }

    }

    // when response is received
    @Override
    public void onResponse(Call call, Response response) {
        // The catch blocks are outside the try-with-resources, so the response body is already
        // closed when they run.
        try {
            // try reading the body
            try (ResponseBody responseBody = signedCallback.request.client.readBody(response)) {

                String body = responseBody.string(); // get body string

                // Check if response was not 200 and has a JSON error
                if (!response.isSuccessful() && signedCallback.request.client.isJson(body)) {

                    JSONObject errorsJson = new JSONObject(body); // get the body json
                    HashMap<String, String> errors = new HashMap<>();
                    // The server's status is forwarded unchanged on this path.
                    int statusCode = response.code(); // status code

                    signedCallback.request.client.fillErrors(errorsJson, errors); // attempt to read JSON errors

                    // deliver result with errors and code
                    signedCallback.request.callback.onError(errors, statusCode);
                }

                // If no errors, this was successful!
                else {

                    // This is what happens if successful! Everything is OK! But this does not necessarily means the response body is JSON.
                    if (signedCallback.request.client.isJson(body)) {

                        JSONObject bodyJson = new JSONObject(body); // get the body json

                        // GSON options to enable non-standard notation of time and to map out the proper model
                        GsonBuilder gsonBuilder = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss");

                        // The kitchen reply is mapped to the same MealRating model, from its
                        // "review" key. Dates must match the pattern above, or Gson throws and the
                        // generic catch reports 700.
                        MealRating rating = gsonBuilder.create().fromJson(bodyJson.getJSONObject("review").toString(), MealRating.class); // map review JSON to MealRating object

                        signedCallback.request.callback.onRatingAdded(rating, response.code()); // deliver result
                    }

                    // Any other Body not being JSON -> Deliver code 700
                    else {

                        HashMap<String, String> errorsMap = new HashMap<>();
                        errorsMap.put("JSON Parse Error", "Can't parse json from Server Response!: " + body);

                        signedCallback.request.callback.onError(errorsMap, 700); // code 700

                    }
                }

            }

        } catch (JSONException jsonException) {
            // This catch must precede the Exception catch. Swapped, it would be unreachable and
            // would not compile.
            jsonException.fillInStackTrace();
            jsonException.printStackTrace();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("JSONException", jsonException.getMessage());

            signedCallback.request.callback.onError(errors, 700);
        } catch (Exception j) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", j.getMessage());
            j.printStackTrace();
            j.fillInStackTrace();

            signedCallback.request.callback.onError(errors, 700);
        }

    }

}
