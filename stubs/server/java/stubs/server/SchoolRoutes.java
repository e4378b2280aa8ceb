package stubs.server;

import com.google.gson.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.imageio.ImageIO;

import static stubs.server.SchoolServiceStandIn.*;

/** The school server's paths (sign-in, messages, schedule, exams, ...) of the stand-in. */
final class SchoolRoutes {
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private SchoolRoutes() { }

    static void register(SchoolServiceStandIn s) {
        s.school("POST", "/login/session", Auth.PUBLIC, q -> {
            String id = randomHex(16);
            s.loginSessions.put(id, q.param("Login") == null ? "" : q.param("Login"));
            // A sign-in for a named user does not renew an expired password (it answers misc-08); the
            // password change opens its login session without a user and may sign such a user in.
            return ok("loginResult", id, "passwordRenewNotAllowed", q.param("Login") != null);
        });
        s.school("POST", "/login", Auth.PUBLIC, q -> {
            String sid = q.param("SESSIONID");
            if (sid != null && !sid.isEmpty() && s.loginSessions.remove(sid) == null) return new Reply(401, obj("LoginResult", "Failed", "message", "The login session has expired"));
            JsonObject u = s.users.get(q.need("Login"));
            if (u == null && s.children.containsKey(q.param("Login"))) return ChildSignInRoutes.login(s, q, s.children.get(q.param("Login")));
            if (u == null || !str(u, "password").equals(q.param("Password"))) return new Reply(401, obj("LoginResult", "Failed", "message", "Invalid username or password"));
            refuse(u.has("passwordExpired") && !"false".equals(q.param("passwordRenewNotAllowed")), 403, "misc-08", "The password has expired and has to be changed");
            return signedIn(s, u, q);
        });
        s.school("POST", "/login/mfa", Auth.PUBLIC, q -> {
            // The MFA session (from the sign-in reply) travels in the Cookie header; MFAFormKey comes as formkey.
            String mfa = s.mfaPending.keySet().stream().filter(k -> s.mfaPending.get(k)[1].equals(q.param("formkey")) && q.cookieHeader.contains(k)).findFirst().orElse(null);
            refuse(mfa == null, 401, "common-15", "The MFA session has expired; sign in again");
            String[] pending = s.mfaPending.get(mfa);
            String code = str(JsonParser.parseString(q.need("payload")).getAsJsonObject(), "otp");
            if (!str(s.users.get(pending[0]), "mfaCode").equals(code)) {
                pending[2] = String.valueOf(Integer.parseInt(pending[2]) + 1);
                if (pending[2].equals("5")) s.mfaPending.remove(mfa); // five wrong codes end the MFA session
                return ok("valid", false, "message", "Wrong code");
            }
            s.mfaPending.remove(mfa);
            return newSession(s, s.users.get(pending[0]));
        });
        s.school("POST", "/login/oidc", Auth.PUBLIC, q -> {
            // The e-mail is read from the token's payload as it stands, with no check of its
            // signature, issuer, audience or expiry, where an OpenID Connect relying party
            // validates the ID token before trusting its claims. The first user whose e-mail
            // matches, ignoring case, is signed in.
            String email = jwtClaim(q.need("id_token"), "email");
            for (JsonObject u : s.users.values()) if (email != null && email.equalsIgnoreCase(str(u, "email"))) return signedIn(s, u, q);
            return new Reply(401, obj("LoginResult", "Failed", "message", "No user for this identity"));
        });
        s.school("GET", "/index_json", Auth.PUBLIC, q -> {
            if (q.cookies.containsKey(SchoolServiceStandIn.SESSION_COOKIE)) {
                s.requireSession(q, q.cookies.get(SchoolServiceStandIn.SESSION_COOKIE));
                s.actAs(q, null);
                return ok(s.userJson(q.session, q.actAs));
            }
            return ok("LoginResult", "Failed", "School", str(s.data, "School"), "ApiVersion", s.data.get("ApiVersion").getAsInt(),
                    "oidc_providers", s.data.get("oidc_providers"));
        });
        s.school("POST", "/passwd", Auth.SESSION, q -> {
            checkFormKey(q);
            refuse(!str(q.user, "password").equals(q.param("oldPassword")), 403, "passwd-01", "The old password is wrong");
            String next = q.need("newPassword");
            refuse(!next.equals(q.param("newPasswordAgain")) || next.length() < 8, 400, "passwd-02", "The new passwords differ or are shorter than 8 characters");
            q.user.addProperty("password", next);
            q.user.remove("passwordExpired");
            return ok("status", "ok", "message", "Password changed");
        });
        s.school("POST", "/password/reset", Auth.PUBLIC, q -> {
            JsonObject u = s.users.get(q.need("username"));
            refuse(u == null || !q.need("email").equalsIgnoreCase(str(u, "email")), 404, "reset-01", "No user with this name and e-mail address");
            u.addProperty("resetRequested", now("yyyy-MM-dd HH:mm"));
            return ok("status", "ok", "message", "A reset link was sent to " + str(u, "email"));
        });
        s.school("GET", "/profiles/photo/{type}/{id}", Auth.SESSION, q -> Reply.bytes(png(q.param("type") + q.param("id")), "image/png"));
        s.school("GET", "/messages/list", Auth.SESSION, q -> {
            String folder = q.param("folder");
            JsonArray list = new JsonArray();
            List<Integer> ids = new ArrayList<>(box(s, q).keySet());
            ids.sort((a, b) -> str(s.messages.get(b), "TimeStamp").compareTo(str(s.messages.get(a), "TimeStamp")));
            for (int id : ids) {
                String f = box(s, q).get(id)[0];
                if (folder != null ? f.equals(folder) : !f.equals("trash") && !f.equals("drafts")) list.add(message(s, q.user, id, false));
            }
            return ok("Messages", list);
        });
        for (String path : new String[]{"/messages/{id}", "/messages/drafts/{id}"}) {
            s.school("GET", path, Auth.SESSION, q -> ok("Messages", List.of(message(s, q.user, own(s, q, q.needInt("id")), true))));
        }
        for (String[] action : new String[][]{{"archive", "archive"}, {"unarchive", "inbox"}, {"read", null}, {"delete", "trash"}}) {
            s.school("POST", "/messages/" + action[0], Auth.SESSION, q -> {
                checkFormKey(q);
                List<String> ids = q.params("id");
                refuse(ids.isEmpty(), 400, "common-400", "Missing field id");
                List<String> token = new ArrayList<>(List.of(str(q.user, "login")));
                for (String id : ids) {
                    String[] entry = box(s, q).get(own(s, q, Integer.parseInt(id.trim())));
                    if (action[1] == null) {
                        entry[1] = "0";                       // read
                    } else if (action[1].equals("inbox")) {
                        entry[0] = entry[2];                  // unarchive: back to inbox / outbox
                    } else if (!entry[0].equals("trash")) {
                        token.add(id.trim() + ":" + entry[0]); // delete remembers the folder for restore
                        entry[0] = action[1];
                    }
                }
                if (action[0].equals("delete")) {
                    String t = randomHex(12);
                    s.deleteTokens.put(t, token.toArray(new String[0]));
                    return ok("deleteToken", t, "deleted", ids.size());
                }
                return ok("status", "ok", "count", ids.size());
            });
        }
        s.school("POST", "/messages/restore", Auth.SESSION, q -> {
            String[] token = s.deleteTokens.remove(q.need("deleteToken"));
            refuse(token == null || !token[0].equals(str(q.user, "login")), 404, "common-404", "Nothing to restore for this token");
            for (int i = 1; i < token.length; i++) {
                String[] idFolder = token[i].split(":");
                box(s, q).get(Integer.parseInt(idFolder[0]))[0] = idFolder[1];
            }
            return ok("queued", false, "restored", token.length - 1);
        });
        s.school("POST", "/messages/send", Auth.SESSION, q -> compose(s, q, false));
        s.school("POST", "/messages/drafts/save", Auth.SESSION, q -> compose(s, q, true));
        s.school("POST", "/messages/{id}/reply", Auth.SESSION, q -> {
            checkFormKey(q);
            JsonObject m = s.messages.get(own(s, q, q.needInt("id")));
            if (!m.has("ReplyList")) m.add("ReplyList", new JsonArray());
            JsonObject reply = obj("Id", String.valueOf(m.getAsJsonArray("ReplyList").size() + 1), "ContentHtml", q.need("Body"),
                    "TimeStamp", now("yyyy-MM-dd HH:mm"), "From", str(q.user, "login"));
            m.getAsJsonArray("ReplyList").add(reply);
            s.boxes.forEach((login, box) -> { // the others get the message as new again, out of their archive
                String[] e = login.equals(str(q.user, "login")) ? null : box.get(m.get("Id").getAsInt());
                if (e != null) e[1] = "1";
                if (e != null && e[0].equals("archive")) e[0] = e[2];
            });
            return ok(replyJson(s, reply));
        });
        s.school("GET", "/messages/recipients/teachers", Auth.SESSION, q -> ok("Teachers", teachers(s, null, "recipient")));
        s.school("GET", "/messages/recipients/classteachers", Auth.SESSION, q -> ok("Teachers", teachers(s, q.actAs, "recipient")));
        s.school("GET", "/messages/recipients", Auth.SESSION, q -> ok("recipients", recipients(s, q)));
        s.school("GET", "/schedule", Auth.SESSION, q -> {
            LocalDate start = dateParam(q.param("date"));
            LocalDate end = q.param("end") == null ? monday(start).plusDays(6) : dateParam(q.param("end"));
            start = q.param("end") == null ? monday(start) : start;
            return ok("Schedule", reservations(s, q.actAs, start, end), "Terms", s.data.get("Terms"));
        });
        s.school("GET", "/schedule/index_json", Auth.SESSION, q -> {
            JsonObject who = q.param("p") == null ? q.actAs : s.userById(q.needInt("p"));
            refuse(who == null || (who != q.user && !strings(q.user.getAsJsonArray("children")).contains(str(who, "login")) && !teaches(s, q.user, who)), 403, "common-18", "No such role for this user");
            LocalDate start = dateParam(q.param("start"));
            LocalDate end = q.param("end") == null ? start : dateParam(q.param("end"));
            return ok("schedule", dayPlans(s, who, start, end), "terms", s.data.get("Terms"));
        });
        s.school("GET", "/schedule/print", Auth.SESSION, q -> {
            LocalDate monday = monday(dateParam(q.param("date")));
            List<String> lines = new ArrayList<>(List.of(str(q.actAs, "Name") + " - week of " + monday.format(DMY)));
            for (JsonElement r : reservations(s, q.actAs, monday, monday.plusDays(6))) {
                JsonObject o = r.getAsJsonObject();
                lines.add(o.getAsJsonArray("Dates").get(0).getAsString() + " " + str(o, "Start") + "-" + str(o, "End") + " "
                        + str(o.getAsJsonArray("Groups").get(0).getAsJsonObject(), "FullCaption"));
            }
            return Reply.bytes(pdf(lines), "application/pdf");
        });
        s.school("GET", "/exams", Auth.SESSION, q -> ok("Exams", exams(s, q.actAs)));
        s.school("GET", "/attendance/index_json", Auth.SESSION, q -> {
            boolean excuse = false;
            for (JsonElement o : observations(q.actAs)) excuse |= o.getAsJsonObject().has("allowSaveExcuse") && o.getAsJsonObject().get("allowSaveExcuse").getAsBoolean();
            return ok("Observations", observations(q.actAs), "ExcuseAllowed", excuse && q.user.get("Type").getAsInt() == 4);
        });
        s.school("POST", "/events/participate", Auth.SESSION, q -> {
            checkFormKey(q);
            String action = q.need("action");
            refuse(!List.of("apply", "cancel", "alterpersoncount", "dismiss", "canceldismiss").contains(action), 400, "events-01", "Unknown action " + action);
            JsonObject event = null;
            for (JsonElement e : s.data.getAsJsonArray("Events")) event = e.getAsJsonObject().get("EventID").getAsString().equals(q.need("EventID")) ? e.getAsJsonObject() : event;
            refuse(event == null, 404, "events-02", "No such event");
            JsonObject people = event.has("participants") ? event.getAsJsonObject("participants") : new JsonObject();
            event.add("participants", people);
            String who = str(q.user, "login");
            if (action.equals("cancel") || action.equals("dismiss")) {
                people.remove(who);
            } else if (!action.equals("canceldismiss")) {
                people.addProperty(who, q.param("count") == null ? 1 : Integer.parseInt(q.param("count")));
            }
            return ok("status", "ok", "EventID", event.get("EventID"), "action", action, "participants", people);
        });
        s.school("GET", "/notifications/keys", Auth.SESSION, q -> {
            JsonArray keys = new JsonArray();
            s.devices.values().stream().filter(d -> str(d, "login").equals(str(q.user, "login"))).forEach(d -> keys.add(str(d, "id")));
            return ok("keys", keys);
        });
        for (String what : new String[]{"keys", "tokens"}) {
            s.school("POST", "/notifications/" + what + "/delete", Auth.SESSION, q -> {
                checkFormKey(q);
                String key = q.need(what.equals("keys") ? "key" : "token");
                JsonObject d = s.devices.get(key);
                // A token is removed after the keys, which may have taken it already: gone counts as removed.
                if (d == null && what.equals("tokens")) return ok("status", "ok");
                refuse(d == null || !str(d, "login").equals(str(q.user, "login")), 404, "common-404", "No such notification " + what.substring(0, 3));
                s.devices.remove(key);
                return ok("status", "ok");
            });
        }
        s.school("GET", "/schools", Auth.SESSION, q -> ok("Schools", List.of(obj("Id", 1, "Name", str(s.data, "School"), "Classes", classes(s)))));
        s.school("GET", "/schools/class", Auth.SESSION, q -> ok("ClassName", q.actAs.has("Class") ? str(q.actAs, "Class") : ""));
        s.school("GET", "/schools/{id}/classes", Auth.SESSION, q -> ok("Classes", q.needInt("id") == 1 ? classes(s) : new JsonArray()));
        s.school("GET", "/classes/{id}/students", Auth.SESSION, q -> {
            JsonArray out = new JsonArray();
            for (JsonObject u : s.users.values()) if (u.has("ClassId") && u.get("ClassId").getAsInt() == q.needInt("id")) out.add(obj("Id", u.get("PrimusId").getAsInt(), "Name", str(u, "Name")));
            return ok("Students", out);
        });
        s.school("GET", "/news", Auth.SESSION, q -> ok("News", s.data.get("News")));
        s.school("GET", "/news/{id}", Auth.SESSION, q -> {
            for (JsonElement n : s.data.getAsJsonArray("News")) if (n.getAsJsonObject().get("Id").getAsInt() == q.needInt("id")) return ok("News", List.of(n));
            throw new Fail(404, "common-404", "No such news item");
        });
        s.school("GET", "/groups", Auth.SESSION, q -> ok("Groups", groupsOf(s, q.actAs, true)));
        s.school("GET", "/groups/{id}", Auth.SESSION, q -> ok("Groups", List.of(course(s, group(s, q), true))));
        s.school("GET", "/rooms", Auth.SESSION, q -> ok("Rooms", s.data.get("Rooms")));
        s.school("GET", "/rooms/{id}/schedule", Auth.SESSION, q -> ok(dayPlan(s, q.needInt("id"), null, dateParam(q.param("date")))));
        s.school("GET", "/teachers", Auth.SESSION, q -> ok("Teachers", teachers(s, null, "list")));
        s.school("GET", "/teachers/{id}/schedule", Auth.SESSION, q -> {
            JsonObject t = s.userById(q.needInt("id"));
            refuse(t == null || t.get("Type").getAsInt() != 1, 404, "common-404", "No such teacher");
            return ok(dayPlan(s, null, t.get("PrimusId").getAsInt(), dateParam(q.param("date"))));
        });
        // Course trays: plain HTML pages; beyond the /selection/view list the markup is this stand-in's own (a tray heading, one
        // element per tray item with its state), which the app's src/main/assets/coursetray_parser/trayparser.js reads.
        s.school("GET", "/selection/view", Auth.SESSION, q -> page(each(s.data.getAsJsonArray("Trays"), t -> "<li class=\"list-group-item\"><a href=\""
                + str(t.getAsJsonObject(), "id") + "\">" + str(t.getAsJsonObject(), "title") + "</a></li>").asList().stream().map(JsonElement::getAsString).toList()));
        s.school("GET", "/selection/{tray}", Auth.SESSION, q -> page(trayPage(s, q, q.param("tray"))));
        s.school("GET", "/selection/{item}/details", Auth.SESSION, q -> page(trayPage(s, q, q.param("item")).stream().filter(li -> li.contains("data-id=\"" + q.param("item") + "\"")).toList()));
        s.school("GET", "/selection/{item}/info", Auth.SESSION, q -> page(trayPage(s, q, q.param("item"))));
        s.school("POST", "/selection/postback", Auth.SESSION, q -> {
            checkFormKey(q);
            String item = q.need("target");
            Set<String> chosen = s.traySelections.computeIfAbsent(str(q.actAs, "login"), k -> new LinkedHashSet<>());
            JsonObject group = trayGroup(s, item);
            long taken = group.getAsJsonArray("items").asList().stream().filter(i -> chosen.contains(str(i.getAsJsonObject(), "id"))).count();
            refuse(q.need("message").equals("pick-group") && !chosen.contains(item) && taken >= group.get("limit").getAsInt(), 409, "selection-01",
                    "At most " + str(group, "limit") + " choices in " + str(group, "name"));
            if (q.param("message").equals("pick-group")) chosen.add(item); else chosen.remove(item);
            return page(trayPage(s, q, item));
        });
        s.school("GET", "/grades", Auth.SESSION, q -> ok("Grades", q.actAs.has("grades") ? q.actAs.get("grades") : new JsonArray()));
    }


