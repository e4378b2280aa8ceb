/*
 * Carries the review state of a message, parsed by Gson from the key named in each annotation.
 * Accessor names differ from the fields they read: getReplyDate returns the "timestamp" value and
 * isReceived returns the "reviewed" flag.
 */
package model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class MessageStatus implements Serializable {
    @SerializedName("status")
    private String status;
    @SerializedName("timestamp")
    private Date timestamp;
    @SerializedName("reviewed")
    private boolean reviewed;
    @SerializedName("rejected")
    private boolean rejected;
    @SerializedName("approved")
    private boolean approved;


    public String getStatus() {
        return status;
    }

    public Date getReplyDate() {
        return timestamp;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isRejected() {
        return rejected;
    }

    public boolean isReceived() {
        return reviewed;
    }
}
