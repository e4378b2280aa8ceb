/*
 * Static entry points that build an MfaDialog in one of its two modes and show it on the given
 * FragmentManager. Nothing is kept between calls.
 */
package password;

import androidx.fragment.app.FragmentManager;

import account2.SchoolAccount;
import mfa.MfaDialog;

/**
 * Opens the verification sheet that the session-error handlers show when the service asks the
 * user to confirm the sign-in again (SessionCallback.onScheduleMissing). The sheet is
 * mfa.MfaDialog: it takes the code, signs in again when the session has expired (storing a newly
 * typed password first), and reports the outcome to the listener.
 */
public class PasswordDialog {

    /**
     * Private, so the class is used only through its static methods.
     */
    private PasswordDialog() {
    }

    /**
     * Account mode: the session id, form key and server come from the account's stored profile.
     * On success the new cookies are stored for the account before listener.onSuccess runs;
     * closing or cancelling the sheet calls listener.onCancelled.
     */
    public static void show(FragmentManager fragmentManager, MfaDialog.DialogListener listener, SchoolAccount account) {
        MfaDialog dialog = MfaDialog.newInstance(listener, account);
        // getTag is read before show, while the new fragment has no tag, so the sheet is added
        // without one.
        dialog.show(fragmentManager, dialog.getTag());
    }

    /**
     * Session mode, used while signing in before any account exists: the code is checked against
     * the given session, form key and server, and the accepted value is handed to
     * listener.onCodeEntered.
     */
    public static void showMfa(FragmentManager fragmentManager, MfaDialog.CodeListener listener, String sessionId, String formKey, String serverUrl) {
        // Only the values passed in are used. No stored account is read in this mode.
        MfaDialog dialog = MfaDialog.newInstanceWithSession(listener, sessionId, formKey, serverUrl);
        dialog.show(fragmentManager, dialog.getTag());
    }
}
