/*
 * Gson-mapped request body pairing a form key with a Payload of a one-time code and session name,
 * serialized under the JSON keys formkey, payload, otp and sessionName.
 */
package app.form;

import com.google.gson.annotations.SerializedName;

public class FormData {
    @SerializedName("formkey")
    private String formKey;
    @SerializedName("payload")
    private Payload payload;

    public FormData(String formKey, Payload payload) {
        this.formKey = formKey;
        this.payload = payload;
    }

    public String getFormKey() {
        return formKey;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * Payload has no getters, so its values leave only through serialization.
     */
    public static class Payload {
        @SerializedName("otp")
        private String otp;
        @SerializedName("sessionName")
        private String sessionName;

        public Payload(String otp, String sessionName) {
            this.otp = otp;
            this.sessionName = sessionName;
        }
    }
}
