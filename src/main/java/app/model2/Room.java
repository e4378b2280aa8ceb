/*
 * A room with a numeric id, short caption and long caption, mapped from the JSON keys Id, Caption
 * and LongCaption. It has no setters.
 */
package app.model2;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class Room implements Serializable {
    @SerializedName("Id")
    private int id;
    @SerializedName("Caption")
    private String caption;
    @SerializedName("LongCaption")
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
