/*
 * Gson model that carries only the success flag of a server reply.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
