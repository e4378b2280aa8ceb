package stubs.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Stand-in for the two servers the app's client ({@code app.wilma.WilmaClient2}) talks to, for
 * tests and local runs; nothing here reaches another host.
 * <ul>
 * <li>The school's server ("Wilma"): at the base URL itself, which is the server address the
 * user types ({@link #baseUrl()}). Sign-in checks user and password, asks users with an MFA code
 * for it, sets the session cookie {@value #SESSION_COOKIE} and hands out form keys; every other
 * call needs that session (else 401 with the error id "common-15", which the app treats as "sign
 * in again"). A path may start with a role slug ("/!0202/schedule") to act for a guardian's
 * child.</li>
 * <li>The app's own backend (WBP, and WNS for push): under {@link #backendUrl()} and
 * {@link #pushUrl()} (the addresses developer tools set); the push paths only under the
 * latter. {@code GET /token} hands out a
 * one-time token; every other call is a form post signed the way {@code app.sync.ApiSigner}
 * signs it ({@code apikey = sha1(H:formKey:wilmaserver:H:wilmasession:yyyyMMddHH UTC:H:token)},
 * H = sha256 of the JSON of the fields before apikey) and is refused (403) otherwise.</li>
 * </ul>
 * State lives in memory and starts from {@code stubs/server/school-data.json}; every answer is
 * computed from the request and that state (what is sent, archived, deleted, rated or marked
 * read is what later lists show). Start from a test with {@code new SchoolServiceStandIn().start(0)},
 * or from the command line: {@code SchoolServiceStandIn [port] [data.json]} prints the base URL.
 */
public final class SchoolServiceStandIn {

    public static final String SESSION_COOKIE = "Wilma2SID";
    /** Idle time after which a school session is dead. */
    public static long sessionIdleMillis = 30 * 60 * 1000L;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern MULTIPART = Pattern.compile("(?s)\r\n(.*?)\r\n\r\n(.*)\r\n");

    final JsonObject data;
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    final Map<Integer, JsonObject> messages = new LinkedHashMap<>();
    /** login -> message id -> [folder, status, previous folder]. */
    final Map<String, Map<Integer, String[]>> boxes = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> loginSessions = new HashMap<>();       // SESSIONID -> login
    final Map<String, String[]> mfaPending = new HashMap<>();        // MFASession -> [login, MFAFormKey, wrong codes]
    final Map<String, Long> tokens = new HashMap<>();                // backend token -> issued
    final Map<Integer, JsonObject> ratings = new LinkedHashMap<>();
    final Map<Integer, Set<String>> ratingLikes = new HashMap<>();
    final Map<String, JsonObject> devices = new LinkedHashMap<>();   // iid -> push registration
    final Map<String, String[]> deleteTokens = new HashMap<>();     // token -> [login, "id:folder"...]
    final Map<String, JsonObject> features = new LinkedHashMap<>(); // feature request id -> request (+owner)
    final Map<String, JsonObject> children = new LinkedHashMap<>(); // child account user name -> account (+pwd)
    final Map<String, JsonObject> publicKeys = new HashMap<>();     // keychain id -> key
    java.security.KeyPair browserKeys;                               // the browser sign-in's key pair (browser/publickey)
    final Map<String, Object[]> files = new HashMap<>();            // file id -> [FileInfo, bytes]
    final Map<String, Set<String>> traySelections = new HashMap<>(); // login -> picked tray items
    final Map<String, JsonObject> homework = new LinkedHashMap<>(); // shared homework id -> post (+owner, groupID)
    int nextId = 5000;

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** A signed-in session: its user and the form key of each role it may act as. */
    static final class Session {
        final String id;
        final String login;
        final Map<String, String> formKeys = new LinkedHashMap<>(); // formKey -> login acted for
        long lastSeen = System.currentTimeMillis();
        boolean dead;
        Session(String id, String login) { this.id = id; this.login = login; }
    }

    /** One request as the handlers see it. */
    static final class Req {
        String method;
        String path;
        final Map<String, String> vars = new HashMap<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final List<String[]> form = new ArrayList<>();
        final Map<String, String> cookies = new HashMap<>();
        final Map<String, Object[]> files = new HashMap<>(); // part name -> [file name, content type, bytes]
        String cookieHeader;
        Session session;
        JsonObject user;   // the signed-in user
        JsonObject actAs;  // the user whose data is read (a guardian's child, else user)
        String param(String name) {
            if (vars.containsKey(name)) return vars.get(name);
            for (String[] f : form) if (f[0].equals(name)) return f[1];
            return query.get(name);
        }
        List<String> params(String name) {
            List<String> out = new ArrayList<>();
            for (String[] f : form) if (f[0].equals(name) || f[0].equals(name + "[]")) out.add(f[1]);
            return out;
        }
        String need(String name) {
            String value = param(name);
            refuse(value == null || value.isEmpty(), 400, "common-400", "Missing field " + name);
            return value;
        }
        int needInt(String name) {
            try {
                return Integer.parseInt(need(name).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "common-400", "Not a number: " + name);
            }
        }
    }

    /** A reply: status, JSON body (or raw bytes), cookies to set, the file name of a download. */
    record Reply(int status, JsonElement body, byte[] raw, String contentType, List<String> setCookies, String fileName) {
        Reply(int status, JsonElement body) { this(status, body, null, null, new ArrayList<>(), null); }
        /** A file or image instead of JSON. */
        static Reply bytes(byte[] raw, String contentType) { return new Reply(200, null, raw, contentType, List.of(), null); }
        /** A download, named in its Content-Disposition. */
        static Reply file(byte[] raw, String contentType, String fileName) { return new Reply(200, null, raw, contentType, List.of(), fileName); }
    }

    /** An error reply, thrown from a handler: {"error":{"id","message","description"}}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String id;
        Fail(int status, String id, String message) { super(message); this.status = status; this.id = id; }
    }

    interface Handler { Reply handle(Req q) throws Exception; }

    enum Auth { PUBLIC, SESSION, SIGNED }

    record Route(boolean backend, String method, Pattern pattern, List<String> names, Auth auth, Handler handler) {
        static Route of(boolean backend, String method, String template, Auth auth, Handler handler) {
            List<String> names = new ArrayList<>();
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            while (m.find()) names.add(m.group(1));
            String regex = template.replace("{id}", "(\\d+)").replaceAll("\\{\\w+}", "([^/]+)"); // {id} is a number
            return new Route(backend, method, Pattern.compile(regex), names, auth, handler);
        }
    }

    /** Loads stubs/server/school-data.json (looked up from the working directory upwards). */
    public SchoolServiceStandIn() throws IOException { this(findDataFile()); }

    public SchoolServiceStandIn(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            this.data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        load();
        SchoolRoutes.register(this);
        AbsenceRoutes.register(this);
        BackendRoutes.register(this);
        HomeworkRoutes.register(this);
        MenuProviderRoutes.register(this);
        FoodCardRoutes.register(this);
        WeatherRoutes.register(this);
    }

    static Path findDataFile() throws IOException {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            for (String rel : new String[]{"stubs/server/school-data.json", "main/stubs/server/school-data.json"}) if (Files.isRegularFile(dir.resolve(rel))) return dir.resolve(rel);
        }
        throw new IOException("stubs/server/school-data.json not found from " + Paths.get("").toAbsolutePath());
    }

    /** Starts on 127.0.0.1 (port 0 = a free port) and returns the school base URL. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** The school server's address (what the user types as the server). */
    public String baseUrl() { return baseUrl; }
    /** The backend (WBP) address for PreferenceStore wbpUrlKey. */
    public String backendUrl() { return baseUrl + "/wbp"; }
    /** The push backend (WNS) address for PreferenceStore wnsUrlKey. */
    public String pushUrl() { return baseUrl + "/wns"; }
    /** Ends every session (as an idle timeout would): the next call gets the session error. */
    public synchronized void expireSessions() { for (Session s : sessions.values()) s.dead = true; }
    /** Marks a user's password expired (as the school's admin would): sign-in then asks for a new one. */
    public synchronized void expirePassword(String login) { users.get(login).addProperty("passwordExpired", true); }
    /** A child account as the backend keeps it (with what was forwarded to whom), or null. */
    public JsonObject childAccount(String username) { return children.get(username); }
    /** The public key a user published to the backend under its key chain id ("kc-" + PrimusId), or null. */
    public JsonObject publishedKey(String keychainId) { return publicKeys.get(keychainId); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SchoolServiceStandIn standIn = args.length > 1 ? new SchoolServiceStandIn(Paths.get(args[1])) : new SchoolServiceStandIn();
        String url = standIn.start(port);
        System.out.println(url);
        System.out.println("backend (wbpUrlKey): " + standIn.backendUrl() + "   push (wnsUrlKey): " + standIn.pushUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    }

    private void load() {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(u.get("login").getAsString(), u);
            boxes.put(u.get("login").getAsString(), new LinkedHashMap<>());
        }
        for (JsonElement e : data.getAsJsonArray("Groups")) groups.put(e.getAsJsonObject().get("Id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("Messages")) deliver(e.getAsJsonObject(), strings(e.getAsJsonObject().getAsJsonArray("ReadBy")));
    }

    /** Files message m in its sender's outbox and each recipient's inbox (unread unless in readBy). */
    void deliver(JsonObject m, List<String> readBy) {
        int id = m.get("Id").getAsInt();
        messages.put(id, m);
        nextId = Math.max(nextId, id + 1);
        String from = m.get("From").getAsString();
        boxes.get(from).put(id, new String[]{"outbox", "0", "outbox"});
        for (String to : strings(m.getAsJsonArray("To"))) boxes.get(to).put(id, new String[]{"inbox", readBy.contains(to) ? "0" : "1", "inbox"});
    }

    JsonObject userById(int primusId) {
        for (JsonObject u : users.values()) if (u.get("PrimusId").getAsInt() == primusId) return u;
        return null;
    }

    static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) array.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null; }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String now(String pattern) { return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date()); }
    /** A date parameter as yyyy-MM-dd or dd.MM.yyyy; absent = today. */
    static LocalDate dateParam(String value) {
        if (value == null || value.isEmpty()) return LocalDate.now();
        try {
            return value.contains(".") ? LocalDate.parse(value, DateTimeFormatter.ofPattern("d.M.yyyy")) : LocalDate.parse(value.substring(0, 10));
        } catch (RuntimeException e) {
            throw new Fail(400, "common-400", "Bad date " + value);
        }
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        return o;
    }

    /** The non-null results of f over items, as a JSON array (map and filter in one). */
    static <T> JsonArray each(Iterable<T> items, java.util.function.Function<T, Object> f) {
        JsonArray out = new JsonArray();
        for (T item : items) {
            Object value = f.apply(item);
            if (value != null) out.add(GSON.toJsonTree(value));
        }
        return out;
    }

    /** Ends the request with an error reply when bad holds. */
    static void refuse(boolean bad, int status, String id, String message) { if (bad) throw new Fail(status, id, message); }
    static Reply ok(JsonElement body) { return new Reply(200, body); }
    static Reply ok(Object... keyValues) { return new Reply(200, obj(keyValues)); }
    void school(String method, String template, Auth auth, Handler handler) { routes.add(Route.of(false, method, template, auth, handler)); }
    void backend(String method, String template, Auth auth, Handler handler) { routes.add(Route.of(true, method, template, auth, handler)); }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req q = read(ex);
            synchronized (this) {
                reply = dispatch(q);
            }
        } catch (Fail f) {
            reply = error(f.status, f.id, f.getMessage());
        } catch (Exception e) {
            reply = error(500, "common-500", String.valueOf(e));
        }
        byte[] body = reply.raw() != null ? reply.raw() : GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.raw() != null ? reply.contentType() : "application/json; charset=utf-8");
        for (String c : reply.setCookies()) ex.getResponseHeaders().add("Set-Cookie", c);
        if (reply.fileName() != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.fileName() + "\"");
        ex.sendResponseHeaders(reply.status(), body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Reply error(int status, String id, String message) {
        return new Reply(status, obj("error", obj("id", id, "message", message, "description", message)));
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.method = ex.getRequestMethod();
        q.path = ex.getRequestURI().getRawPath();
        parsePairs(ex.getRequestURI().getRawQuery(), null, q.query);
        q.cookieHeader = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        for (String part : q.cookieHeader.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) q.cookies.put(kv[0], kv[1]);
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parsePairs(new String(body, StandardCharsets.UTF_8), q.form, null);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(type, body, q);
            } else if (type.startsWith("application/json") && body.length > 0) {
                JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet().forEach(e ->
                        q.form.add(new String[]{e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()}));
            }
        }
        return q;
    }

    /** Reads a multipart/form-data body: text parts as fields, file parts as files. */
    static void parseMultipart(String contentType, byte[] body, Req q) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return;
        // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
        for (String part : ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split(Pattern.quote("\r\n--" + b.group(1)))) {
            Matcher m = MULTIPART.matcher(part + "\r\n");
            if (!m.find() || part.startsWith("--")) continue;
            String headers = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            byte[] content = m.group(2).getBytes(StandardCharsets.ISO_8859_1);
            if (!name.find()) continue;
            if (file.find()) {
                q.files.put(name.group(1), new Object[]{file.group(1), type.find() ? type.group(1).trim() : "application/octet-stream", content});
            } else {
                q.form.add(new String[]{name.group(1), new String(content, StandardCharsets.UTF_8)});
            }
        }
    }

    private static void parsePairs(String raw, List<String[]> list, Map<String, String> map) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (list != null) list.add(new String[]{k, v});
            if (map != null) map.put(k, v);
        }
    }

    private Reply dispatch(Req q) throws Exception {
        boolean backend = q.path.startsWith("/wbp/") || q.path.startsWith("/wns/");
        String path = backend ? q.path.substring(4) : q.path;
        String slug = null;
        Matcher sm = Pattern.compile("^/(![0-9A-Za-z]+)(/.*)$").matcher(path);
        if (!backend && sm.matches()) {
            slug = sm.group(1);
            path = sm.group(2);
        }
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern().matcher(backend ? path.substring(1) : path);
            // the push paths are the push backend's (<base>/wns), the others the backend's
            if (r.backend() != backend || !m.matches() || backend && path.startsWith("/push/") != q.path.startsWith("/wns/")) continue;
            pathKnown = true;
            if (!r.method().equals(q.method)) continue;
            for (int i = 0; i < r.names().size(); i++) q.vars.put(r.names().get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
            if (r.auth() == Auth.SESSION) {
                requireSession(q, q.cookies.get(SESSION_COOKIE));
                actAs(q, slug);
            } else if (r.auth() == Auth.SIGNED) {
                Signatures.verify(this, q);
            }
            return r.handler().handle(q);
        }
        return pathKnown ? error(405, "common-405", "Method not allowed") : error(404, "common-404", "No such page: " + q.path);
    }

    /** Looks the session up; a missing, unknown, ended or idle one is the "sign in again" error. */
    void requireSession(Req q, String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        long t = System.currentTimeMillis();
        if (s != null && (s.dead || t - s.lastSeen > sessionIdleMillis)) {
            s.dead = true;
            s = null;
        }
        refuse(s == null, 401, "common-15", "Session expired or not signed in. Please sign in again.");
        s.lastSeen = t;
        q.session = s;
        q.user = users.get(s.login);
    }

    /** Picks whose data the request reads: the slug's or form key's user (self or a child), else a guardian's first child. */
    void actAs(Req q, String slug) {
        JsonObject self = q.user;
        String byKey = q.session.formKeys.get(String.valueOf(q.param("formkey")));
        if (slug == null && byKey != null) {
            q.actAs = users.get(byKey);
            return;
        }
        List<String> children = strings(self.getAsJsonArray("children"));
        if (slug != null && !slug.equals(str(self, "Slug"))) {
            for (String c : children) {
                if (slug.equals(str(users.get(c), "Slug"))) {
                    q.actAs = users.get(c);
                    return;
                }
            }
            throw new Fail(403, "common-18", "No such role for this user: " + slug);
        }
        q.actAs = children.isEmpty() ? self : users.get(children.get(0));
    }

    /** When the form carries a formkey, it has to be one this session was given. */
    static void checkFormKey(Req q) {
        String key = q.param("formkey");
        refuse(key != null && !q.session.formKeys.containsKey(key), 403, "common-20", "Invalid form key");
    }

    Session newSession(String login) {
        Session s = new Session(randomHex(16), login);
        JsonObject u = users.get(login);
        s.formKeys.put(roleKind(u) + ":" + u.get("PrimusId").getAsInt() + ":" + randomHex(12), login);
        for (String c : strings(u.getAsJsonArray("children"))) s.formKeys.put("guardian:" + users.get(c).get("PrimusId").getAsInt() + ":" + randomHex(12), c);
        sessions.put(s.id, s);
        return s;
    }

    static String roleKind(JsonObject u) {
        return switch (u.get("Type").getAsInt()) { case 1 -> "teacher"; case 2 -> "student"; case 4 -> "guardian"; default -> "personnel"; };
    }

    static String cookieFor(Session s) { return SESSION_COOKIE + "=" + s.id + "; Path=/; HttpOnly"; }

    String formKeyFor(Session s, String login) {
        for (Map.Entry<String, String> e : s.formKeys.entrySet()) if (e.getValue().equals(login)) return e.getKey();
        return null;
    }

    /** The user JSON the app's parseUser reads, for a signed-in session. */
    JsonObject userJson(Session s, JsonObject actAs) {
        JsonObject u = users.get(s.login);
        JsonObject o = obj("LoginResult", "Ok", "WilmaId", "wilma-" + str(u, "Slug").substring(1), "ApiVersion", data.get("ApiVersion").getAsInt(),
                "Name", str(u, "Name"), "Type", u.get("Type").getAsInt(), "PrimusId", u.get("PrimusId").getAsInt(),
                "FormKey", formKeyFor(s, s.login), "School", str(data, "School"), "Photo", "", "EarlyEduUser", false);
        JsonArray roles = new JsonArray();
        // A guardian's list starts with the guardian's own role under the user's form key (the role
        // the app makes the account for), beside one role per child.
        if (u.has("children")) roles.add(obj("Slug", str(u, "Slug"), "Name", str(u, "Name"), "Type", u.get("Type").getAsInt(),
                "PrimusId", u.get("PrimusId").getAsInt(), "FormKey", formKeyFor(s, s.login), "EarlyEduUser", false, "School", str(data, "School")));
        for (String c : strings(u.getAsJsonArray("children"))) {
            JsonObject child = users.get(c);
            roles.add(obj("Slug", str(child, "Slug"), "Name", str(child, "Name"), "Type", 4, "PrimusId", child.get("PrimusId").getAsInt(),
                    "FormKey", formKeyFor(s, c), "EarlyEduUser", false, "School", str(data, "School"), "Photo", Photos.of(c)));
        }
        o.add("Roles", roles);
        o.add("Exams", SchoolRoutes.exams(this, actAs));
        o.add("Observations", SchoolRoutes.observations(actAs));
        o.add("News", data.get("News").deepCopy());
        o.add("Groups", SchoolRoutes.groupsOf(this, actAs, false));
        o.add("oidc_providers", data.get("oidc_providers").deepCopy());
        return o;
    }

    static String hash(String algorithm, String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String utcHour(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHH", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static LocalDate monday(LocalDate day) { return day.minusDays(day.getDayOfWeek().getValue() - 1L); }
}
