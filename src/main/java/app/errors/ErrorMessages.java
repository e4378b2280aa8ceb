package app.errors;

import ev.s_2;

import tu.b_2;

public class ErrorMessages {

    /**
     * Never throws. Any failure reading or parsing the response yields the fixed text "Unknown
     * error".
     */
    public static String extractCause(s_2<?> response) {
        try {
            return new b_2(response.d().l()).h("cause");
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown error";
        }

    }
}
