package stubs.server;

import com.google.gson.*;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static stubs.server.SchoolServiceStandIn.*;

/** Absence reports (guardians report a child's absence; teachers see their class) and excuses of observations. */
final class AbsenceRoutes {
    /**
     * Digits only, year then month then day with no separators; the same pattern parses the posted
     * ReportDate and makes report's integer ReportDate, so the two round-trip.
     */
    static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

    private AbsenceRoutes() { }

    static void register(SchoolServiceStandIn s) {
        // ExcuseAllowed is true only for guardians (user Type 4); everyone else still sees the
        // list.
        s.school("GET", "/attendance/excuse/allowed", Auth.SESSION, q -> ok("Observations", needingExcuse(q.actAs), "ExcuseAllowed", guardian(q)));
        s.school("GET", "/attendance/excuse/reasons", Auth.SESSION, q -> ok("Reasons", reasons(s, -1)));
        s.school("POST", "/attendance/excuse", Auth.SESSION, q -> {
            JsonObject reason = reason(s, q);
            Set<String> open = new HashSet<>();
            needingExcuse(q.actAs).forEach(o -> open.add(str(o.getAsJsonObject(), "Id")));
            // Ids are trimmed, and any id not currently open is dropped without an error, so
            // re-excusing an observation just shrinks the list; duplicates are kept and each is
            // counted in "excused".
            List<String> ids = q.params("id").stream().map(String::trim).filter(open::contains).toList();
            refuse(ids.isEmpty(), 400, "excuse-02", "No observation to excuse");
            for (String id : ids) {
                JsonObject saved = find(q.actAs, id);
                // Clearing both flags takes the observation out of needingExcuse, which is what
                // keeps it from being excused twice.
                saved.addProperty("RequiresClearance", false);
                saved.addProperty("allowSaveExcuse", false);
                saved.addProperty("ObservationInfo", "Excused (" + str(reason, "Caption") + ") " + q.param("Text"));
            }
            return ok("status", "ok", "excused", ids.size());
        });
        s.school("GET", "/absences/allowed", Auth.SESSION, q -> {
            // Only today's reservations count, and each must have at least one group with at least
            // one teacher, since only the first of each is read.
            JsonArray lessons = each(SchoolRoutes.reservations(s, q.actAs, LocalDate.now(), LocalDate.now()), r -> {
                JsonObject o = r.getAsJsonObject(), g = o.getAsJsonArray("Groups").get(0).getAsJsonObject(), t = g.getAsJsonArray("Teachers").get(0).getAsJsonObject();
                return obj("Id", o.get("ReservationID").getAsInt(), "TimeStamp", LocalDate.now() + " " + str(o, "Start"),
                        "Duration", SchoolRoutes.minutes(str(o, "End")) - SchoolRoutes.minutes(str(o, "Start")), "CourseId", g.get("Id").getAsInt(),
                        "Course", str(g, "Name"), "TeacherId", t.get("Id").getAsInt(), "TeacherName", str(t, "LongCaption"), "TeacherCode", str(t, "Caption"));
            });
            // A guardian with no lessons today is still refused, because the lesson count is part
            // of the check.
            return ok("Lessons", lessons, "AbsenceAllowed", guardian(q) && lessons.size() > 0);
        });
        s.school("GET", "/absences/report", Auth.SESSION, q -> ok(report(s, q.actAs, LocalDate.now())));
        s.school("POST", "/absences/report", Auth.SESSION, q -> {
            JsonObject reason = reason(s, q);
            // reason() runs first, so a non-guardian gets 403 before ReportDate is even parsed.
            LocalDate day = LocalDate.parse(q.need("ReportDate"), YMD);
            // The reports object is created on first use and then attached again, which just
            // stores the same object under the same key.
            JsonObject reports = q.actAs.has("absenceReports") ? q.actAs.getAsJsonObject("absenceReports") : new JsonObject();
            q.actAs.add("absenceReports", reports);
            // Keyed by ISO date, so a second report for the same day replaces the first; By keeps
            // the login of the user who made the report, not of the child.
            reports.add(day.toString(), obj("ReasonId", reason.get("Id").getAsInt(), "Text", q.param("Text"), "By", str(q.user, "login")));
            return ok(report(s, q.actAs, day));
        });
        s.school("GET", "/absences/class/{id}", Auth.SESSION, q -> {
            // Only user Type 1 (teachers) may read this.
            refuse(q.user.get("Type").getAsInt() != 1, 403, "absence-03", "Only teachers see class absences");
            LocalDate day = dateParam(q.param("date"));
            JsonArray entries = each(s.users.values(), u -> {
                // Users with no ClassId, or with another class, are skipped.
                if (!u.has("ClassId") || u.get("ClassId").getAsInt() != q.needInt("id")) return null;
                JsonObject r = saved(u, day);
                JsonArray lessons = SchoolRoutes.reservations(s, u, day, day);
                // the day's marks: the student's observations of the day, and a reported absence's mark on each lesson, typed by its reason
                JsonArray marks = each(SchoolRoutes.observations(u), o -> str(o.getAsJsonObject(), "TimeStamp").startsWith(day.toString()) ? o : null);
                // A reported absence adds one mark per lesson of that day, after the student's own
                // observations of the day.
                if (r != null) lessons.forEach(l -> marks.add(lessonMark(s, l.getAsJsonObject(), day, r)));
                // Count is that day's lesson count when an absence was reported, otherwise 0;
                // Excused simply mirrors Reported.
                return obj("Id", u.get("PrimusId").getAsInt(), "Name", str(u, "Name"), "Class", u.get("ClassId").getAsInt(), "ClassName", str(u, "Class"),
                            "SchoolId", 1, "Absent", r != null, "Observations", marks,
                            "Info", obj("Count", r == null ? 0 : lessons.size(), "Reported", r != null, "ReportText", r == null ? "" : str(r, "Text"), "Excused", r != null));
            });
            return ok("Entries", entries, "Reasons", reasons(s, -1));
        });
    }

