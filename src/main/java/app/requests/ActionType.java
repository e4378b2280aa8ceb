/*
 * Maps each request action to the string that getValue returns, e.g. Edit gives
 * "alterpersoncount".
 */
package app.requests;

public enum ActionType {
    Apply("apply"),
    Cancel("cancel"),
    Edit("alterpersoncount"),
    Dismiss("dismiss"),
    CancelDismiss("canceldismiss");

    private String value;

    ActionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
