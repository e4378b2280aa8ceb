/*
 * A Gson-mapped choice entry: the JSON keys Id, Caption, Selected, ExplanationAllowed and
 * RequireText fill the fields, and the getters read them back unchanged.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

public class ChoiceItem {
    @SerializedName("Id")
    private int id;
    @SerializedName("Caption")
    private String caption;
    @SerializedName("Selected")
    private boolean selected;
    @SerializedName("ExplanationAllowed")
    private boolean explanationAllowed;
    @SerializedName("RequireText")
    private boolean requireText;

    public int getId() {
        return id;
    }

    public boolean allowsReason() {
        return explanationAllowed;
    }

    public boolean requiresReason() {
        return requireText;
    }

    /**
     * Returns the caption as stored, so it is null when the JSON had no Caption key.
     */
    @Override
    public String toString() {
        return caption;
    }
}
