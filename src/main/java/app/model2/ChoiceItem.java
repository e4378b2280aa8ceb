package app.model2;

import ej.c_2;

/**
 * One selectable option; the two flags govern whether a free-text explanation is allowed or
 * required.
 */
public class ChoiceItem {
    @c_2("Id")
    private int id;
    @c_2("Caption")
    private String caption;
    @c_2("Selected")
    private boolean selected;
    @c_2("ExplanationAllowed")
    private boolean explanationAllowed;
    @c_2("RequireText")
    private boolean requireText;

    public int getId() {
        return id;
    }

    public boolean isExplanationAllowed() {
        return explanationAllowed;
    }

    public boolean isRequireText() {
        return requireText;
    }

    /**
     * Shows the caption alone, which may be null.
     */
    @Override
    public String toString() {
        return caption;
    }
}
