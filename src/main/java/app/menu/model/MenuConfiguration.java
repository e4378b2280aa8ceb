/*
 * Gson model of a menu's display settings: default and custom messages, start and end dates,
 * per-weekday flags, and whether a logo image and nutrient measures are shown. No getters are
 * declared here. Any flag missing from the JSON stays false, the Java default for boolean fields.
 */
package app.menu.model;

import java.io.Serializable;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

/**
 * Menu configuration
 */

public class MenuConfiguration implements Serializable {

    /**
     * Each SerializedName key here is the field name with its first letter capitalised.
     */
    @SerializedName("DefaultMessage")
    private String defaultMessage;
    @SerializedName("CustomMessage")
    private String customMessage;
    @SerializedName("StartDate")
    private Date startDate;
    @SerializedName("EndDate")
    private Date endDate;
    @SerializedName("SundayEnabled")
    private boolean sundayEnabled;
    @SerializedName("MondayEnabled")
    private boolean mondayEnabled;
    @SerializedName("SaturdayEnabled")
    private boolean saturdayEnabled;
    @SerializedName("WednesdayEnabled")
    private boolean wednesdayEnabled;
    @SerializedName("ThursdayEnabled")
    private boolean thursdayEnabled;
    @SerializedName("HasLogoImage")
    private boolean hasLogoImage;
    @SerializedName("ShowNutrientMeasures")
    private boolean showNutrientMeasures;
}
