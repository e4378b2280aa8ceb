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

/**
 * Handles the server reply to a rating post. Every path below ends in a call on the request's
 * callback, either onRatingAdded or onError.
 */
class RatingResponseHandler implements Callback {
    final RatingSignedCallback signedCallback; // RatingSignedCallback reference

    // constructor
    RatingResponseHandler(RatingSignedCallback callback) {
        signedCallback = callback;
    }

    // handle failure
    @Override
    public void onFailure(Call call, Throwable t) {

        // If this is an IOException, this means no connection! -> Deliver 700 coded error with stack trace
        if (t instanceof IOException) {

            HashMap<String, String> errors = new HashMap<>();

            //Prepare Eventual Bug Report
            errors.put("IOException", t.getMessage());
            // Only this branch sends a serialized stack trace. The other branch sends just the
            // message, which can be null, and HashMap stores that null as the value.
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));

            // 700 lies outside the HTTP status range, so callers can tell a failure raised on this
            // side from a status the server sent.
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

    // handle response
    @Override
    public void onResponse(Call call, Response response) {
        // The catch blocks sit outside the try-with-resources, so the body is already closed when
        // they run.
        try {
            // try reading body
            try (ResponseBody responseBody = signedCallback.request.client.readBody(response)) {

                String body = responseBody.string(); // get body string

                // Check if response was not 200 and has a JSON error
                if (!response.isSuccessful() && signedCallback.request.client.isJson(body)) {

                    JSONObject errorsJson = new JSONObject(body); // get response body json
                    HashMap<String, String> errors = new HashMap<>();
                    int statusCode = response.code();

                    signedCallback.request.client.fillErrors(errorsJson, errors); // attempt to read error json

                    // deliver errors and code to callback
                    signedCallback.request.callback.onError(errors, statusCode);
                }

                // If no errors, this was successful!
                else {

                    if (signedCallback.request.client.isJson(body)) { // check again if valid json

                        JSONObject bodyJson = new JSONObject(body); // get response body json

                        // GSON options to enable non-standard notation of time and to map out the proper model
                        GsonBuilder gsonBuilder = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss");

                        // Only the "review" object is mapped. Its dates must match the pattern
                        // above, with a space between date and time and no zone, or Gson throws
                        // and the generic catch reports 700.
                        MealRating rating = gsonBuilder.create().fromJson(bodyJson.getJSONObject("review").toString(), MealRating.class); // map review JSON to MealRating object

                        signedCallback.request.callback.onRatingAdded(rating, response.code()); // deliver result
                    }

                    // Any other Body not being JSON -> Deliver code 700
                    else {

                        HashMap<String, String> errorsMap = new HashMap<>();
                        errorsMap.put("JSON Parse Error", "Can't parse json from Server Response!: " + body);

                        signedCallback.request.callback.onError(errorsMap, 700); // deliver result

                    }
                }

            }

        } catch (JSONException jsonException) {
            // This catch must stay before the Exception catch. Reversed, the broader catch would
            // make this one unreachable and the file would not compile.
            jsonException.fillInStackTrace();
            jsonException.printStackTrace();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("JSONException", jsonException.getMessage());

            signedCallback.request.callback.onError(errors, 700); // deliver result
        } catch (Exception j) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", j.getMessage());
            j.printStackTrace();
            j.fillInStackTrace();

            signedCallback.request.callback.onError(errors, 700); // deliver result
        }

    }

}
