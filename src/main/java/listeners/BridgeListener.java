/*
 * Declares the three phone-side actions that BridgeHandler dispatches watch requests to, one for
 * each known message type.
 */
package listeners;

import replies.EmptyData;

/**
 * What the phone does for each kind of watch request; BridgeHandler picks the method. replyTo is
 * the node id of the watch that asked, and each method sends its reply there.
 */
public interface BridgeListener {
    void requestFoodcard(String replyTo);

    void requestProfile(String replyTo);

    void sendReply(EmptyData returnData, String replyTo);
}
