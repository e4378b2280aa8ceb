package app.model2;

import java.io.Serializable;

import ej.c_2;

/**
 * A room with a short and a long caption; all three fields are set once in the constructor and
 * never changed.
 */
public class Room implements Serializable {
    @c_2("Id")
    private int id;
    @c_2("Caption")
    private String caption;
    @c_2("LongCaption")
    private String longCaption;

    public Room(int id, String caption, String longCaption) {
        this.id = id;
        this.caption = caption;
        this.longCaption = longCaption;
    }

    public String getCaption() {
        return caption;
    }

    public int getId() {
        return id;
    }

    public String getLongCaption() {
        return longCaption;
    }
}