    /** A reported absence's mark on lesson l (a reservation) of day, in the shape of an observation. */
    static JsonObject lessonMark(SchoolServiceStandIn s, JsonObject l, LocalDate day, JsonObject report) {
        JsonObject g = l.getAsJsonArray("Groups").get(0).getAsJsonObject(), t = g.getAsJsonArray("Teachers").get(0).getAsJsonObject();
        // The stored ReasonId must still exist among ExcuseReasons, or get() throws
        // NoSuchElementException; ids are compared as JSON values.
        JsonObject reason = reasons(s, -1).asList().stream().map(JsonElement::getAsJsonObject).filter(x -> x.get("Id").equals(report.get("ReasonId"))).findFirst().get();
        // Duration is the difference of minutes(End) and minutes(Start), the same derivation as in
        // /absences/allowed.
        return obj("Id", l.get("ReservationID").getAsInt(), "TimeStamp", day + " " + str(l, "Start"), "Duration", SchoolRoutes.minutes(str(l, "End")) - SchoolRoutes.minutes(str(l, "Start")),
                "TeacherId", t.get("Id").getAsInt(), "TeacherName", str(t, "LongCaption"), "TeacherCode", str(t, "Caption"), "CourseId", g.get("Id").getAsInt(), "Course", str(g, "Name"),
                "TypeId", reason.get("Id").getAsInt(), "TypeName", str(reason, "Caption"), "ForegroundColor", str(reason, "ForegroundColor"), "BackgroundColor", str(reason, "BackgroundColor"));
    }

    static boolean guardian(Req q) { return q.user.get("Type").getAsInt() == 4; }

    /** What a guardian reported for u on day, or null. */
    static JsonObject saved(JsonObject u, LocalDate day) {
        // day.toString() is the ISO yyyy-MM-dd form, matching the keys the POST route writes.
        return u.has("absenceReports") && u.getAsJsonObject("absenceReports").has(day.toString()) ? u.getAsJsonObject("absenceReports").getAsJsonObject(day.toString()) : null;
    }

    static JsonArray needingExcuse(JsonObject u) {
        // An observation counts only when allowSaveExcuse and RequiresClearance are both true; any
        // observation that has allowSaveExcuse must also carry RequiresClearance, since get() of a
        // missing member is null.
        return each(SchoolRoutes.observations(u), o -> o.getAsJsonObject().has("allowSaveExcuse")
                && o.getAsJsonObject().get("allowSaveExcuse").getAsBoolean() && o.getAsJsonObject().get("RequiresClearance").getAsBoolean() ? o : null);
    }

    static JsonObject find(JsonObject u, String id) {
        // Returns the stored object itself, so callers' edits change the user's data directly.
        for (JsonElement o : u.getAsJsonArray("observations")) if (str(o.getAsJsonObject(), "Id").equals(id)) return o.getAsJsonObject();
        throw new Fail(404, "common-404", "No such observation");
    }

    /** The reason of a guardian's form (ReasonId; Text when the reason requires it). */
    static JsonObject reason(SchoolServiceStandIn s, Req q) {
        // Checks run in order: form key, guardian type, a known ReasonId, then the Text
        // requirement.
        checkFormKey(q);
        refuse(!guardian(q), 403, "excuse-01", "Only a guardian reports absences and excuses");
        for (JsonElement r : s.data.getAsJsonArray("ExcuseReasons")) {
            if (r.getAsJsonObject().get("Id").getAsInt() == q.needInt("ReasonId")) {
                // A blank or missing Text is refused only when the reason sets RequireText.
                refuse(r.getAsJsonObject().get("RequireText").getAsBoolean() && (q.param("Text") == null || q.param("Text").isBlank()), 400, "excuse-03", "This reason needs an explanation");
                return r.getAsJsonObject();
            }
        }
        // Also reached for every request when ExcuseReasons is empty.
        throw new Fail(400, "excuse-04", "Unknown reason");
    }

    static JsonArray reasons(SchoolServiceStandIn s, int selected) {
        // The deep copy keeps the Selected flags out of s.data; callers pass -1 when no reason is
        // chosen.
        JsonArray out = s.data.getAsJsonArray("ExcuseReasons").deepCopy();
        for (JsonElement r : out) r.getAsJsonObject().addProperty("Selected", r.getAsJsonObject().get("Id").getAsInt() == selected);
        return out;
    }

    /** The absence report form of u for day, with what was reported already. */
    static JsonObject report(SchoolServiceStandIn s, JsonObject u, LocalDate day) {
        JsonObject saved = saved(u, day);
        // CurrentReportText is empty and no reason is selected until a report exists for day.
        return obj("ReportHeading", "Absence report: " + str(u, "Name"), "CurrentReportText", saved == null ? "" : str(saved, "Text"),
                "DateMessage", saved == null ? "Report an absence for " + day.format(SchoolRoutes.DMY) : "Absence reported for " + day.format(SchoolRoutes.DMY),
                "ReportDate", Integer.parseInt(day.format(YMD)), "Excuses", reasons(s, saved == null ? -1 : saved.get("ReasonId").getAsInt()));
    }
}