    static Reply signedIn(SchoolServiceStandIn s, JsonObject u, Req q) {
        if (str(u, "mfaCode") != null) {
            String mfaSession = randomHex(16);
            String formKey = "mfa:" + randomHex(12);
            s.mfaPending.put(mfaSession, new String[]{str(u, "login"), formKey, "0"});
            // MFASession is the cookie pair, as the app sends it back in the Cookie header and merges it with the code's cookies.
            Reply r = ok("LoginResult", "mfa-required", "MFASession", "MFASession=" + mfaSession, "MFAFormKey", formKey);
            r.setCookies().add("MFASession=" + mfaSession + "; Path=/; HttpOnly");
            return r;
        }
        return newSession(s, u);
    }

    static Reply newSession(SchoolServiceStandIn s, JsonObject u) {
        Session session = s.newSession(str(u, "login"));
        List<String> children = strings(u.getAsJsonArray("children"));
        Reply r = ok(s.userJson(session, children.isEmpty() ? u : s.users.get(children.get(0))));
        r.setCookies().add(SchoolServiceStandIn.cookieFor(session));
        return r;
    }

    static String jwtClaim(String jwt, String claim) {
        String[] parts = jwt.split("\\.");
        refuse(parts.length < 2, 400, "oidc-01", "id_token is not a JWT");
        JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return str(payload, claim);
    }


