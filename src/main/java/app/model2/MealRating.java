/*
 * A meal rating received as JSON. The rating and meal ids, service type, rater, star count,
 * details text, date and user are read through getters, while pathToTable is mapped but has no
 * getter.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

/**
 * One user's rating of a meal. Only likes and checked change after creation; checked has no SerializedName
 * key, unlike every other field, and starts false.
 */
public class MealRating implements Serializable {
    @SerializedName("ratingID")
    private String ratingId;
    @SerializedName("serviceType")
    private String serviceType;
    @SerializedName("pathToTable")
    private String pathToTable;
    @SerializedName("mealID")
    private String mealId;
    @SerializedName("rater")
    private String rater;
    /**
     * Stored as received; nothing here limits the star count to a range.
     */
    @SerializedName("ratingStars")
    private int ratingStars;
    @SerializedName("ratingDetails")
    private String ratingDetails;
    @SerializedName("date")
    private Date date;
    @SerializedName("user")
    private String user;
    @SerializedName("likes")
    private int likes;
    private boolean checked;

    public Date getDate() {
        return date;
    }

    public int getLikes() {
        return likes;
    }

    public String getMealId() {
        return mealId;
    }

    public String getRater() {
        return rater;
    }

    public String getRatingDetails() {
        return ratingDetails;
    }

    public String getRatingId() {
        return ratingId;
    }

    public int getRatingStars() {
        return ratingStars;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getUser() {
        return user;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Stores any int, including negatives, with no bounds or increment logic. To add a like, read
     * getLikes, add 1 and set the sum.
     */
    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
