/*
 * Holds one message as read by Gson, with each field taken from the JSON key named in its
 * annotation and the status nested as a MessageStatus object. The class has getters but no
 * setters, and editTimestamp has no getter.
 */
package model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Message2 implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("content")
    private String content;
    @SerializedName("timestamp")
    private Date timestamp;
    @SerializedName("edit_timestamp")
    private Date editTimestamp;
    @SerializedName("status")
    private MessageStatus status;

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

}
