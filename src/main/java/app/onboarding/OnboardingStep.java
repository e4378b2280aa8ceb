/*
 * Holds the configuration a wizard host reads for one page. The buttons and title are fixed at
 * construction; only the navigation lock can change afterwards, through its setter, and a host
 * reading it sees the latest value.
 */
package app.onboarding;

import button.ButtonConfig;

/**
 * Button and navigation state of one wizard page: the primary button (left, back or close), the
 * secondary button (right, continue or next), the title and whether navigation is locked. A null
 * button config hides that button and the button bar.
 */
public class OnboardingStep {
    private final ButtonConfig primaryButton;
    private final ButtonConfig secondaryButton;
    /**
     * A string resource id or ButtonConfig.NO_VALUE, not text.
     */
    private final int title;
    /**
     * Not final: setNavigationLocked can change it after construction, while the buttons and title
     * stay as built.
     */
    private boolean navigationLocked;

    /**
     * @param title            string resource of the title, or ButtonConfig.NO_VALUE to keep the
     *                         current title
     * @param navigationLocked true makes the host ignore the back key; false makes back act as the
     *                         primary button
     */
    public OnboardingStep(ButtonConfig primaryButton, ButtonConfig secondaryButton, int title, boolean navigationLocked) {
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.title = title;
        this.navigationLocked = navigationLocked;
    }

    public ButtonConfig getPrimaryButton() {
        return primaryButton;
    }

    public ButtonConfig getSecondaryButton() {
        return secondaryButton;
    }

    public int getTitle() {
        return title;
    }

    public boolean isNavigationLocked() {
        return navigationLocked;
    }

    public void setNavigationLocked(boolean navigationLocked) {
        this.navigationLocked = navigationLocked;
    }
}
