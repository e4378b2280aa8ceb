/*
 * Lists slot states; Gson reads them through SerializedName, and fromValue maps raw strings to the
 * same constants.
 */
package app.requests;

import com.google.gson.annotations.SerializedName;

public enum SlotStatus {
    @SerializedName("available") available("available"),
    @SerializedName("expired") expired("expired"),
    @SerializedName("full") full("full"),
    @SerializedName("pending") pending("pending"),
    @SerializedName("selected") selected("selected"),
    @SerializedName("selected-cancellable") selectedCancellable("selected-cancellable"),
    @SerializedName("selected-other") selectedOther("selected-other");

    private String value;

    SlotStatus(String value) {
        this.value = value;
    }

    /**
     * Matches ignoring case and returns null when nothing fits: "FULL" gives full, "unknown" gives
     * null, and so does a null argument.
     */
    public static SlotStatus fromValue(String value) {
        for (SlotStatus s : SlotStatus.values()) {
            if (s.value.equalsIgnoreCase(value))
                return s;
        }
        return null;
    }

    public boolean isAvailable() {
        return this == available;
    }
}
