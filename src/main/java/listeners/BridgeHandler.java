/*
 * Dispatches each incoming watch message by its type string to one BridgeListener call and passes
 * along the watch's reply address; it keeps no state, so each call stands alone.
 */
package listeners;

import bridge.FoodcardData;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import replies.EmptyData;

/**
 * Routes a message received from the watch to the BridgeListener method for its type. Messages
 * without a type, or of a type this phone app does not know (a newer watch app), get no reply.
 */
public class BridgeHandler {

    /**
     * data is the message parsed as the common FoodcardData; json is the same message as
     * received, read again as the specific request type where one has fields of its own.
     */
    public static void handle(FoodcardData data, String json, String replyTo, BridgeListener listener) {
        // Switching on a null String would throw NullPointerException, so untyped or unparsed
        // messages return here without a reply.
        if (data == null || data.getType() == null) {
            return;
        }
        switch (data.getType()) {
            case FoodcardData.TYPE_FOODCARD:
                listener.requestFoodcard(replyTo);
                break;
            case FoodcardData.TYPE_PROFILE:
                listener.requestProfile(replyTo);
                break;
            case FoodcardData.TYPE_EMPTY:
                EmptyData request;
                try {
                    // Only this type needs a second parse; a malformed body throws
                    // JsonParseException, of which JsonSyntaxException is a subclass, and is
                    // dropped without a reply.
                    request = new Gson().fromJson(json, EmptyData.class);
                } catch (JsonParseException e) {
                    return;
                }
                listener.sendReply(request, replyTo);
                break;
            default:
                break;
        }
    }
}
