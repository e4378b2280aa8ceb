package app.model4;

import ej.c_2;

import errors.ApiError;

public class ErrorResponse {
    @c_2("error")
    private ApiError error;

    public ErrorResponse(ApiError error) {
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }
}
