/*
 * Maps the JSON body of a server error response onto fields through Gson; callers read its code
 * and message.
 */
package errors;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-filled error body. statusCode and name are parsed but have no getters here.
 */
public class ApiError {
    /**
     * Field names follow the JSON keys through SerializedName, so renaming a field does not change
     * what Gson reads.
     */
    @SerializedName("statusCode")
    private int statusCode;

    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String name;

    @SerializedName("message")
    private String message;

    public String getCode() {
        return code;
    }


    public String getMessage() {
        return message;
    }

}
