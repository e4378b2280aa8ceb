package stubs.server;

import com.google.gson.*;
import java.time.LocalDate;
import java.util.*;

import static stubs.server.SchoolServiceStandIn.*;

/** The app's own backend (WBP/WNS) paths of the stand-in, relative to backendUrl()/pushUrl(). */
final class BackendRoutes {
    /** Which form fields name a provider's rating table (they also come as the table query). */
    static final Map<String, String[]> TABLE_KEYS = Map.of(
            "aivomenu", new String[]{"tableID"}, "jamix", new String[]{"customerId", "kitchenId"},
            "aroma", new String[]{"aromiURL", "tableID"}, "amica", new String[]{"restaurantId"}, "dfj", new String[]{"menu", "id"});
    /** A rating's serviceType per provider: the app's ProviderKeys *_rw_type names, which it turns back into the path; Amica has none (its screens name their path). */
    static final Map<String, String> SERVICE_TYPES = Map.of("aivomenu", "aivmenu_rw_type", "aroma", "aromi_aroma_rw_type", "jamix", "jamix_rw_type",
            "dfj", "dfj_rw_type", "amica", "amica");

    private BackendRoutes() { }

    static void register(SchoolServiceStandIn s) {
        s.backend("GET", "token", Auth.PUBLIC, q -> {
            String token = randomHex(20);
            s.tokens.put(token, System.currentTimeMillis());
            return ok("token", token);
        });
        String[] browserKey = new String[1]; // the PEM RSA public key of this run, made on first ask
        s.backend("GET", "browser/publickey", Auth.PUBLIC, q -> {
            if (browserKey[0] == null) {
                java.security.KeyPairGenerator keys = java.security.KeyPairGenerator.getInstance("RSA");
                keys.initialize(2048);
                s.browserKeys = keys.generateKeyPair(); // the private key stays with the browser side (LoginTunnelStandIn)
                browserKey[0] = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(s.browserKeys.getPublic().getEncoded())
                        + "\n-----END PUBLIC KEY-----\n";
            }
            return ok("publicKey", browserKey[0]);
        });
        s.backend("GET", "servers", Auth.PUBLIC, q -> ok("servers", JsonParser.parseString(s.data.get("Servers").toString().replace("{base}", s.baseUrl()))));
        s.backend("GET", "providers", Auth.PUBLIC, q -> ok(JsonParser.parseString(String.valueOf(s.data.has("Providers") ? s.data.get("Providers") : obj("providers", List.of(), "dfjProviders", List.of())).replace("{base}", s.baseUrl()))));
        s.backend("GET", "assignments", Auth.PUBLIC, q -> {
            JsonArray out = new JsonArray();
            s.groups.values().forEach(g -> g.getAsJsonArray("Homework").forEach(h -> {
                String date = SchoolRoutes.examDate(str(h.getAsJsonObject(), "Date"));
                out.add(obj("name", str(g, "FullCaption"), "desc", str(h.getAsJsonObject(), "Homework"), "date", date, "start", date, "end", date, "done", false));
            }));
            return ok("assignments", out);
        });
        s.backend("POST", "messages/read", Auth.SIGNED, q -> {
            List<String[]> unread = SchoolRoutes.box(s, q).values().stream().filter(e -> e[1].equals("1")).toList();
            unread.forEach(e -> e[1] = "0");
            return ok("status", "ok", "marked", unread.size());
        });
        s.backend("POST", "messages/recipients", Auth.SIGNED, q -> ok("recipients", SchoolRoutes.recipients(s, q)));
        for (String path : new String[]{"push/token", "push/register", "push/sync", "push/subscribe", "push/unsubscribe", "push/tokens/add", "push/tokens/remove"}) {
            s.backend("POST", path, Auth.SIGNED, q -> {
                String id = q.param("pushId") != null ? q.param("pushId") : q.need("iid");
                JsonObject d = s.devices.get(id);
                if (path.endsWith("remove")) return ok("status", "ok", "removed", s.devices.remove(str(owned(s.devices, id, "login", str(q.user, "login"), "push-01"), "id")) != null);
                if (d == null || !str(d, "login").equals(str(q.user, "login"))) {
                    d = obj("id", id, "login", str(q.user, "login"), "role", str(q.actAs, "login"), "subscribed", false, "created", now("yyyy-MM-dd HH:mm:ss"));
                    s.devices.put(id, d);
                }
                d.addProperty("updated", now("yyyy-MM-dd HH:mm:ss"));
                if (path.endsWith("subscribe")) d.addProperty("subscribed", !path.endsWith("unsubscribe"));
                for (String setting : new String[]{"exams", "obs", "news", "messages"}) if (q.param(setting) != null) d.addProperty(setting, Boolean.parseBoolean(q.param(setting)));
                return ok("status", "ok", "device", d);
            });
        }
        s.backend("POST", "schedule", Auth.SIGNED, q -> schedule(s, q));
        s.backend("POST", "schedule/full", Auth.SIGNED, q -> schedule(s, q));
        s.backend("POST", "exams", Auth.SIGNED, q -> ok("exams", SchoolRoutes.exams(s, q.actAs), "terms", s.data.get("Terms")));
        // year in review: shown (loading) while the role has stories, not yet watched (clickable) until its items were fetched
        s.backend("POST", "wrapped/config", Auth.SIGNED, q -> {
            boolean any = wrapped(s, q.actAs).size() > 0;
            return ok("loading", any, "clickable", !q.actAs.has("wrappedSeen"), "loaded", any, "available", any, "baseUrl", s.backendUrl() + "/wrapped/" + q.actAs.get("PrimusId").getAsInt());
        });
        s.backend("GET", "wrapped/{id}/items", Auth.PUBLIC, q -> {
            JsonObject u = s.userById(q.needInt("id"));
            refuse(u == null, 404, "common-404", "No stories for " + q.param("id"));
            u.addProperty("wrappedSeen", true);
            return ok("items", wrapped(s, u));
        });
        s.backend("GET", "wrapped/{id}/{file}", Auth.PUBLIC, q -> Reply.bytes(SchoolRoutes.png(q.param("id") + q.param("file")), "image/png"));
        s.backend("POST", "keys/public", Auth.SIGNED, q -> {
            return ok("keys", each(JsonParser.parseString(q.need("keychainIds")).getAsJsonArray(), id -> s.publicKeys.get(id.getAsString())));
        });
        s.backend("POST", "keys/add", Auth.SIGNED, q -> {
            String userId = "kc-" + q.actAs.get("PrimusId").getAsInt();
            if (s.publicKeys.containsKey(userId) && str(s.publicKeys.get(userId), "publicKey").equals(q.need("publicKey"))) return new Reply(409, obj("keyadded", true, "error", obj("id", "keys-01", "message", "This key is already on the server")));
            s.publicKeys.put(userId, obj("publicKey", q.need("publicKey"), "userID", userId, "publishDate", now("yyyy-MM-dd HH:mm:ss")));
            return ok("status", "ok", "key", s.publicKeys.get(userId));
        });
        s.backend("POST", "homework", Auth.SIGNED, q -> {
            JsonArray own = new JsonArray(), others = new JsonArray();
            for (JsonObject h : s.homework.values()) {
                boolean mine = str(h, "owner").equals(str(q.user, "login"));
                if (mine || h.get("public").getAsBoolean() && SchoolRoutes.inGroup(s.groups.get(h.get("groupID").getAsInt()), q.actAs)) (mine ? own : others).add(homework(s, h));
            }
            return ok("homeworks", obj("ownHomeworks", own, "othersHomeworks", others), "courses", SchoolRoutes.groupsOf(s, q.actAs, true),
                    "schedule", schedule(s, q).body());
        });
        for (String path : new String[]{"homework/add", "homework/edit"}) {
            s.backend("POST", path, Auth.SIGNED, q -> {
                JsonObject g = s.groups.get(q.needInt("groupID"));
                refuse(g == null || !SchoolRoutes.inGroup(g, q.actAs), 403, "homework-01", "Not a group of this user");
                JsonObject h = path.endsWith("add") ? obj("id", String.valueOf(s.nextId++), "owner", str(q.user, "login"), "created", now("yyyy-MM-dd HH:mm"))
                        : owned(s.homework, q.need("homeworkID"), "owner", str(q.user, "login"), "homework-02");
                JsonArray files = new JsonArray();
                for (String id : q.params("attachment")) files.add((JsonObject) file(s, id)[0]);
                h.addProperty("groupID", g.get("Id").getAsInt());
                h.addProperty("public", q.param("public") != null);
                h.addProperty("content", new String(Base64.getMimeDecoder().decode(q.need("content")), java.nio.charset.StandardCharsets.UTF_8)); // the app sends it base64
                h.add("attachments", files);
                s.homework.put(str(h, "id"), h);
                return ok("homework", homework(s, h));
            });
        }
        s.backend("POST", "ratings/{provider}/add", Auth.SIGNED, q -> {
            String table = table(q, true);
            int id = s.nextId++;
            String meal = "aroma".equals(q.param("provider")) ? aromiMealKey(q.need("aromiURL"), q.need("mealID")) : q.need("mealID");
            JsonObject r = obj("ratingID", id, "serviceType", SERVICE_TYPES.get(q.param("provider")), "pathToTable", table, "mealID", meal,
                    "rater", str(q.user, "Name"), "ratingStars", q.needInt("rating"), "ratingDetails", text(q), "date", now("yyyy-MM-dd HH:mm:ss"),
                    "user", ratingOwner(q), "likes", 0);
            s.ratings.put(id, r);
            return ok("review", r);
        });
        s.backend("POST", "ratings/{provider}/update", Auth.SIGNED, q -> {
            JsonObject r = ownRating(s, q);
            r.addProperty("ratingStars", q.needInt("rating"));
            r.addProperty("ratingDetails", text(q));
            r.addProperty("date", now("yyyy-MM-dd HH:mm:ss"));
            return ok("review", r);
        });
        s.backend("POST", "ratings/{provider}/delete", Auth.SIGNED, q -> {
            s.ratings.remove(ownRating(s, q).get("ratingID").getAsInt());
            return ok("status", "ok");
        });
        s.backend("POST", "ratings/{provider}/like", Auth.SIGNED, q -> {
            JsonObject r = owned(s.ratings, q.needInt("ratingID"), null, null, "ratings-02");
            if (s.ratingLikes.computeIfAbsent(r.get("ratingID").getAsInt(), k -> new LinkedHashSet<>()).add(str(q.user, "login"))) r.addProperty("likes", r.get("likes").getAsInt() + 1);
            return ok("status", "ok", "likes", r.get("likes").getAsInt());
        });
        s.backend("GET", "ratings/{provider}/table", Auth.PUBLIC, q -> {
            String table = table(q, false);
            JsonObject byMeal = new JsonObject();
            for (JsonObject r : s.ratings.values()) {
                if (str(r, "serviceType").equals(SERVICE_TYPES.get(q.param("provider"))) && str(r, "pathToTable").equals(table)) {
                    if (!byMeal.has(str(r, "mealID"))) byMeal.add(str(r, "mealID"), new JsonArray());
                    byMeal.getAsJsonArray(str(r, "mealID")).add(r);
                }
            }
            return ok("ratings", byMeal, "menu", "aivomenu".equals(q.param("provider")) ? MenuProviderRoutes.aivoMenu(table, "yyyy-MM-dd HH:mm:ss") : null);
        });
        s.backend("POST", "features/list", Auth.SIGNED, q -> ok("requests", each(s.features.values(), f -> str(f, "owner").equals(str(q.user, "login")) ? without(f, "owner") : null)));
        s.backend("POST", "features/add", Auth.SIGNED, q -> {
            String id = String.valueOf(s.nextId++);
            JsonObject f = obj("id", id, "content", q.need("content"), "timestamp", now("yyyy-MM-dd HH:mm:ss"), "edit_timestamp", null, "owner", str(q.user, "login"),
                    "status", obj("status", "new", "timestamp", now("yyyy-MM-dd HH:mm:ss"), "reviewed", false, "rejected", false, "approved", false));
            s.features.put(id, f);
            return ok("request", without(f, "owner"));
        });
        s.backend("POST", "features/update", Auth.SIGNED, q -> {
            JsonObject f = ownFeature(s, q);
            f.addProperty("content", q.need("content"));
            f.addProperty("edit_timestamp", now("yyyy-MM-dd HH:mm:ss"));
            return ok("request", without(f, "owner"));
        });
        s.backend("POST", "features/delete", Auth.SIGNED, q -> {
            s.features.remove(str(ownFeature(s, q), "id"));
            return ok("status", "ok");
        });
        s.backend("POST", "v3/attachments/upload", Auth.PUBLIC, q -> {
            s.requireSession(q, Signatures.sessionId(q.need("wilmasession")));
            JsonArray out = new JsonArray();
            for (Object[] f : q.files.values()) {
                String id = randomHex(8);
                String type = (String) f[1];
                JsonObject info = obj("fileID", id, "filename", f[0], "mimetype", type, "status", "ok",
                        "urlDownload", s.backendUrl() + "/v3/attachments/download/?id=" + id, "urlUI", "https://attachments.example/attachment/?id=" + id,
                        "createDate", now("yyyy-MM-ddHH:mm:ss"), "fileSize", ((byte[]) f[2]).length, "Username", str(q.user, "Name"),
                        "School", str(s.data, "School"), "metaData", List.of(), "image", type.startsWith("image/"));
                s.files.put(id, new Object[]{info, f[2]});
                out.add(info);
            }
            refuse(out.size() == 0, 400, "common-400", "No file part");
            return ok("items", out);
        });
        s.backend("GET", "v3/attachments/download", Auth.PUBLIC, q -> {
            Object[] f = file(s, q.need("id"));
            return Reply.file((byte[]) f[1], str((JsonObject) f[0], "mimetype"), str((JsonObject) f[0], "filename"));
        });
        s.backend("GET", "v3/attachments", Auth.PUBLIC, q -> ok((JsonObject) file(s, q.need("id"))[0]));
        s.backend("POST", "children/list", Auth.PUBLIC, q -> {
            String parent = str(parent(s, q), "login");
            return ok("accounts", each(s.children.values(), c -> str(c, "parentUsername").equals(parent) ? without(c, "pwd", "forwardData") : null));
        });
        s.backend("POST", "children/create", Auth.PUBLIC, q -> {
            JsonObject parent = parent(s, q);
            JsonObject child = s.userById(q.needInt("childslug"));
            refuse(child == null || !strings(parent.getAsJsonArray("children")).contains(str(child, "login")), 403, "alrara-child-api-3", "Not a child of this account");
            String username = (q.need("name") + "." + q.param("surname")).toLowerCase().replaceAll("[^a-z0-9.]", "") + "." + s.nextId++;
            JsonObject perms = obj("version", 1, "schedule", true, "observations", true, "news", true, "homeworks", true, "exams", true, "groups", true, "statistics", false);
            JsonObject c = obj("parentUsername", str(parent, "login"), "wilmaServer", q.need("serverurl"), "childSlugID", child.get("PrimusId").getAsInt(),
                    "childPermissions", perms, "childName", q.param("name"), "childSurname", q.param("surname"), "childUsername", username,
                    "setupcomplete", true, "resetRequired", true, "keyChainId", "kc-" + child.get("PrimusId").getAsInt(), "pwd", q.need("childpwd"));
            s.children.put(username, c);
            return ok("account", without(c, "pwd", "forwardData"));
        });
        s.backend("POST", "children/permissions", Auth.PUBLIC, q -> {
            JsonObject c = ownChild(s, q, parent(s, q));
            c.add("childPermissions", JsonParser.parseString(q.need("childPermissions")));
            return ok("account", without(c, "pwd", "forwardData"));
        });
        s.backend("POST", "children/forward", Auth.PUBLIC, q -> {
            JsonObject c = ownChild(s, q, parent(s, q));
            JsonObject to = s.users.get(q.need("forwardusername"));
            refuse(to == null || !str(to, "password").equals(q.param("forwardpassword")), 403, "alrara-child-api-5", "The receiving account's name or password is wrong");
            c.addProperty("forwardedTo", str(to, "login"));
            c.addProperty("forwardData", q.need("data"));
            return ok("status", "ok");
        });
        s.backend("POST", "children/delete", Auth.PUBLIC, q -> {
            JsonObject c = child(s, q.need("childusername"));
            Signatures.verifyEncoded(s, q, q.need("parentPassword"), q.param("childusername"));
            refuse(!str(s.users.get(str(c, "parentUsername")), "password").equals(q.param("parentPassword")), 403, "alrara-child-api-2", "Wrong parent password");
            s.children.remove(q.param("childusername"));
            return ok("status", "ok");
        });
        s.backend("POST", "children/password", Auth.PUBLIC, q -> {
            JsonObject c = child(s, q.need("childusername"));
            Signatures.verifyEncoded(s, q, q.need("childpwd"), q.param("childusername"));
            refuse(!str(c, "pwd").equals(q.param("childpwd")), 403, "alrara-child-api-4", "Wrong password");
            c.addProperty("pwd", q.need("childnewpwd"));
            c.addProperty("resetRequired", false);
            return ok("status", "ok");
        });
    }

