package app.homework3;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import app.model2.FileInfo;
import ej.c_2;

public class Homework implements Serializable {

    @c_2("id")
    private String id;
    @c_2("course")
    private Course course;
    @c_2("public")
    private boolean isPublic;
    @c_2("creator")
    private Author creator;
    @c_2("created")
    private Date created;
    @c_2("content")
    private String content;
    @c_2("attachments")
    private List<FileInfo> attachments;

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

    public void setCourse(Course course) {
        this.course = course;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }
}
