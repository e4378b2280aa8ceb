/*
 * Gson-mapped response exposing the JSON "qrcode" string.
 */
package app.model4;

import com.google.gson.annotations.SerializedName;

public class QrCodeResponse {
    @SerializedName("qrcode")
    private String qrCode;

    public String getQrCode() {
        return qrCode;
    }

}
