package app.chat;

import java.util.ArrayList;

import app.model2.Message2;
import uu.a_2;
import xu.h_2;
import tu.b_2;

import org.json.JSONException;

public class ResponseParser {

    /**
     * Input that doesn't parse as JSON counts as not encrypted.
     */
    public static boolean isEncryptedResponse(String response) {
        try {
            b_2 jsonObject = new b_2(response);
            return jsonObject.i("encryptMethod");
        } catch (JSONException e) {
            return false;
        }
    }

    public static String getHiddenText(Message2 e) {
        String content = e.getContent();
        h_2 document = a_2.a(content);
        ArrayList<h_2> newGuardian = document.x0("style", "display:none;alrara:yes;");
        ArrayList<h_2> fontSize0Txt = document.x0("style", "font-size:0em;");
        // The font-size:0em element wins over the display:none marker. An empty string is returned
        // when neither is present.
        return fontSize0Txt.size() > 0 ? fontSize0Txt.get(0).X0() : newGuardian.size() > 0 ? newGuardian.get(0).X0() : "";
    }

}
