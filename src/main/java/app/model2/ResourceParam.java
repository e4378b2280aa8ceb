/*
 * Pairs a named string parameter with an int icon resource id for Gson mapping. Unlike DateRange,
 * Message3 and MessageFlags it does not implement Serializable, and all three values are fixed at
 * construction.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

public class ResourceParam {
    @SerializedName("paramName")
    private String paramName;
    @SerializedName("paramValue")
    private String paramValue;
    @SerializedName("iconResource")
    private int iconResource;

    public ResourceParam(String paramName, String paramValue, int iconResource) {
        this.paramName = paramName;
        this.paramValue = paramValue;
        this.iconResource = iconResource;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }
}
