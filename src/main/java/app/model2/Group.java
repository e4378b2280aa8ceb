/*
 * A group recipient read from JSON, with captions that may carry HTML and a list of member
 * students. The caption getters strip markup through Jsoup on every read, and getName exposes the
 * plain full caption. getCaption(Context) instead builds a localized count of the students.
 */
package app.model2;

import android.content.Context;

import com.lorvavo.alrara.R;

import java.util.List;

import com.google.gson.annotations.SerializedName;
import org.jsoup.Jsoup;

public class Group extends Recipient {
    @SerializedName("Caption")
    private String caption;
    @SerializedName("FullCaption")
    private String fullCaption;
    @SerializedName("ID")
    private String id2;
    @SerializedName("students")
    private List<Student> students;

    @Override
    public String getCaption(Context context) {
        return context.getString(R.string.group_students, String.valueOf(students.size()), context.getString((students.size() == 1) ? R.string.student : R.string.students));
    }

    @Override
    public String getId() {
        return id2;
    }

    @Override
    public String getName() {
        return getFullCaption();
    }

    @Override
    public String getType() {
        return "r_group";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Parses the stored caption as HTML on each call and returns only its text, so tags are
     * dropped and entities are decoded.
     */
    public String getCaption() {
        return Jsoup.parse(caption).text();
    }

    public String getFullCaption() {
        return Jsoup.parse(fullCaption).text();
    }

    public String getId2() {
        return id2;
    }

    public List<Student> getStudents() {
        return students;
    }

    /**
     * Passes null and false for every Recipient argument; the overridden getters here answer from
     * this class's own fields instead.
     */
    protected Group() {
        super(null, null, null, null, null, false, false, null, null);
    }
}
