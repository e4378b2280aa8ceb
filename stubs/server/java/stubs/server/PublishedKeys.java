package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The app's backend decorates the message recipients with the public keys its users have published
 * (keys/add, kept in {@link SchoolServiceStandIn#publicKeys} under "kc-PrimusId"): a person with a
 * key carries encryption, pgpKeys and pgpNames, which the compose screen's encryption reads.
 */
public final class PublishedKeys {
    private PublishedKeys() { }

    /** The recipient record of user u, with u's published key when there is one. */
    static JsonObject of(SchoolServiceStandIn s, JsonObject u, JsonObject record) {
        JsonObject key;
        synchronized (s) { key = s.publicKeys.get("kc-" + u.get("PrimusId").getAsInt()); }
        if (key == null) return record;
        JsonArray keys = new JsonArray(), names = new JsonArray();
        keys.add(key.get("publicKey"));
        names.add(key.get("userID"));
        record.addProperty("encryption", true);
        record.add("pgpKeys", keys);
        record.add("pgpNames", names);
        return record;
    }

    /** Whether the user with that Primus id has published a key. */
    public static boolean published(SchoolServiceStandIn s, int primusId) {
        synchronized (s) { return s.publicKeys.containsKey("kc-" + primusId); }
    }
}
