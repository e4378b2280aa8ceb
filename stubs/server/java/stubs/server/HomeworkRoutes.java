package stubs.server;

import static stubs.server.SchoolServiceStandIn.*;

/** The backend's homework removal (signed homeworkID; only the entry's owner may remove it) of the stand-in. */
final class HomeworkRoutes {
    private HomeworkRoutes() { }

    static void register(SchoolServiceStandIn s) {
        s.backend("POST", "homework/delete", Auth.SIGNED, q -> {
            s.homework.remove(str(BackendRoutes.owned(s.homework, q.need("homeworkID"), "owner", str(q.user, "login"), "homework-02"), "id"));
            return ok("status", "ok");
        });
    }
}
