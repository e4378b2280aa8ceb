/*
 * Holds one button's colours and label, fixed at construction, and its visibility, enabled state
 * and click listener, which a page may change later. The host reads everything through the
 * getters; the setters only store values, so a change shows only after the page pushes the step to
 * the host again.
 */
package button;

import android.view.View;

/**
 * Look and action of one button of a wizard page (see app.onboarding.OnboardingStep). The host
 * applies a value only when it is not NO_VALUE, so a button built with NO_VALUE colours keeps the
 * theme's colours. A page may change visibility, enabled state and listener later and push the
 * step to the host again.
 */
public class ButtonConfig {
    /**
     * 0 is neither a resource id nor a colour a page sets (it is the transparent colour).
     */
    public static final int NO_VALUE = 0;

    /**
     * The colours and the label are final: to change them a page builds a new ButtonConfig.
     */
    private final int tintColor;
    private final int textColor;
    private final int text;
    /**
     * Visibility, enabled state and listener are the only mutable parts; nothing is notified when
     * they change.
     */
    private boolean visible;
    private boolean enabled;
    private View.OnClickListener clickListener;

    /**
     * @param text          string resource of the label, or NO_VALUE for no label
     * @param clickListener null leaves the host's own navigation (back or next) on the button
     */
    public ButtonConfig(int tintColor, int textColor, int text, boolean visible, boolean enabled, View.OnClickListener clickListener) {
        this.tintColor = tintColor;
        this.textColor = textColor;
        this.text = text;
        this.visible = visible;
        this.enabled = enabled;
        this.clickListener = clickListener;
    }

    public int getTintColor() {
        return tintColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getText() {
        return text;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