    static Reply schedule(SchoolServiceStandIn s, Req q) {
        LocalDate start = dateParam(q.param("start"));
        LocalDate end = q.param("end") == null ? start.plusDays(6) : dateParam(q.param("end"));
        return ok("schedule", SchoolRoutes.dayPlans(s, q.actAs, start, end), "terms", s.data.get("Terms"));
    }

    /** The year-in-review stories of u (HomeNotice): one a fact of u's school year so far (courses, lessons held, exams taken, messages, observations), with its share image (no video is made here). */
    static JsonArray wrapped(SchoolServiceStandIn s, JsonObject u) {
        int lessons = 0;
        LocalDate start = LocalDate.parse(str(s.data.getAsJsonArray("Terms").get(0).getAsJsonObject(), "StartDate"));
        for (JsonElement r : SchoolRoutes.reservations(s, u, start, LocalDate.now())) lessons += r.getAsJsonObject().getAsJsonArray("Dates").size();
        Map<String, Integer> facts = new LinkedHashMap<>();
        facts.put("courses", SchoolRoutes.groupsOf(s, u, false).size());
        facts.put("lessons", lessons);
        facts.put("exams", (int) SchoolRoutes.exams(s, u).asList().stream().filter(e -> str(e.getAsJsonObject(), "Date").compareTo(LocalDate.now().toString()) < 0).count());
        facts.put("messages", s.boxes.get(str(u, "login")).size());
        facts.put("observations", SchoolRoutes.observations(u).size());
        return each(facts.entrySet(), f -> f.getValue() > 0 ? obj("image", f.getKey() + "-" + f.getValue() + ".png") : null);
    }

