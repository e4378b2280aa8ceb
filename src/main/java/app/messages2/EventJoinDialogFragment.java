/*
 * Shows a dialog for one calendar event in which the user applies, optionally with a head count,
 * or declines. The choice is sent through WilmaClient2, and this fragment is passed as the
 * listener. setEventData must run before the dialog is set up, because onDialogCreated binds the
 * event's dates, name and turnout limit into the inflated layout. Each send uses the merged
 * current profile for the server URL, cookies and role. When an error asks for a new sign-in,
 * startLogin renews the session, reloads that profile and resubmits the same choice; OIDC token
 * and auth-error callbacks lead into that same path.
 */
package app.messages2;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.chat.NetworkUtils;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.FragmentDialog;
import json.JsonObjectWrapper;
import app.model2.CalendarEvent;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import password.PasswordDialog;
import app.requests.ActionType;
import app.schedule2.EventList;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import account.AccountRepository;
import account2.SchoolAccount;
import mfa.MfaDialog;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

public class EventJoinDialogFragment extends OidcSignInDialog implements WilmaClient2.SignInListener {
    private EventList session;
    private CalendarEvent event;
    private WilmaClient2 eventService;
    private ProgressBar progressBar;
    /**
     * onCancelled calls this with no null check, so setDismissListener has to be called before a
     * send can end in cancellation.
     */
    private DismissListener dismissListener;
    public interface DismissListener {
        void onDismiss();
    }
    /**
     * A maximum of 0 means no head count is allowed: the checkbox is unchecked and disabled and
     * the count field stays hidden. Otherwise the box starts unchecked, the field starts hidden
     * with a hint showing the maximum, and checking the box reveals the field. submitParticipation
     * reads this same checkbox to decide whether a typed count is sent or the default of 1.
     */
    private void bindTurnout(CalendarEvent event, View dialogView) {
        View turnoutLayout = dialogView.findViewById(R.id.turnoutLayout);
        if (event.getMaxPeople() == 0) {
            turnoutLayout.setVisibility(View.GONE);
            CheckBox turnoutSelector = dialogView.findViewById(R.id.turnoutSelector);
            turnoutSelector.setChecked(false);
            turnoutSelector.setEnabled(false);
        } else {
            CheckBox turnoutSelector = dialogView.findViewById(R.id.turnoutSelector);
            turnoutSelector.setChecked(false);
            turnoutSelector.setEnabled(true);
            turnoutLayout.setVisibility(View.GONE);
            ((EditText) turnoutLayout.findViewById(R.id.turnOut)).setHint(getString(R.string.event_max_people_join, String.valueOf(event.getMaxPeople())));
            turnoutSelector.setOnCheckedChangeListener((buttonView, isChecked) -> turnoutLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Each format is built fresh on every call with the device locale. dateFormat and timeFormat
     * serve same-day ranges, dateTimeFormat serves ranges across days, and longDateFormat serves
     * the cancel date.
     */
    private SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    private SimpleDateFormat timeFormat() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    private SimpleDateFormat longDateFormat() {
        return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    }

    private SimpleDateFormat dateTimeFormat() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    }
    /**
     * Chooses the dialog title and message from the first key found in the error map, checked in
     * the order below. For server JSON errors whose id contains one of four codes, it starts a new
     * login instead of showing anything. If the JSON cannot be read or lacks a field, a generic
     * detail message is shown instead.
     */
    private void showLoginError(final HashMap<String, String> loginError){
        FragmentDialog.Builder dialog = new FragmentDialog.Builder(getActivity());
        try {
            if(loginError.containsKey("error_json")) {
                JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(loginError.get("error_json"));
                // These error codes are handled by signing in again
                if (jsonObjectWrapper.getString("id").contains("common-20") || jsonObjectWrapper.getString("id").contains("common-18") || jsonObjectWrapper.getString("id").contains("common-15") || jsonObjectWrapper.getString("id").contains("common-34")) {
                    startLogin();
                    return;
                }
                dialog.setTitle(getString(R.string.wilma_loginerror_exact, jsonObjectWrapper.get("id"), jsonObjectWrapper.get("message")));
                dialog.setMessage(jsonObjectWrapper.getString("description"));
            }else if (loginError.containsKey("Exception")) {
                dialog.setTitle(getString(R.string.wilma_loginerror_app));
                dialog.setMessage(loginError.get("Exception"));
            }
            else if (loginError.containsKey("E2WException")) {
                dialog.setTitle(getString(R.string.wilma_attachment_error_app));
                dialog.setMessage(loginError.get("E2WException"));
            } else if (loginError.containsKey("IOException")) {
                // An IOException while a network is available gets a title asking the user to
                // check the connection. With no network, the user is told that the change was not
                // saved.
                if(NetworkUtils.isNetworkAvailable(getContext())){
                    dialog.setTitle(getString(R.string.wilma_loginerror_exact, "edison-1", getString(R.string.wilma_check_internet)));
                    dialog.setMessage(loginError.get("IOException"));
                }else {
                    dialog.setTitle(getString(R.string.offline_mode));
                    dialog.setMessage(getString(R.string.message_not_saved));
                }
            } else if (loginError.containsKey("JSONException")) {
                dialog.setTitle(getString(R.string.wilma_loginerror_parse));
                dialog.setMessage(loginError.get("JSONException"));
            }else if (loginError.containsKey("cause")) {
                dialog.setTitle(getString(R.string.wilma_edison_error_server));
                dialog.setMessage(loginError.get("cause"));
            } else if (loginError.containsKey("JSON Parse Error")) {
                dialog.setTitle(getString(R.string.wilma_loginerror_parse));
                dialog.setMessage(loginError.get("JSON Parse Error"));
            }else if (loginError.containsKey("ulph_error")) {
                dialog.setTitle(getString(R.string.wilma_ulph_full));
                dialog.setMessage(getString(R.string.wilma_ulph_details));
            } else if (loginError.containsKey("error_wilma")){
                dialog.setTitle(getString(R.string.wilma_unknown_error));
                dialog.setMessage(getString(R.string.wilma_ask_visma, loginError.get("wilma_unknown_error")));
            }else if(loginError.containsKey("demomode")){
                dialog.setTitle(getString(R.string.wilma_demomode));
                dialog.setMessage(loginError.get("demomode"));
            }
            // Unrecognised errors still show the dialog, without title or message
            dialog.build().show();
        } catch (JSONException e) {
            e.printStackTrace();
            dialog.setMessage(getString(R.string.wilma_loginerror_details));
            dialog.build().show();
        }
    }
    /**
     * Shows a non-cancelable spinner while the current account's session is checked. On success,
     * the new cookies and form fields are stored, eventRequest is reloaded and the pending choice
     * is sent again. On failure, a retry snackbar lets the user run this method again, store a new
     * password and retry, switch to OIDC sign-in, or enter a password in a separate dialog.
     */
    final void startLogin(){
        FragmentDialog.Builder ulogin = new FragmentDialog.Builder(getActivity()).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        FragmentDialog.Builder pwdialog = new FragmentDialog.Builder(getActivity()).setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait));
        FragmentDialog dialog = pwdialog.build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        final SchoolAccount account = wilmaSession.getCurrentAccount();
        wilmaSession.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int responseCode) {
                dialog.getDialog().dismiss();
                // The cookies and form fields are saved before eventRequest is reloaded from the
                // repository, so the resubmission below reads the profile only after the renewed
                // session has been stored.
                wilmaSession.setCurrentKeyValue(AuthenticatorService.allKeys[5], cookies);
                WilmaFormUtils.writeFormFields(response, wilmaSession, new RoleStore(getContext()));
                eventRequest = wilmaSession.getMergedCurrentProfile();
                submitParticipation();
            }

