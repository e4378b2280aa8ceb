/*
 * Loads the current profile's absence report, then shows either a status message or a form with
 * excuse choices and an optional free-text reason, and submits the chosen excuse. attach must run
 * before setupDialog, because setupDialog calls loadAbsences at once, and that reads session,
 * account and presenter. Loading reports back through this class's own callbacks: onAllowedCheck
 * either calls refreshAbsences or shows a not-allowed message, and onReportLoaded stores the
 * report and draws it through showAbsenceStatus. Session failures lead to authenticate, which
 * stores fresh cookies, rebuilds account and replays the action recorded in pendingAction. Tokens
 * from an OIDC sign-in come back through onTokensReady, which also calls authenticate.
 */
package app.messages2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.model2.ChildProfile;
import app.model2.ChoiceItem;
import app.model2.LessonEvent;
import app.model2.LoginResponse;

import app.schedule2.Report;
import app.wilma.WilmaClient2;
import app.session.SessionDialogs;
import app.dialog.FragmentDialog;
import account.AccountRepository;
import account2.SchoolAccount;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInDialog;
import password.PasswordDialog;
import mfa.MfaDialog;
import absence.AbsenceRecord;
import json.JsonObjectWrapper;

import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

/**
 * The dialog itself is the callback for loading absences, while submitAbsence passes its own
 * anonymous callback, so results of a submission never reach the methods of this class.
 */
public class AbsenceAdderDialog extends OidcSignInDialog implements WilmaClient2.DataCallback, WilmaClient2.ExcuseStatusListener {
    private final String tag = getClass().getSimpleName();

    // What to repeat after re-authentication: 0 = load absences, 1 = submit absence
    private int pendingAction = 0;

    AccountRepository session;
    /**
     * Profile snapshot taken from getMergedCurrentProfile and replaced after each successful
     * re-authentication, so later requests use its newer server URL and cookies.
     */
    ChildProfile account;
    private View dialogView;
    private ProgressBar progressBar;
    private Spinner reasonSpinner;
    private EditText reasonInput;
    /**
     * The report last delivered to onReportLoaded; it is null until then, and submitAbsence passes
     * it unchanged to addAbsence.
     */
    private Report absence;
    /**
     * Set only by attach; every request in this class goes through it.
     */
    private WilmaClient2 presenter;

