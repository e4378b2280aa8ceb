/*
 * Reads a handshake JSON object into a session id, an array of upgrade names and two ping timing
 * values.
 */
package socket;

import json.JsonArray;
import json.JsonObjectWrapper;

public class Handshake {

    public String sid;
    public String[] upgrades;

    public long pingInterval;
    public long pingTimeout;

    /**
     * Wraps the raw text and delegates, so malformed JSON surfaces as JSONException.
     */
    Handshake(String json) throws org.json.JSONException {
        this(new JsonObjectWrapper(json));
    }

    Handshake(JsonObjectWrapper json) {

        // Upgrade names are copied in order into a plain array before any field is assigned.
        JsonArray ups = json.getArray("upgrades");
        int upCount = ups.length();
        String[] upArr = new String[upCount];
        for (int i = 0; i < upCount; i += 1) {
            upArr[i] = ups.getString(i);
        }

        this.sid = json.getString("sid");
        this.upgrades = upArr;
        this.pingInterval = json.getLong("pingInterval");
        this.pingTimeout = json.getLong("pingTimeout");
    }
}
