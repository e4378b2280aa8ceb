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
 * This represents the base response handler which is being initiated every time execute it called on a signed callback where a server time is successfully retrieved!
 */
class MealRatingResponseHandler implements Callback {
    /**
     * The request behind this reference owns both the client used to read the body and the
     * callback that receives the outcome.
     */
    final MealRatingSignedCallback signedCallback; // SignedCallback reference

    // Constructor
    MealRatingResponseHandler(MealRatingSignedCallback callback) {
        signedCallback = callback;
    }

    // This will run if request failed!
    @Override
    public void onFailure(Call call, Throwable t) {

        // If this is an IOException, this means no connection! -> Deliver 700 coded error with stack trace
        if (t instanceof IOException) {

            HashMap<String, String> errors = new HashMap<>();

            //Prepare Eventual Bug Report
            errors.put("IOException", t.getMessage());
            // Only the IOException branch sends the stack trace. The other branch sends the
            // message alone, and that value may be null.
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));

            // 700 is not an HTTP status, which keeps failures raised here distinct from codes the
            // server returned.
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

    // This will handle the request when server answers it! (this means not necessarily a success)
    @Override
    public void onResponse(Call call, Response response) {
        // The outer try wraps the try-with-resources, so the body is closed before either catch
        // block runs.
        try {
            try (ResponseBody responseBody = signedCallback.request.client.readBody(response)) {

                String body = responseBody.string();

                // Check if response was not 200 and has a JSON error body
                if (!response.isSuccessful() && signedCallback.request.client.isJson(body)) {

                    JSONObject errorsJson = new JSONObject(body);
                    HashMap<String, String> errors = new HashMap<>();
                    // The server's own status is passed on here, not 700.
                    int statusCode = response.code();

                    signedCallback.request.client.fillErrors(errorsJson, errors);

                    signedCallback.request.callback.onError(errors, statusCode);
                }

                // If no errors, this was successful!
                else {

                    // This is what happens if successful! Everything is OK! But this does not necessarily means the response body is JSON.
                    if (signedCallback.request.client.isJson(body)) {

                        JSONObject bodyJson = new JSONObject(body);

                        // this is set here to parse a non nonstandard time format into a date!
                        GsonBuilder gsonBuilder = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss");

                        // The mapped value comes only from the "review" key. Any date in it must
                        // follow the pattern above, or Gson throws and the generic catch returns
                        // 700.
                        MealRating rating = gsonBuilder.create().fromJson(bodyJson.getJSONObject("review").toString(), MealRating.class);

                        signedCallback.request.callback.onRatingAdded(rating, response.code());
                    }

                    // Any other Body not being JSON -> Deliver code 700
                    else {

                        HashMap<String, String> errorsMap = new HashMap<>();
                        errorsMap.put("JSON Parse Error", "Can't parse json from Server Response!: " + body);

                        signedCallback.request.callback.onError(errorsMap, 700);

                    }
                }

            }

        } catch (JSONException jsonException) {
            // JSONException must be caught ahead of Exception. Otherwise this catch would be
            // unreachable and would not compile.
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