    static Map<Integer, String[]> box(SchoolServiceStandIn s, Req q) { return s.boxes.get(str(q.user, "login")); }
    /** The id, when the message is in the user's mailbox; else 404. */
    static int own(SchoolServiceStandIn s, Req q, int id) {
        refuse(!box(s, q).containsKey(id), 404, "common-404", "No such message: " + id);
        return id;
    }

    static String senderName(JsonObject u) { return u.has("Code") ? str(u, "Name") + " (" + str(u, "Code") + ")" : str(u, "Name"); }

    static JsonObject message(SchoolServiceStandIn s, JsonObject viewer, int id, boolean detail) {
        JsonObject m = s.messages.get(id);
        String[] entry = s.boxes.get(viewer.get("login").getAsString()).get(id);
        JsonObject from = s.users.get(str(m, "From"));
        List<String> names = new ArrayList<>();
        for (String to : strings(m.getAsJsonArray("To"))) names.add(s.users.containsKey(to) ? senderName(s.users.get(to)) : to);
        int replies = m.has("ReplyList") ? m.getAsJsonArray("ReplyList").size() : 0;
        JsonObject o = obj("Id", id, "Subject", str(m, "Subject"), "TimeStamp", str(m, "TimeStamp"), "Folder", entry[0],
                "SenderId", from.get("PrimusId").getAsInt(), "SenderType", from.get("Type").getAsInt(), "Sender", senderName(from),
                "Status", Integer.parseInt(entry[1]), "Replies", replies, "AllowForward", true, "AllowCollatedReply", m.has("CollatedReplies"),
                "RecipientCount", names.size(), "Recipients", names);
        if (m.has("EventIDs")) o.add("EventData", MessageRoutes.eventData(s, m, viewer));
        if (detail) {
            o.addProperty("ContentHtml", str(m, "ContentHtml"));
            JsonArray list = new JsonArray();
            if (m.has("ReplyList")) {
                for (JsonElement r : m.getAsJsonArray("ReplyList")) list.add(replyJson(s, r.getAsJsonObject()));
            }
            o.add("ReplyList", list);
        }
        return o;
    }

