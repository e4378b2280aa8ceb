/*
 * Static helpers for server data: one reports whether a JSON response carries an encryptMethod
 * key, the other pulls text hidden by inline styles out of a message's HTML.
 */
package app.chat;

import java.util.ArrayList;

import app.model2.Message2;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.json.JSONObject;

import org.json.JSONException;

public class ResponseParser {

    /**
     * Any input that does not parse as a JSON object gives false instead of throwing.
     */
    public static boolean isEncryptedResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            return jsonObject.has("encryptMethod");
        } catch (JSONException e) {
            return false;
        }
    }

    public static String getHiddenText(Message2 message) {
        String content = message.getContentHtml();
        Element document = Jsoup.parse(content);
        // Both lookups need the style attribute to match exactly, including the trailing
        // semicolon.
        ArrayList<Element> newGuardian = document.getElementsByAttributeValue("style", "display:none;alrara:yes;");
        ArrayList<Element> fontSize0Txt = document.getElementsByAttributeValue("style", "font-size:0em;");
        // The font-size:0em element wins over the display:none one; only the first match is read,
        // and an empty string comes back when neither is found.
        return fontSize0Txt.size() > 0 ? fontSize0Txt.get(0).wholeText() : newGuardian.size() > 0 ? newGuardian.get(0).wholeText() : "";
    }

}
