package app.form;

import ej.c_2;

public class FormData {
    @c_2("formkey")
    private String formKey;
    @c_2("payload")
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

    public static class Payload {
        @c_2("otp")
        private String otp;
        @c_2("sessionName")
        private String sessionName;

        public Payload(String otp, String sessionName) {
            this.otp = otp;
            this.sessionName = sessionName;
        }
    }
}