    static JsonObject replyJson(SchoolServiceStandIn s, JsonObject r) {
        JsonObject from = s.users.get(str(r, "From"));
        return obj("Id", str(r, "Id"), "ContentHtml", str(r, "ContentHtml"), "TimeStamp", str(r, "TimeStamp"),
                "SenderId", from.get("PrimusId").getAsInt(), "SenderType", from.get("Type").getAsInt(), "Sender", senderName(from));
    }

    /** Sends (or saves as a draft) the message of the form: Subject, Body (the HTML the app writes), Recipients "type:id", [DraftId]. */
    static Reply compose(SchoolServiceStandIn s, Req q, boolean draft) {
        checkFormKey(q);
        String login = str(q.user, "login");
        List<String> to = new ArrayList<>();
        for (String r : q.params("Recipients")) { // "type:id", a guardian replied to as "type:senderId_passwdId"
            JsonObject u = r.matches("(\\w+:)?\\d+(_\\d+)?") ? s.userById(Integer.parseInt(r.replaceAll("^\\w+:|_\\d+$", ""))) : null;
            refuse(u == null, 400, "messages-01", "Unknown recipient " + r);
            to.add(str(u, "login"));
        }
        refuse(!draft && to.isEmpty(), 400, "messages-02", "A message needs at least one recipient");
        String draftId = q.param("DraftId");
        if (draftId != null && !draftId.isEmpty()) {
            int old = own(s, q, Integer.parseInt(draftId.trim()));
            s.messages.remove(old);
            s.boxes.get(login).remove(old);
        }
        JsonObject m = obj("Id", s.nextId, "Subject", q.need("Subject"), "TimeStamp", now("yyyy-MM-dd HH:mm"),
                "From", login, "To", to, "ContentHtml", q.param("Body") == null ? "" : q.param("Body"), "Body", q.param("Body"));
        if ("true".equals(q.param("CollatedReplies")) || "1".equals(q.param("CollatedReplies"))) m.addProperty("CollatedReplies", true);
        int id = s.nextId++;
        if (draft) {
            s.messages.put(id, m);
            s.boxes.get(login).put(id, new String[]{"drafts", "0", "drafts"});
        } else {
            s.deliver(m, List.of());
        }
        return ok("Messages", List.of(message(s, q.user, id, true)));
    }

