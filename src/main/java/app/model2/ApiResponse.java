package app.model2;

import json.SerializedName;

/**
 * If success is never set, it reads false.
 */
public class ApiResponse {
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
