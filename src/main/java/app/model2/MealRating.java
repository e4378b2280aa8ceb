package app.model2;

import java.io.Serializable;
import java.util.Date;

import ej.c_2;

/**
 * One user's rating of a meal. Only likes and checked change after creation; checked has no c_2
 * key, unlike every other field, and starts false.
 */
public class MealRating implements Serializable {
    @c_2("ratingID")
    private String ratingId;
    @c_2("serviceType")
    private String serviceType;
    @c_2("pathToTable")
    private String pathToTable;
    @c_2("mealID")
    private String mealId;
    @c_2("rater")
    private String rater;
    @c_2("ratingStars")
    private int ratingStars;
    @c_2("ratingDetails")
    private String ratingDetails;
    @c_2("date")
    private Date date;
    @c_2("user")
    private String user;
    @c_2("likes")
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
     * Replaces the count outright with no range check, so negative values are kept as given.
     */
    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