    /** Who the user may write to (parseGuardianAccess): the teachers, the user's own teachers, and for teachers the classes with their students. */
    static JsonObject recipients(SchoolServiceStandIn s, Req q) {
        JsonArray all = teachers(s, null, "record");
        JsonObject o = obj("IndexRecords", List.of(obj("Id", "teachers", "Caption", "Teachers", "ShowTeachers", true, "TeacherRecords", all)),
                "myTeachers", teachers(s, q.actAs, "record"));
        if (q.user.get("Type").getAsInt() == 1) o.getAsJsonArray("IndexRecords").get(0).getAsJsonObject().add("ClassRecords", MessageRoutes.classes(s));
        return o;
    }

    /** The teachers (of actAs's groups when given) as recipients (TeacherId...), records (Id, "Name (CODE)") or a list (Id, Name, Caption). */
    static JsonArray teachers(SchoolServiceStandIn s, JsonObject actAs, String form) {
        return each(s.users.values(), u -> {
            if (u.get("Type").getAsInt() != 1 || actAs != null && each(s.groups.values(), g -> inGroup(g, actAs) && inGroup(g, u) ? g : null).size() == 0) return null;
            return switch (form) {
                case "recipient" -> obj("TeacherId", u.get("PrimusId"), "TeacherName", str(u, "Name"), "TeacherCode", str(u, "Code"), "AllowTeacher", true);
                case "record" -> PublishedKeys.of(s, u, obj("Id", str(u, "PrimusId"), "Caption", senderName(u), "AllowTeacher", true));
                default -> obj("Id", u.get("PrimusId"), "Name", str(u, "Name"), "Caption", str(u, "Code"), "LongCaption", str(u, "Name"));
            };
        });
    }

