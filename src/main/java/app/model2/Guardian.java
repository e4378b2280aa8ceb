package app.model2;

import java.util.List;

import ej.c_2;

public class Guardian extends Recipient {
    @c_2("Caption")
    private String caption;
    @c_2("Title")
    private String title;
    @c_2("Role")
    private String role;
    @c_2("PasswdID")
    private String passwdId;
    @c_2("ClassID")
    private String classId;

    public Guardian(String prefix, String caption, String role, String passwdId, String classId, String title, boolean enabled, List<String> pgpKeys, List<String> pgpNames) {
        // The id joins prefix and passwdId with an underscore: "stu" and "42" give "stu_42". A
        // null part appears as the text "null".
        super(prefix + "_" + passwdId, "r_guardian", caption, "", null, true, enabled, pgpKeys, pgpNames);

        this.caption = caption;
        this.role = role;
        this.passwdId = passwdId;
        this.classId = classId;
        this.title = title;
    }

    /**
     * The name is the title, not the caption.
     */
    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public String getType() {
        return "r_guardian";
    }

    public String getPasswdId() {
        return passwdId;
    }

    public String getTitle() {
        return title;
    }
}
