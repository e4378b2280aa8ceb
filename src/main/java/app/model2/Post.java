/*
 * Serializable Gson model of a post: id, start and end dates, topic, description, creator,
 * creation time and HTML body.
 */
package app.model2;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class Post implements java.io.Serializable {

    @SerializedName("Id")
    private int id;

    @SerializedName("StartDate")
    private Date startDate;

    @SerializedName("EndDate")
    private Date endDate;

    @SerializedName("Topic")
    private String topic;

    @SerializedName("Description")
    private String description;

    @SerializedName("Creator")
    private String creator;

    @SerializedName("Created")
    private Date created;

    @SerializedName("ContentHtml")
    private String contentHtml;

    public Post(int id, Date startDate, Date endDate, String topic, String description, String creator, Date
            created, String contentHtml){
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.topic = topic;
        this.description =  description;
        this.creator = creator;
        this.created = created;
        this.contentHtml = contentHtml;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public Date getCreated() {
        return created;
    }

    public String getCreator() {
        return creator;
    }

    public String getDescription() {
        return description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same HTML as getContentHtml, except that a null body becomes an empty string.
     */
    public String getContent() {
        return contentHtml == null ? "" : contentHtml;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getTopic() {
        return topic;
    }
}