    /**
     * The adapter is raw and has no custom view, so each ChoiceItem is shown by its toString text,
     * in the order of the given list.
     */
    private ArrayAdapter createAdapter(List<ChoiceItem> items) {
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item);
        adapter.addAll(items);
        return adapter;
    }

    /**
     * Builds the visible state from absence. Every exception is caught and printed, so a missing
     * view or a null report leaves the dialog as it was.
     */
    private void showAbsenceStatus() {
        try {
            View emptyAbsence = dialogView.findViewById(R.id.notAvailable), addLayout = dialogView.findViewById(R.id.addLayout);
            final Button send = dialogView.findViewById(R.id.buttonDone);
            // A zero report date shows only the date message as status and hides the send button. Any
            // other value shows the form.
            if (absence.getReportDate() == 0) {
                send.setVisibility(View.GONE);
                TextView currentStatus = emptyAbsence.findViewById(R.id.currentStatus);
                currentStatus.setText(absence.getDateMessage());
                emptyAbsence.setVisibility(View.VISIBLE);

            } else {
                send.setVisibility(View.VISIBLE);
                TextView details = addLayout.findViewById(R.id.details), date = addLayout.findViewById(R.id.date);
                reasonSpinner = addLayout.findViewById(R.id.reasonSpinner);
                details.setText(absence.getReportHeading());
                date.setText(absence.getDateMessage());

                // Spinner positions follow the order of the report's excuse list.
                ArrayAdapter adapter = createAdapter(absence.getExcuses());
                reasonSpinner.setAdapter(adapter);
                reasonInput = addLayout.findViewById(R.id.reason);
                reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The free-text reason is shown when either flag of the chosen item
                        // is true.
                        ChoiceItem item = (ChoiceItem) reasonSpinner.getSelectedItem();
                        // For example, an item that allows a reason but does not require one still
                        // shows the text field.
                        reasonInput.setVisibility((item.requiresReason() || item.allowsReason()) ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // The listener alone may not run for the initial selection, so visibility is also
                // set directly below. With no excuses, getSelectedItem() is null and
                // the exception is caught below, leaving the form hidden.
                reasonSpinner.setSelection(0);
                ChoiceItem item = (ChoiceItem) reasonSpinner.getSelectedItem();
                reasonInput.setVisibility((item.requiresReason() || item.allowsReason()) ? View.VISIBLE : View.GONE);

                // Each click starts a new submission, with its own progress dialog.
                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitAbsence();
                    }
                });
                addLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an indeterminate progress dialog and reads the typed reason and the selected excuse.
     * It then sends both with the report, the server URL, the cookies and the form role through
     * addAbsence. Only two callbacks act: onReportRefreshed counts as success, and onError offers
     * a retry.
     */
    final void submitAbsence() {

        final FragmentDialog dialog = new FragmentDialog.Builder(getActivity()).setProgressVisible(true).setTitle(getString(R.string.wilma_adding_absence)).setMessage(getString(R.string.wilma_please_wait)).build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        String reason = reasonInput.getText().toString();
        ChoiceItem choiceItem = (ChoiceItem) reasonSpinner.getSelectedItem();
        // Set before the request, so that an authenticate run caused by this request's failure
        // submits again instead of reloading.
        pendingAction = 1;
        presenter.addAbsence(new WilmaClient2.DataCallback() {
            @Override
            public void onReportRefreshed(Report report, int state) {
                // The progress dialog closes first, then this dialog, and a short toast confirms
                // the added absence.
                dialog.getDialog().dismiss();
                AbsenceAdderDialog.this.getDialog().dismiss();
                Toast.makeText(getContext(), R.string.wilma_absence_added, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onChoicesLoaded(List<ChoiceItem> choiceItems, int state) {

            }

            @Override
            public void onAllowedCheck(List<LessonEvent> lessons, boolean hasAllowed, int state) {

            }

            @Override
            public void onExcuseSaved(int state) {

            }

            @Override
            public void onAbsenceRecord(AbsenceRecord record, int state) {

            }

            @Override
            public void onError(HashMap<String, String> data, int state) {
                // The progress dialog is closed before the retry dialog opens. onRetry submits
                // again with the current account, while onSuccess and onPasswordEntered go through
                // authenticate, which resubmits because pendingAction is 1.
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(getActivity(), data, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        submitAbsence();
                    }

                    @Override
                    public void onSuccess() {
                        authenticate();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, session.getCurrentAccount());
                        authenticate();
                    }

                    @Override
                    public void onRedirect() {

                    }

                    @Override
                    public void onScheduleMissing() {
                        // After the password dialog succeeds, account is rebuilt and onRetry(null)
                        // calls submitAbsence again directly, without authenticate.
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onSuccess() {
                                account = session.getMergedCurrentProfile();
                                onRetry(null);
                            }

                            @Override
                            public void onCancelled() {

                            }
                        }, session.getCurrentAccount());

                    }
                });
            }

            @Override
            public void onReportLoaded(Report report, int state) {

            }
        }, account.getWilmaServerUrl(), account.getCookies(), account.toFormRole(), absence, choiceItem, reason);
    }

    /**
     * Only the plain constructor runs; attach must still be called before the dialog is set up.
     */
    public static AbsenceAdderDialog newInstance() {
        return new AbsenceAdderDialog();
    }


    /**
     * Checks the session of the current account. On success it writes the form fields for the
     * user, stores the new cookies, rebuilds account and replays pendingAction: 0 reloads, 1
     * resubmits, and any other value does nothing.
     */
    final void authenticate() {
        SchoolAccount active = session.getCurrentAccount();
        session.checkSession(active, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int code) {
                WilmaFormUtils.writeFormFieldsForUser(response, session, new RoleStore(getContext()), active);
                // Stored for the current account before account is rebuilt on the next line;
                // loadAbsences and submitAbsence read cookies only from account.
                session.putUserData(AuthenticatorService.allKeys[5], cookies, session.getCurrentAccount());
                account = session.getMergedCurrentProfile();
                if (pendingAction == 0) {
                    loadAbsences();
                } else if (pendingAction == 1) {
                    submitAbsence();
                }
            }

            @Override
            public void onError(HashMap<String, String> data, int state) {
                // Login errors appear as a snackbar. onRetry repeats authenticate, and onRedirect
                // starts the OIDC sign-in with the account's settings, whose tokens return through
                // onTokensReady; onSuccess does nothing here.
                SessionDialogs.showRetrySnackbar(getActivity(), data, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        authenticate();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, session.getCurrentAccount());
                        authenticate();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(session.getSettings(session.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // A successful password entry replays pendingAction directly, without
                        // another session check.
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onSuccess() {
                                account = session.getMergedCurrentProfile();
                                if (pendingAction == 0) {
                                    loadAbsences();
                                } else if (pendingAction == 1) {
                                    submitAbsence();
                                }
                            }

                            @Override
                            public void onCancelled() {

                            }
                        }, session.getCurrentAccount());

                    }
                });

            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }
        });
    }

    /**
     * Resets pendingAction to 0, so a later re-authentication reloads instead of resubmitting.
     */
    private void loadAbsences() {
        progressBar.setVisibility(View.VISIBLE);
        pendingAction = 0;
        presenter.requestAbsences(this, account.getWilmaServerUrl(), account.getCookies());
    }

    /**
     * Inflates the layout, keeps it in dialogView and swaps in a dark rounded background in dark
     * mode. The content's parent must use CoordinatorLayout.LayoutParams, or the cast throws.
     */
    @Override
    public void setupDialog(Dialog dialog, int type) {
        final View absenceAdder = View.inflate(getContext(), R.layout.absenceadder, null);
        dialog.setContentView(absenceAdder);
        dialogView = absenceAdder;
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout mainLayout = absenceAdder.findViewById(R.id.bgroot);
            mainLayout.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }
        progressBar = absenceAdder.findViewById(R.id.progressBar3);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) absenceAdder.getParent()).getLayoutParams();
        layoutParams.getBehavior();
        // Margins are in pixels: 10 on the left and right.
        layoutParams.setMargins(10, 0, 10, 0);
        ((View) absenceAdder.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        Button close = dialogView.findViewById(R.id.buttonClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing does not stop a request that is still running.
                AbsenceAdderDialog.this.getDialog().dismiss();
            }
        });
        // Loading starts as soon as the view is set, which is why attach has to come first.
        loadAbsences();
    }


    /**
     * Left empty; loading reacts only to onAllowedCheck, onReportLoaded and onError.
     */
    @Override
    public void onReportRefreshed(Report report, int state) {

    }

    @Override
    public void onChoicesLoaded(List<ChoiceItem> choiceItems, int state) {

    }

    @Override
    public void onAllowedCheck(List<LessonEvent> lessons, boolean hasAllowed, int state) {

        // When the server allows absences, the report is refreshed with this dialog as the
        // callback; otherwise the form and send button are hidden and a not-allowed message is
        // shown.
        if (hasAllowed) {
            presenter.refreshAbsences(this, account.getWilmaServerUrl(), account.getCookies());
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            View addLayout = dialogView.findViewById(R.id.addLayout), emptyAbsence = dialogView.findViewById(R.id.notAvailable);
            Button send = dialogView.findViewById(R.id.buttonDone);
            addLayout.setVisibility(View.GONE);
            emptyAbsence.setVisibility(View.VISIBLE);
            TextView currentStatus = emptyAbsence.findViewById(R.id.currentStatus);
            // The message takes on_role when the current account is valid, and on_account
            // otherwise.
            currentStatus.setText(getString(R.string.absences_not_allowed, session.isCurrentAccountValid() ? getString(R.string.on_role) : getString(R.string.on_account)));
            send.setVisibility(View.GONE);
        }
    }

    @Override
    public void onExcuseSaved(int state) {

    }

    @Override
    public void onAbsenceRecord(AbsenceRecord record, int state) {

    }

    /**
     * Without an "error_json" entry this method changes nothing.
     */
    @Override
    public void onError(HashMap<String, String> data, int state) {
        try {
            if (data.containsKey("error_json")) {
                JsonObjectWrapper obj = new JsonObjectWrapper(data.get("error_json"));

                // Session-related errors trigger re-authentication
                if (obj.getString("id").contains("common-15") || obj.getString("id").contains("common-34") || obj.getString("id").contains("common-18") || obj.getString("id").contains("common-20")) {
                    authenticate();
                    return;
                }
                // Any other id is shown as "id: message" in a toast, and the progress bar is
                // hidden.
                Toast.makeText(getActivity(), getString(R.string.wilma_unknown_error_exact, "unknown", obj.getString("id") + ": " + obj.getString("message")), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            // Any exception thrown while reading the error JSON ends here and shows its own
            // message instead.
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), getString(R.string.wilma_unknown_error_exact, "unknown", e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTokensReady(net.openid.appauth.AuthState tokenResponse) {
        // Saves the new AuthState on the current account before the session check, so that
        // authenticate runs with these tokens.
        session.setAuthState(session.getCurrentAccount(), tokenResponse);
        authenticate();
    }

    /**
     * Runs the base handling first, then a retry dialog tied to the account that was current at
     * this moment. Both onRetry and onRedirect start sign-in again, while onSuccess and
     * onPasswordEntered go through authenticate.
     */
    @Override
    public void showAuthError(AuthorizationException exception, HashMap<String, String> errData) {
        super.showAuthError(exception, errData);
        final SchoolAccount active = session.getCurrentAccount();

        SessionDialogs.showRetryDialog(requireActivity(), errData, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View v) {
                startSignIn(session.getSettings(active));
            }

            @Override
            public void onSuccess() {
                authenticate();
            }

            @Override
            public void onPasswordEntered(String password) {
                session.setPassword(password, active);
                authenticate();
            }

            @Override
            public void onRedirect() {
                startSignIn(session.getSettings(active));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onSuccess() {
                        // Builds the profile from the captured account rather than the merged
                        // current profile, then starts sign-in again through onRetry.
                        account = session.buildProfile(active);
                        onRetry(null);
                    }

                    @Override
                    public void onCancelled() {

                    }
                }, active);
            }
        });
    }

    @Override
    public void onLoaded(LoginResponse response, int state) {

    }

    /**
     * Hides the progress bar, keeps the report for submitAbsence and draws it.
     */
    @Override
    public void onReportLoaded(Report report, int state) {
        progressBar.setVisibility(View.INVISIBLE);
        this.absence = report;
        showAbsenceStatus();
    }

    /**
     * Takes the repository singleton, a snapshot of the merged profile and the client used for all
     * requests.
     */
    public void attach(Context context, WilmaClient2 presenter) {
        session = AccountRepository.getInstance(context);
        account = session.getMergedCurrentProfile();
        this.presenter = presenter;
    }
}
