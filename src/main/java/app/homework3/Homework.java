/*
 * Serializable homework entry parsed from JSON with its id, course, visibility, creator, creation
 * date, text and attachments, plus a marked flag changed through setMarked.
 */
package app.homework3;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import app.model2.FileInfo;
import com.google.gson.annotations.SerializedName;

public class Homework implements Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("course")
    private Course course;
    /**
     * isPublic can be written through setPublic but has no getter in this class.
     */
    @SerializedName("public")
    private boolean isPublic;
    @SerializedName("creator")
    private Author creator;
    @SerializedName("created")
    private Date created;
    @SerializedName("content")
    private String content;
    @SerializedName("attachments")
    private List<FileInfo> attachments;

    /**
     * marked has no SerializedName annotation; it is read by isMarked and written by setMarked.
     */
    private boolean marked;

    public List<FileInfo> getAttachments() {
        return attachments;
    }

    public String getContent() {
        return content;
    }

    public Course getCourse() {
        return course;
    }

    public Date getCreated() {
        return created;
    }

    public String getId() {
        return id;
    }

    public Author getCreator() {
        return creator;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * setCourse lets a caller attach or replace the course after parsing.
     */
    public void setCourse(Course course) {
        this.course = course;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }
}
