/*
 * A guardian recipient built in code: the constructor hands a composed id and a fixed type to
 * Recipient and keeps its own copies of caption, role, ids and title. getName returns the title,
 * not the caption.
 */
package app.model2;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Guardian extends Recipient {
    @SerializedName("Caption")
    private String caption;
    @SerializedName("Title")
    private String title;
    @SerializedName("Role")
    private String role;
    @SerializedName("PasswdID")
    private String passwdId;
    @SerializedName("ClassID")
    private String classId;

    public Guardian(String prefix, String caption, String role, String passwdId, String classId, String title, boolean enabled, List<String> pgpKeys, List<String> pgpNames) {
        // The id joins prefix and passwdId with an underscore, so prefix "p" and passwdId "42"
        // give "p_42". The "r_guardian" passed here matches getType.
        super(prefix + "_" + passwdId, "r_guardian", caption, "", null, true, enabled, pgpKeys, pgpNames);

        this.caption = caption;
        this.role = role;
        this.passwdId = passwdId;
        this.classId = classId;
        this.title = title;
    }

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
