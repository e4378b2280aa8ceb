/*
 * Reads the "cause" string from the JSON body of a failed Retrofit response, returning "Unknown
 * error" if reading or parsing fails.
 */
package app.errors;

import retrofit2.Response;

import org.json.JSONObject;

public class ErrorMessages {

    public static String extractCause(Response<?> response) {
        try {
            // Any failure here ends in the fallback text: a missing error body, unreadable
            // content, invalid JSON or a missing "cause" key.
            return new JSONObject(response.errorBody().string()).getString("cause");
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown error";
        }

    }
}
