/*
 * Holds two server error-code strings and turns the error body of a failed Retrofit response into
 * an ErrorResponse through the converter of WilmaClient2.client.
 */
package app.auth2;

import retrofit2.Response;

import java.lang.annotation.Annotation;

import app.model4.ErrorResponse;

import app.wilma.WilmaClient2;

public class AuthErrors {

    public static String emailNotVerifiedError = "LOGIN_FAILED_EMAIL_NOT_VERIFIED";

    public static String authRequiredError = "AUTHORIZATION_REQUIRED";

    public static ErrorResponse parseError(Response<?> res) {
        try {
            // Any exception during conversion is swallowed and an ErrorResponse built from null is
            // returned.
            return (ErrorResponse) WilmaClient2.client.responseBodyConverter(ErrorResponse.class, new Annotation[0]).convert(res.errorBody());
        } catch (Exception e) {
            return new ErrorResponse(null);
        }
    }

}