            @Override
            public void onError(HashMap<String, String> loginError, int responseCode) {
                dialog.getDialog().dismiss();
                SessionDialogs.showRetrySnackbar(getActivity(), loginError, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View dialogView) {
                        startLogin();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        wilmaSession.setPassword(password, wilmaSession.getCurrentAccount());
                        startLogin();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(wilmaSession.getSettings(wilmaSession.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // When the password dialog succeeds, the profile is reloaded and the
                        // choice is resubmitted. Cancelling it does nothing more.
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                eventRequest = wilmaSession.getMergedCurrentProfile();
                                submitParticipation();
                            }
                        }, account);
                    }
                });
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {
            }
        });
    }
    /**
     * Must be called before the dialog is set up, because onDialogCreated and submitParticipation
     * read event without checking for null.
     */
    public void setEventData(CalendarEvent event, EventList session) {
        this.event = event;
        this.session = session;
    }
    /**
     * Compares the day of year and the year in the default calendar and time zone. For example,
     * 09:00 and 17:00 on one date match, but the same day of year in two different years does not.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(),calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }
    /**
     * Profile whose server URL, cookies and role go into every send. It is loaded in
     * onDialogCreated and replaced after each successful re-login.
     */
    private ChildProfile eventRequest;
    /**
     * Picks the action from notParticipating and the turnout checkbox. Declining sends Dismiss
     * with a count of 1, applying with the box unchecked sends Apply with 1, and applying with the
     * box checked sends the typed count once it passes validation. Every path that sends first
     * makes the dialog non-cancelable and shows the progress bar; onLoginFailed and onCancelled
     * undo both. Invalid input puts an error on the field and sends nothing.
     */
    private void submitParticipation() {
        CheckBox turnoutSelector = dialogView.findViewById(R.id.turnoutSelector);
        ActionType type;
        if (!notParticipating) {
            if (turnoutSelector.isChecked()) {
                EditText editText = dialogView.findViewById(R.id.turnOut);
                String turnOut = editText.getText().toString();
                String error;
                // Only plain digits pass this check, so "-2" and "3 " are rejected with the
                // non-number message. A digit string too large for an int makes Integer.valueOf
                // throw, and that exception's message becomes the field error.
                if (turnOut.matches("[0-9]+")) {
                    try {
                        int turnoutCount = Integer.valueOf(turnOut);
                        // Accepted range is 1 to getMaxPeople(). With a maximum of 5, "6" and "0" are
                        // rejected and "3" sends 3.
                        if (turnoutCount > event.getMaxPeople()) {
                            error = getString(R.string.surpassed_allowed_amount);
                        } else if (turnoutCount == 0) {
                            error = getString(R.string.not_enough_amount);
                        } else {
                            setCancelable(false);
                            progressBar.setVisibility(View.VISIBLE);
                            sendParticipation(turnoutCount, ActionType.Apply);
                            return;
                        }
                        editText.setError(error);
                        return;
                    } catch (Exception exc) {
                        error = exc.getMessage();
                    }
                } else {
                    error = getString(R.string.contains_non_numbers);
                }
                editText.setError(error);
                return;
            } else {
                setCancelable(false);
                progressBar.setVisibility(View.VISIBLE);
                type = ActionType.Apply;
            }
        } else {
            setCancelable(false);
            progressBar.setVisibility(View.VISIBLE);
            type = ActionType.Dismiss;
        }
        sendParticipation(1, type);

    }
    /**
     * Sends with the server URL, cookies and form role of eventRequest, which startLogin may have
     * replaced since the dialog opened.
     */
    private void sendParticipation(int turnout, ActionType type) {
        eventService.sendEventParticipation(this, eventRequest.getWilmaServerUrl(), eventRequest.getCookies(), event, eventRequest.toFormRole(), turnout, type);
    }
    /**
     * A range within one day shows the date once, followed by the start and end times. A range
     * across days shows both ends with full date and time.
     */
    private void setDurationText(TextView durationView, Date startTime, Date endTime) {
        durationView.setText(!isSameDay(startTime, endTime) ? getString(R.string.wilma_duration, dateTimeFormat().format(startTime), dateTimeFormat().format(endTime)) : getString(R.string.wilma_duration_sameday, dateFormat().format(startTime), timeFormat().format(startTime), timeFormat().format(endTime)));
    }
    /**
     * Each view is filled only when its data is present; an absent value leaves that view as the
     * layout defines it.
     */
    private void bindEventInfo(CalendarEvent event, View dialogView) {
        if (event.getCancelDate() != null) ((TextView) dialogView.findViewById(R.id.cancelingTime)).setText(longDateFormat().format(event.getCancelDate()));
        if (event.getStart() != null && event.getEnd() != null) setDurationText(dialogView.findViewById(R.id.eventduration), event.getStart(), event.getEnd());
        if (event.getInfo() != null && !event.getInfo().isEmpty()) ((TextView) dialogView.findViewById(R.id.eventName)).setText(event.getInfo());
        if (event.getEnrollStart() != null && event.getEnrollEnd() != null) setDurationText(dialogView.findViewById(R.id.joiningTime), event.getEnrollStart(), event.getEnrollEnd());
    }
    /**
     * Assigned in onDialogCreated and also read by ParticipationCallback, so the sign-in callbacks
     * depend on the dialog having been set up first.
     */
    AccountRepository wilmaSession;
    private View dialogView;
    /**
     * Set by the button that was pressed, just before submitParticipation reads it. A resubmission
     * after re-login reuses the last value.
     */
    private boolean notParticipating = false;
    @Override
    public void onDialogCreated(Dialog dialog, int responseCode) {
        dialog.setContentView(dialogView = View.inflate(getContext(), R.layout.eventjoindialog, null));
        if (ThemeUtils.isDarkMode(getContext()))  ((LinearLayout) dialogView.findViewById(R.id.bgroot)).setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        Button done = dialogView.findViewById(R.id.buttonDone), close = dialogView.findViewById(R.id.buttonClose), notParticipating = dialogView.findViewById(R.id.notParticipating);
        close.setOnClickListener(param -> {
            this.notParticipating = false;
            dialog.dismiss();
        });
        done.setOnClickListener(param -> {
            this.notParticipating = false;
            submitParticipation();
        });
        notParticipating.setOnClickListener(param -> {
            this.notParticipating = true;
            submitParticipation();
        });
        eventService = WilmaClient2.getInstance(getContext());
        eventRequest = (wilmaSession = AccountRepository.getInstance(getContext())).getMergedCurrentProfile();
        // The cast requires the parent to be laid out in a CoordinatorLayout. The 10-pixel side
        // margins and the transparent parent background let the rounded dialog drawable show
        // through.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) dialogView.getParent()).getLayoutParams();
        layoutParams.getBehavior();
        layoutParams.setMargins(10, 0, 10, 0);
        ((View) dialogView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        bindEventInfo(event, dialogView);
        bindTurnout(event, dialogView);
        progressBar = dialogView.findViewById(R.id.progress);
    }

    /** The sheet's content is built when the dialog is set up. */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        onDialogCreated(dialog, style);
    }

    /**
     * The new OIDC tokens are stored on the current account, and then startLogin turns them into a
     * session and resends the pending choice.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState state) {
        wilmaSession.setAuthState(wilmaSession.getCurrentAccount(), state);
        startLogin();
    }
    @Override
    public void showAuthError(AuthorizationException exception, HashMap<String, String> errorMessage) {
        super.showAuthError(exception, errorMessage);
        SchoolAccount account = wilmaSession.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), errorMessage, new ParticipationCallback(this, account));
    }

    @Override
    public void onLoginFailed(HashMap<String, String> loginError, int responseCode) {
        progressBar.setVisibility(View.GONE);
        if (getDialog() != null) getDialog().setCancelable(true);
        showLoginError(loginError);
    }

    @Override
    public void onCancelled(int responseCode) {
        if (getDialog() != null) getDialog().setCancelable(true);
        progressBar.setVisibility(View.GONE);
        dismissListener.onDismiss();
        getDialog().dismiss();
    }

    @Override
    public void onDismissed(int responseCode) {

    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }
}
