package stubs.server;

import com.google.gson.JsonObject;

import static stubs.server.SchoolServiceStandIn.*;

/**
 * The child-account sign-in of the stand-in (the app's child server, R.string.alrara_child_wilmaserver,
 * reached through a HostProxy): a child account the backend's children/create made signs in
 * with its user name and password through the school sign-in (/login/session, /login) and acts as
 * the pupil it was made for. A new account's password was picked by the guardian, so the first
 * sign-in answers alrara-child-2 until the child has set its own (backend children/password).
 */
public final class ChildSignInRoutes {

    private ChildSignInRoutes() { }

    /** /login for a user name that is a child account's. */
    static Reply login(SchoolServiceStandIn s, Req q, JsonObject child) {
        if (!str(child, "pwd").equals(q.param("Password"))) return new Reply(401, obj("LoginResult", "Failed", "message", "Invalid username or password"));
        refuse(child.has("resetRequired") && child.get("resetRequired").getAsBoolean(), 403, "alrara-child-2", "Set a new password for this child account first");
        return SchoolRoutes.newSession(s, s.userById(child.get("childSlugID").getAsInt()));
    }

    /**
     * Adds the child account a guardian's children/create would store (for tests and runs that
     * start at the child's sign-in) and returns its user name.
     */
    public static String addChildAccount(SchoolServiceStandIn s, String parent, String pupil, String password) {
        synchronized (s) {
            JsonObject kid = s.users.get(pupil);
            refuse(!strings(s.users.get(parent).getAsJsonArray("children")).contains(pupil), 403, "alrara-child-api-3", "Not a child of this account");
            String username = str(kid, "Name").toLowerCase().replaceAll("[^a-z0-9]+", ".") + "." + s.nextId++;
            s.children.put(username, obj("parentUsername", parent, "wilmaServer", s.baseUrl(), "childSlugID", kid.get("PrimusId").getAsInt(),
                    "childName", str(kid, "Name"), "childUsername", username, "setupcomplete", true, "resetRequired", true,
                    "keyChainId", "kc-" + kid.get("PrimusId").getAsInt(), "pwd", password));
            return username;
        }
    }
}
