/*
 * Gson-mapped wrapper holding the ApiError read from the JSON "error" field; the constructor also
 * builds one directly.
 */
package app.model4;

import com.google.gson.annotations.SerializedName;

import errors.ApiError;

public class ErrorResponse {
    @SerializedName("error")
    private ApiError error;

    public ErrorResponse(ApiError error) {
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }
}