    /**
     * The rating table a request names: the provider's TABLE_KEYS fields, joined with '|'. An Aromi
     * table is a store's restaurant ("school|school-2"): a rating names the store and the menu it
     * rates (aromiURL, tableID), a load the store's address (aromiURL + "/" + store) and the restaurant.
     */
    static String table(Req q, boolean posted) {
        String[] keys = TABLE_KEYS.get(q.param("provider"));
        refuse(keys == null, 404, "ratings-01", "Unknown provider " + q.param("provider"));
        if ("aroma".equals(q.param("provider"))) {
            String store = String.valueOf(q.param("aromiURL")), id = String.valueOf(q.param("tableID"));
            return posted ? store + "|" + MenuProviderRoutes.aromiRestaurant(id) : store.substring(store.lastIndexOf('/') + 1) + "|" + id;
        }
        StringBuilder out = new StringBuilder();
        for (String k : keys) out.append(out.length() > 0 ? "|" : "").append(q.param(k) == null ? "" : q.param(k));
        return out.toString();
    }

    /** The key the app looks an Aromi meal's ratings up under: sha1 of the store as a path segment, "___" and the mealID (sha1 of the meal's name). */
    static String aromiMealKey(String store, String mealId) throws java.net.URISyntaxException {
        String segment = new java.net.URI(null, null, "/" + store, null).getRawPath().substring(1).replace("/", "%2F").replace(":", "%3A");
        return hash("SHA-1", segment + "___" + mealId);
    }

