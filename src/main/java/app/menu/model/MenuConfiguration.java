package app.menu.model;

import java.io.Serializable;
import java.util.Date;

import ej.c_2;

/**
 * Menu configuration
 */

public class MenuConfiguration implements Serializable {

    /**
     * Each c_2 key here is the field name with its first letter capitalised.
     */
    @c_2("DefaultMessage")
    private String defaultMessage;
    @c_2("CustomMessage")
    private String customMessage;
    @c_2("StartDate")
    private Date startDate;
    @c_2("EndDate")
    private Date endDate;
    /**
     * Only Sunday, Monday, Wednesday, Thursday and Saturday have a flag here.
     */
    @c_2("SundayEnabled")
    private boolean sundayEnabled;
    @c_2("MondayEnabled")
    private boolean mondayEnabled;
    @c_2("SaturdayEnabled")
    private boolean saturdayEnabled;
    @c_2("WednesdayEnabled")
    private boolean wednesdayEnabled;
    @c_2("ThursdayEnabled")
    private boolean thursdayEnabled;
    @c_2("HasLogoImage")
    private boolean hasLogoImage;
    @c_2("ShowNutrientMeasures")
    private boolean showNutrientMeasures;
}
