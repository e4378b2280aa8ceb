/*
 * Holds one course entry of a tray. Everything but the selection is fixed at construction, and
 * selected is the one mutable field, so a screen toggles it in place.
 */
package coursetray;

import java.io.Serializable;

/**
 * One selectable course of a tray: its link (the id the selection requests use), label, title
 * text, background colour and whether the student has selected it. CourseTrayItemDialog passes
 * it in its arguments, so it must stay Serializable.
 */
public class TrayItem implements Serializable {
    private final String id;
    private final String name;
    private final String caption;
    private final String color;
    /**
     * Not final: setSelected updates it after the item is built, and a serialized copy keeps the
     * value it had when it was copied.
     */
    private boolean selected;

    public TrayItem(String id, String name, String caption, String color, boolean selected) {
        this.id = id;
        this.name = name;
        this.caption = caption;
        this.color = color;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getColor() {
        return color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
