package app.requests;

import ej.c_2;

/**
 * Each constant carries the same string in its annotation and in value, and both must stay in
 * step.
 */
public enum SlotStatus {
    @c_2("available") available("available"),
    @c_2("expired") expired("expired"),
    @c_2("full") full("full"),
    @c_2("pending") pending("pending"),
    @c_2("selected") selected("selected"),
    @c_2("selected-cancellable") selectedCancellable("selected-cancellable"),
    @c_2("selected-other") selectedOther("selected-other");

    private String value;

    SlotStatus(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, e.g. "Selected-Other" gives selectedOther. Unknown or null input
     * returns null.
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
