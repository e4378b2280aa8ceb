/*
 * Holds one mapped error outcome: an optional title and message plus four flags that start false.
 * The flags can only be set through a constructor, while title and message can also be replaced by
 * the setters.
 */
package norvotia;

public class ErrorResult {

    private String title;
    private String message;
    private boolean retryable = false;

    private boolean fatal = false;

    private boolean reauthRequired = false;
    private boolean hidden = false;

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }
    /**
     * Reports the hidden flag, which only the two-boolean constructor sets.
     */
    public boolean requiresMfa() {
        return hidden;
    }

    public boolean isReauthRequired() {
        return reauthRequired;
    }

    /**
     * Reports the fatal flag, set by both the one-boolean and the two-boolean constructors.
     */
    public boolean requiresPasswordChange() {
        return fatal;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public ErrorResult(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public ErrorResult(String title, String message, boolean retryable) {
        this.title = title;
        this.message = message;
        this.retryable = retryable;
    }

    public ErrorResult(boolean fatal) {
        this.fatal = fatal;
    }

    /**
     * Sets reauthRequired and a title, leaving message null, as in the OIDC WebUI result.
     */
    public ErrorResult(boolean reauthRequired, String title) {
        this.reauthRequired = reauthRequired;
        this.title = title;
    }

    public ErrorResult(boolean fatal, boolean hidden) {
        this.fatal = fatal;
        this.hidden = hidden;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    public void setTitle(String title) {
        this.title = title;
    }

}
