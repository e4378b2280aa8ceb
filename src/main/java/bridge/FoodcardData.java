/*
 * Base class of the watch bridge messages: each carries its kind in the serialized "type" field
 * and turns itself into JSON through toString. Subclasses pass one of the TYPE_ constants to the
 * protected constructor and add their own fields, which Gson writes next to "type".
 */
package bridge;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * One message on the watch bridge path "communicationBridge/v1", as UTF-8 JSON. Every message
 * names its kind in "type": the watch sends a bare request of a kind, and the phone answers with
 * a reply of the same kind (replies.QrResult, replies.ProfileResult, replies.EmptyData) that adds
 * its own fields.
 */
public class FoodcardData {
    /** The food card: the watch asks for it, QrResult answers. */
    public static final String TYPE_FOODCARD = "foodcard";
    /** The current profile: the watch asks for it, ProfileResult answers. */
    public static final String TYPE_PROFILE = "profile";
    /** A ping: the watch checks that the phone app answers, EmptyData answers. */
    public static final String TYPE_EMPTY = "empty";

    /**
     * The JSON key stays "type" even if the Java field is renamed, so messages keep the form the
     * other side reads.
     */
    @SerializedName("type")
    private String type;

    /**
     * Protected, so a message is created only by a subclass or from within this package, always
     * with a kind.
     */
    protected FoodcardData(String type) {
        this.type = type;
    }

    /**
     * Null when the message carried no "type".
     */
    public String getType() {
        return type;
    }

    /**
     * The JSON sent to the watch. It is built from the runtime class, so a reply's own fields are
     * included.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