    static JsonObject group(SchoolServiceStandIn s, Req q) {
        JsonObject g = s.groups.get(q.needInt("id"));
        refuse(g == null, 404, "common-404", "No such group");
        return g;
    }

    /** Whether teacher teaches the class of student: a group of the teacher has a student of that class. */
    static boolean teaches(SchoolServiceStandIn s, JsonObject teacher, JsonObject student) {
        return teacher.get("Type").getAsInt() == 1 && student.has("ClassId") && s.groups.values().stream().anyMatch(g -> inGroup(g, teacher)
                && g.getAsJsonArray("Students").asList().stream().anyMatch(id -> student.get("ClassId").equals(s.userById(id.getAsInt()).get("ClassId"))));
    }

    static boolean inGroup(JsonObject g, JsonObject u) {
        return g.getAsJsonArray(u.get("Type").getAsInt() == 1 ? "Teachers" : "Students").contains(u.get("PrimusId"));
    }

    static JsonArray groupsOf(SchoolServiceStandIn s, JsonObject u, boolean full) {
        return each(s.groups.values(), g -> inGroup(g, u) ? course(s, g, full) : null);
    }

    static JsonObject room(SchoolServiceStandIn s, JsonElement id) {
        return (JsonObject) each(s.data.getAsJsonArray("Rooms"), r -> r.getAsJsonObject().get("Id").equals(id) ? r : null).get(0);
    }

    /** A group in the course shape parseCourse reads; full adds homework, exams, students and diary. */
    static JsonObject course(SchoolServiceStandIn s, JsonObject g, boolean full) {
        JsonObject c = new JsonObject();
        for (String key : new String[]{"Id", "CourseId", "CourseName", "CourseCode", "Name", "Caption", "ShortCaption", "FullCaption", "StartDate", "EndDate", "Committed"}) c.add(key, g.get(key));
        c.add("Teachers", each(g.getAsJsonArray("Teachers"), t -> obj("Id", t, "Caption", str(s.userById(t.getAsInt()), "Code"), "LongCaption", str(s.userById(t.getAsInt()), "Name"))));
        c.add("Rooms", each(g.getAsJsonArray("Rooms"), r -> room(s, r)));
        if (full) {
            c.add("Homework", each(g.getAsJsonArray("Homework"), h -> obj("Date", examDate(str(h.getAsJsonObject(), "Date")), "Homework", str(h.getAsJsonObject(), "Homework"))));
            c.add("Diary", g.get("Diary"));
            c.add("Exams", each(g.getAsJsonArray("Exams"), e -> exam(s, g, e.getAsJsonObject(), null)));
            c.add("Students", each(g.getAsJsonArray("Students"), id -> {
                JsonObject u = s.userById(id.getAsInt());
                return obj("Id", id, "Name", str(u, "Name"), "Class", u.get("ClassId"), "ClassName", str(u, "Class"), "SchoolId", 1);
            }));
        }
        return c;
    }

    /** An exam of group g (parseExam), with the student's grade when one is given. */
    static JsonObject exam(SchoolServiceStandIn s, JsonObject g, JsonObject e, JsonObject student) {
        JsonObject o = obj("Id", e.get("ExamId"), "ExamId", e.get("ExamId"), "Course", str(g, "Name"), "CourseId", g.get("CourseId"), "CourseTitle", str(g, "FullCaption"),
                "Name", str(e, "Name"), "Date", examDate(str(e, "Date")), "Info", str(e, "Info"));
        JsonObject grades = student == null ? new JsonObject() : student.getAsJsonObject("examGrades");
        if (grades.has(str(e, "ExamId"))) grades.getAsJsonObject(str(e, "ExamId")).entrySet().forEach(x -> o.add(x.getKey(), x.getValue()));
        o.add("Teachers", teacherRecords(s, g));
        return o;
    }

