/*
 * A lookup row Gson fills from a record's Reasons list. Only the id and caption can be read; the
 * colour strings are carried but are not exposed by this class.
 */
package absence;

import com.google.gson.annotations.SerializedName;

/**
 * An absence type of the school (the kinds of absence marks), with the colours its marks are
 * drawn in, like an observation type.
 */
public class AbsenceReason {
    @SerializedName("Id")
    private int id;

    @SerializedName("Caption")
    private String caption;

    @SerializedName("ForegroundColor")
    private String foregroundColor;

    @SerializedName("BackgroundColor")
    private String backgroundColor;

    public int getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }
}
