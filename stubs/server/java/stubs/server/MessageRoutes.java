package stubs.server;

import com.google.gson.*;
import java.util.*;

import static stubs.server.SchoolServiceStandIn.*;

/**
 * The stand-in's message pieces for composing: the classes a teacher may write to (with their
 * students) in the recipients answer. Registered beside the other route classes.
 */
final class MessageRoutes {

    private MessageRoutes() { }

    static void register(SchoolServiceStandIn s) {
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
