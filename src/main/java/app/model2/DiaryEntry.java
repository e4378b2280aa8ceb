/*
 * Records one diary line: a date, lesson text, a note and the teacher. All four are set by the
 * constructor and only read afterwards, since the class has no setters.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;

public class DiaryEntry implements Serializable {
    @com.google.gson.annotations.SerializedName("Date")
    private Date date;
    @com.google.gson.annotations.SerializedName("Lesson")
    private String lesson;
    @com.google.gson.annotations.SerializedName("Note")
    private String note;
    @com.google.gson.annotations.SerializedName("Teacher")
    private TeacherRecipient teacher;

    public DiaryEntry(Date date, String lesson, String note, TeacherRecipient teacher) {
        this.date = date;
        this.lesson = lesson;
        this.note = note;
        this.teacher = teacher;
    }

    public Date getDate() {
        return date;
    }

    public String getLesson() {
        return lesson;
    }

    public String getNote() {
        return note;
    }

    public TeacherRecipient getTeacher() {
        return teacher;
    }
}