    /** The teachers of group g as the app's TeacherRecipient reads them (TeacherId, TeacherName, TeacherCode). */
    static JsonArray teacherRecords(SchoolServiceStandIn s, JsonObject g) {
        return each(g.getAsJsonArray("Teachers"), t -> obj("TeacherId", t, "TeacherName", str(s.userById(t.getAsInt()), "Name"), "TeacherCode", str(s.userById(t.getAsInt()), "Code")));
    }

    /** An exam's or homework's date: yyyy-MM-dd, or "today+N" for N days from today (so that coming exams stay coming). */
    static String examDate(String date) {
        return date.startsWith("today+") ? LocalDate.now().plusDays(Integer.parseInt(date.substring(6))).toString() : date;
    }

    /** The exams of u's groups (with u's grades for a student), by date. */
    static JsonArray exams(SchoolServiceStandIn s, JsonObject u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : s.groups.values()) {
            if (inGroup(g, u)) g.getAsJsonArray("Exams").forEach(e -> list.add(exam(s, g, e.getAsJsonObject(), u.get("Type").getAsInt() == 2 ? u : null)));
        }
        list.sort(Comparator.comparing(e -> str(e, "Date")));
        return each(list, e -> e);
    }

    static JsonArray observations(JsonObject u) { return u.has("observations") ? u.getAsJsonArray("observations").deepCopy() : new JsonArray(); }

    /** Reservations (parseReservation) of u's groups' lesson slots, each with its dates in [start, end]. */
    static JsonArray reservations(SchoolServiceStandIn s, JsonObject u, LocalDate start, LocalDate end) {
        JsonArray out = new JsonArray();
        for (JsonObject g : s.groups.values()) {
            int i = 0;
            for (JsonElement slotElement : inGroup(g, u) ? g.getAsJsonArray("slots") : new JsonArray()) {
                JsonObject slot = slotElement.getAsJsonObject();
                int day = slot.get("Day").getAsInt(), from = minutes(str(slot, "Start")), to = minutes(str(slot, "End")), id = g.get("Id").getAsInt() * 100 + ++i;
                List<String> dates = new ArrayList<>();
                for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
                    if (d.getDayOfWeek().getValue() == day && !d.isBefore(LocalDate.parse(str(g, "StartDate"))) && !d.isAfter(LocalDate.parse(str(g, "EndDate")))) dates.add(d.format(DMY));
                }
                if (dates.isEmpty()) continue;
                out.add(obj("ReservationID", id, "ScheduleID", g.get("Id"), "Day", day, "Start", str(slot, "Start"), "End", str(slot, "End"), "Color", str(slot, "Color"),
                        "X1", (day - 1) * 2000, "Y1", (from - 480) * 10, "X2", day * 2000, "Y2", (to - 480) * 10, "Class", classes(s, g),
                        "AllowEdit", false, "AllowAddMoveRemove", false, "Groups", List.of(course(s, g, false)), "Dates", dates));
            }
        }
        return out;
    }

    /** Day plans (parseSchedulePlan): for each day of [start, end], that day's reservations. */
    static JsonArray dayPlans(SchoolServiceStandIn s, JsonObject u, LocalDate start, LocalDate end) {
        return each(start.datesUntil(end.plusDays(1)).toList(), d -> obj("date", d.format(DMY), "reservations", reservations(s, u, d, d)));
    }

    /** The school's classes (parseClassRef; SchoolClass's own names for the Classes of /schools), from its students. */
    static JsonArray classes(SchoolServiceStandIn s) {
        Map<Integer, JsonObject> out = new TreeMap<>();
        for (JsonObject u : s.users.values()) {
            if (u.has("ClassId")) out.put(u.get("ClassId").getAsInt(), obj("Id", u.get("ClassId"), "Name", str(u, "Class"), "Class", u.get("ClassId"), "ClassName", str(u, "Class"), "SchoolId", 1,
                    "primusID", u.get("ClassId"), "classID", u.get("ClassId"), "className", str(u, "Class"), "schoolID", 1)); // and as the app's SchoolClass reads a school's Classes
        }
        return each(out.values(), c -> c);
    }

    static String classes(SchoolServiceStandIn s, JsonObject g) {
        Set<String> names = new TreeSet<>();
        g.getAsJsonArray("Students").forEach(id -> names.add(str(s.userById(id.getAsInt()), "Class")));
        return String.join(", ", names);
    }

    static int minutes(String hhmm) { return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5)); }

    /** A one-page PDF listing lines (the printable schedule). */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL");
        for (String l : lines) text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + (text.length() + 3) + " >>\nstream\n" + text + " ET\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int at = pdf.length();
        pdf.append(xref).append("trailer << /Size 6 /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A room's or a teacher's week (parseDaySchedule, parseDayPlan): every lesson held in the room or by the teacher, with teacher and room cards and the group's student count. */
    static JsonObject dayPlan(SchoolServiceStandIn s, Integer roomId, Integer teacherId, LocalDate day) {
        LocalDate monday = monday(day);
        JsonArray events = new JsonArray();
        for (JsonObject g : s.groups.values()) {
            if (roomId != null ? !g.getAsJsonArray("Rooms").contains(new JsonPrimitive(roomId)) : !g.getAsJsonArray("Teachers").contains(new JsonPrimitive(teacherId))) continue;
            JsonObject t = s.userById(teacherId != null ? teacherId : g.getAsJsonArray("Teachers").get(0).getAsInt());
            JsonObject r = room(s, roomId != null ? new JsonPrimitive(roomId) : g.getAsJsonArray("Rooms").get(0));
            int i = 0;
            for (JsonElement e : g.getAsJsonArray("slots")) {
                JsonObject slot = e.getAsJsonObject();
                events.add(obj("Id", g.get("Id") + "-" + ++i, "Date", monday.plusDays(slot.get("Day").getAsInt() - 1L).format(DMY), "Start", minutes(str(slot, "Start")),
                        "End", minutes(str(slot, "End")), "Color", str(slot, "Color"), "Text", obj("0", str(g, "Caption")), "LongText", obj("0", str(g, "FullCaption")),
                        "OppCount", obj("0", String.valueOf(g.getAsJsonArray("Students").size())),
                        "OpeInfo", obj("0", obj("0", obj("kortti", str(t, "PrimusId"), "lyhenne", str(t, "Code"), "nimi", str(t, "Name")))),
                        "HuoneInfo", obj("0", obj("0", obj("kortti", r.get("Id"), "tunniste", str(r, "Caption"), "lyhenne", str(r, "Caption"), "nimi", str(r, "LongCaption"))))));
            }
        }
        return obj("ViewOnly", true, "DayCount", 5, "DayStarts", 480, "DayEnds", 960, "Events", events);
    }

    static Reply page(List<String> body) {
        return Reply.bytes(("<!DOCTYPE html><html><body><ul>" + String.join("", body) + "</ul></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    static JsonObject trayGroup(SchoolServiceStandIn s, String item) {
        for (JsonElement t : s.data.getAsJsonArray("Trays")) {
            for (JsonElement g : t.getAsJsonObject().getAsJsonArray("groups")) {
                if (g.toString().contains("\"id\":\"" + item + "\"")) return g.getAsJsonObject();
            }
        }
        throw new Fail(404, "common-404", "No such tray item " + item);
    }

    /** A tray (or the tray of an item) as HTML: its title, then each item with its group, limit, whether actAs picked it and how many students did. */
    static List<String> trayPage(SchoolServiceStandIn s, Req q, String id) {
        List<String> out = new ArrayList<>();
        for (JsonElement t : s.data.getAsJsonArray("Trays")) {
            if (!t.toString().contains("\"id\":\"" + id + "\"")) continue;
            out.add("<h1 class=\"tray\" data-id=\"" + str(t.getAsJsonObject(), "id") + "\" data-description=\"" + str(t.getAsJsonObject(), "description") + "\">" + str(t.getAsJsonObject(), "title") + "</h1>");
            for (JsonElement g : t.getAsJsonObject().getAsJsonArray("groups")) {
                for (JsonElement i : g.getAsJsonObject().getAsJsonArray("items")) {
                    String item = str(i.getAsJsonObject(), "id");
                    long students = s.traySelections.values().stream().filter(c -> c.contains(item)).count();
                    out.add("<li class=\"tray-item\" data-tray=\"" + str(t.getAsJsonObject(), "id") + "\" data-group=\"" + str(g.getAsJsonObject(), "name")
                            + "\" data-limit=\"" + str(g.getAsJsonObject(), "limit") + "\" data-id=\"" + item + "\" data-color=\"" + str(i.getAsJsonObject(), "color")
                            + "\" data-selected=\"" + s.traySelections.getOrDefault(str(q.actAs, "login"), Set.of()).contains(item) + "\" data-students=\"" + students
                            + "\"><b>" + str(i.getAsJsonObject(), "name") + "</b> " + str(i.getAsJsonObject(), "caption") + "</li>");
                }
            }
        }
        refuse(out.isEmpty(), 404, "common-404", "No such tray or item " + id);
        return out;
    }

    /** A small PNG computed from seed (a coloured square), for profile photos and Wrapped images. */
    static byte[] png(String seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(seed.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
