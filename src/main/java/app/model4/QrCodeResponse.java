package app.model4;

import ej.c_2;

public class QrCodeResponse {
    @c_2("qrcode")
    private String qrCode;

    public String getQrCode() {
        return qrCode;
    }

}
