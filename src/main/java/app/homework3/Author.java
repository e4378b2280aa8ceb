/*
 * Serializable author record filled from the keys primusId, name and type; it has no setters and
 * only the implicit constructor, so its fields are set only by deserialization.
 */
package app.homework3;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class Author implements Serializable {

    @SerializedName("primusId")
    private int primusId;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private int type;


    public String getName() {
        return name;
    }

    public int getPrimusId() {
        return primusId;
    }

    public int getType() {
        return type;
    }
}
