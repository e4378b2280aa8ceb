package stubs.server;

import com.google.gson.*;
import java.util.*;

import static stubs.server.SchoolServiceStandIn.*;

/**
 * The stand-in's message pieces for composing and events: the classes a teacher may write to
 * (with their students) in the recipients answer, and the events a message invites to (its
 * "EventIDs"), each with the viewer's state from who joined through /events/participate.
 * SchoolRoutes' recipients and message answers use them.
 */
final class MessageRoutes {

    private MessageRoutes() { }

    /** The EventData of a message for viewer: its events, each available, taken by the viewer (cancellable) or full. */
    static JsonObject eventData(SchoolServiceStandIn s, JsonObject m, JsonObject viewer) {
        JsonArray events = new JsonArray();
        for (JsonElement id : m.getAsJsonArray("EventIDs")) {
            for (JsonElement e : s.data.getAsJsonArray("Events")) {
                if (!e.getAsJsonObject().get("EventID").equals(id)) continue;
                JsonObject event = e.getAsJsonObject().deepCopy();
                JsonObject people = event.has("participants") ? event.remove("participants").getAsJsonObject() : new JsonObject();
                int count = 0;
                for (String who : people.keySet()) count += people.get(who).getAsInt();
                event.addProperty("MsgID", str(m, "Id"));
                event.addProperty("Subject", str(m, "Subject"));
                event.addProperty("PeopleCount", count);
                event.addProperty("State", people.has(str(viewer, "login")) ? "selected-cancellable" : people.size() > 0 ? "full" : "available");
                event.addProperty("CanDismissEvent", true);
                events.add(event);
            }
        }
        return obj("MustApply", true, "Events", events);
    }

    /** The classes of the school with their students (ClassRecipient / StudentRecipient fields), in class order. */
    static JsonArray classes(SchoolServiceStandIn s) {
        Map<String, JsonArray> students = new TreeMap<>();
        for (JsonObject u : s.users.values()) {
            if (u.get("Type").getAsInt() != 2) continue;
            students.computeIfAbsent(str(u, "Class") + "\u0000" + str(u, "ClassId"), k -> new JsonArray())
                    .add(obj("Id", str(u, "PrimusId"), "Caption", str(u, "Class"), "StudentTitle", str(u, "Name"), "studentAllowed", true, "parentAllowed", true));
        }
        return each(students.entrySet(), e -> {
            String[] classAndId = e.getKey().split("\u0000");
            return obj("Id", classAndId[1], "Caption", classAndId[0], "ClassTitle", classAndId[0], "classAllowed", true, "StudentRecords", e.getValue());
        });
    }
}