    /** A rating's text: the app sends it base64. */
    static String text(Req q) {
        return q.param("content") == null ? "" : new String(Base64.getMimeDecoder().decode(q.param("content")), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The entry of map under key, when it is there and its ownerField is owner; else a 404 with id. */
    static <K, V extends JsonElement> V owned(Map<K, V> map, K key, String ownerField, String owner, String id) {
        V v = map.get(key);
        refuse(v == null || ownerField != null && !owner.equals(str(v.getAsJsonObject(), ownerField)), 404, id, "Nothing of yours with this id: " + key);
        return v;
    }

    static JsonObject ownRating(SchoolServiceStandIn s, Req q) { return owned(s.ratings, q.needInt("ratingID"), "user", ratingOwner(q), "ratings-02"); }
    /** A rating's owner as the app writes it: the signing role's PrimusId and the school server without scheme ("1203:127.0.0.1:4711"). */
    static String ratingOwner(Req q) { return q.actAs.get("PrimusId").getAsInt() + ":" + q.need("wilmaserver").replaceFirst("^[a-zA-Z]+://", "").replaceAll("/+$", "").toLowerCase(Locale.ROOT); }

    /** A shared homework post as the app's Homework reads it (its course's teachers as TeacherRecipient reads them). */
    static JsonObject homework(SchoolServiceStandIn s, JsonObject h) {
        JsonObject u = s.users.get(str(h, "owner")), g = s.groups.get(h.get("groupID").getAsInt()), course = SchoolRoutes.course(s, g, false);
        course.add("Teachers", SchoolRoutes.teacherRecords(s, g));
        return obj("id", str(h, "id"), "course", course, "public", h.get("public"),
                "creator", obj("primusId", u.get("PrimusId"), "name", str(u, "Name"), "type", u.get("Type")), "created", str(h, "created"),
                "content", str(h, "content"), "attachments", h.get("attachments"));
    }

    static JsonObject ownFeature(SchoolServiceStandIn s, Req q) { return owned(s.features, q.need("id"), "owner", str(q.user, "login"), "features-01"); }

    static Object[] file(SchoolServiceStandIn s, String id) {
        refuse(!s.files.containsKey(id), 404, "common-404", "No such file");
        return s.files.get(id);
    }

    /** The parent of a parent-signed post: username + pwd are a school account's, and apikey = signRequestEncoded(pwd, serverurl). */
    static JsonObject parent(SchoolServiceStandIn s, Req q) {
        JsonObject parent = s.users.get(q.need("username"));
        Signatures.verifyEncoded(s, q, q.need("pwd"), q.need("serverurl"));
        refuse(parent == null || !str(parent, "password").equals(q.param("pwd")), 403, "alrara-child-api-1", "Wrong user name or password");
        return parent;
    }

    static JsonObject child(SchoolServiceStandIn s, String username) { return owned(s.children, username, null, null, "alrara-child-2"); }

    static JsonObject ownChild(SchoolServiceStandIn s, Req q, JsonObject parent) {
        return owned(s.children, q.need("childusername"), "parentUsername", str(parent, "login"), "alrara-child-api-29");
    }

    /** A copy of o without the stand-in's private fields (owner, passwords, forwarded data). */
    static JsonObject without(JsonObject o, String... keys) {
        JsonObject out = o.deepCopy();
        for (String k : keys) out.remove(k);
        return out;
    }
}
