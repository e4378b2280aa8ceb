package app.wilma;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import app.chat.WilmaJsonMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import app.model2.DateRange;
import app.model2.Exam;

import org.json.JSONException;

import org.json.JSONObject;

// This handles the response to the exams and terms request
class ExamsTermsResponseHandler implements Callback {

    /**
     * Client and callback are both reached through authFlow on this request. Every path below ends
     * in one call on that callback.
     */
    final ApiKeyRequest apiKeyRequest; // Holds reference to the API Key Request Object

    // constructor
    ExamsTermsResponseHandler(ApiKeyRequest apiKeyRequest) {
        this.apiKeyRequest = apiKeyRequest;
    }

    // when failed
    @Override
    public void onFailure(Call call, Throwable t) {

        // If this is an IOException, this means no connection! -> Deliver 700 coded error with stack trace
        if (t instanceof IOException) {

            HashMap<String, String> errors = new HashMap<>();

            //Prepare Eventual Bug Report
            errors.put("IOException", t.getMessage());
            // Only an IOException sends the serialized stack trace. Other failures send only the
            // message, which may be null.
            errors.put("stacktrace", new Gson().toJson(t.getStackTrace()));

            // 700 lies outside the HTTP status range, which separates failures raised here from
            // server statuses.
            apiKeyRequest.authFlow.callback.deliverResult(errors, 700); // deliver error result
        }

        // If this is not an IOException, this means connection is there but something is wrong with the object -> Deliver 700 coded error to app
        else {

            new Gson().toJson(t.getStackTrace()); // serialize stack trace

            t.fillInStackTrace();

            t.printStackTrace();

            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", t.getMessage());

            apiKeyRequest.authFlow.callback.deliverResult(errors, 700); // deliver "down" result

        }

    }

    // when response is received
    @Override
    public void onResponse(Call call, Response response) {
        // The catch blocks wrap the try-with-resources, so the body is closed before they run.
        try {
            try (ResponseBody responseBody = apiKeyRequest.authFlow.client.readBody(response)) { // read the body

                String body = responseBody.string(); // get string from body

                // Check if response was not 200 and has a JSON error
                if (!response.isSuccessful() && apiKeyRequest.authFlow.client.isJson(body)) {

                    JSONObject errorsJson = new JSONObject(body);
                    HashMap<String, String> errors = new HashMap<>();
                    // On this path the server's own status goes to the caller, not 700.
                    int statusCode = response.code();

                    apiKeyRequest.authFlow.client.fillErrors(errorsJson, errors); // fill error array from JSON

                    apiKeyRequest.authFlow.callback.deliverResult(errors, statusCode); // deliver error result
                }

                // If no errors, this was successful!
                else {

                    // This is what happens if successful! Everything is OK! But this does not necessarily means the response body is JSON.
                    if (apiKeyRequest.authFlow.client.isJson(body)) {

                        JSONObject bodyJson = new JSONObject(body);

                        // Both lists are parsed before anything is delivered. If either parse
                        // throws, the catches below report 700 and neither list reaches the
                        // caller.
                        List<Exam> exams = new WilmaJsonMapper().parseExams(new json.JsonArray(bodyJson.getJSONArray("exams").toString())); // parse exams JSON to Exam object

                        List<DateRange> terms = new WilmaJsonMapper().parseTerms(new json.JsonArray(bodyJson.getJSONArray("terms").toString())); // parse terms JSON to DateRange object

                        new StringBuilder().append("Terms Length API: ").append(terms.size()); // builds the term count message

                        // deliver success result
                        apiKeyRequest.authFlow.callback.onExamsLoaded(exams, terms, response.code());
                    }

                    // Any other Body not being JSON -> Deliver code 700
                    else {

                        HashMap<String, String> errorsMap = new HashMap<>();
                        errorsMap.put("JSON Parse Error", "Can't parse json from Server Response!: " + body);

                        apiKeyRequest.authFlow.callback.deliverResult(errorsMap, 700);

                    }
                }

            }

        } catch (JSONException jsonException) {
            // JSONException has to stay before the Exception catch. Otherwise it would be
            // unreachable and the file would not compile.
            jsonException.fillInStackTrace();
            jsonException.printStackTrace();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("JSONException", jsonException.getMessage());

            apiKeyRequest.authFlow.callback.deliverResult(errors, 700); // Failed to parse JSON, deliver code 700
        } catch (Exception j) {
            // Any other exception from reading or parsing, including one from the parsers above,
            // ends here as 700 with its message.
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", j.getMessage());
            j.printStackTrace();
            j.fillInStackTrace();

            apiKeyRequest.authFlow.callback.deliverResult(errors, 700); // deliver code 700
        }

    }

}
