/*
 * Shows a dialog where the user submits one excuse, with a chosen reason and optional free text,
 * for a list of lesson events. setupDialog inflates the layout, takes the account, profile and
 * events from the arguments or the account store, and calls loadExcuses. That check answers in
 * onAllowedCheck, which asks for the reason choices. onChoicesLoaded then builds the form, and its
 * Done button calls saveExcuse. Session errors lead to loadExcuseStatus, which re-checks the
 * session, stores fresh cookies, rebuilds authToken and restarts loadExcuses. A sign-in reaches
 * the same path through onTokensReady, and the outcome goes to an ExcuseListener.
 */
package app.messages2;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model2.LessonEvent;
import app.model2.LoginResponse;
import app.model2.ChildProfile;
import app.model2.ChoiceItem;

import account.AccountRepository;
import account2.SchoolAccount;
import app.dialog.FragmentDialog;
import mfa.MfaDialog;
import password.PasswordDialog;
import app.session.SessionDialogs;
import roles.RoleStore;
import app.schedule2.Report;
import absence.AbsenceRecord;
import wilma.ui.signin.OidcSignInDialog;
import app.wilma.WilmaClient2;

import net.openid.appauth.AuthorizationException;

/**
 * The fragment is the callback for the allowed-check and the choice requests. Saving uses its own
 * anonymous callback, so the save-related overrides here stay empty.
 */
public class ExcuseDialogFragment extends OidcSignInDialog implements WilmaClient2.DataCallback, WilmaClient2.ExcuseStatusListener {
    private final String TAG = getClass().getSimpleName();
    private ProgressBar progressBar;
    private WilmaClient2 excuseService;
    /**
     * Supplies the server URL, cookies and form role for every request. It is replaced with a
     * rebuilt profile after each session refresh or password entry, so later requests use the new
     * cookies.
     */
    private ChildProfile authToken;
    private ExcuseListener excuseListener;
    private View dialogView;
    /**
     * Starts as an empty list, so a save still has a list to send when the arguments carry no
     * "obs" entry.
     */
    private List<LessonEvent> observations = new ArrayList<>();
    private AccountRepository settingsStore;
    private SchoolAccount account;
    /**
     * Checked in onAttach, where true closes the fragment and its dialog right away. onDestroyView
     * clears it.
     */
    private boolean pendingDismiss = false;

    /**
     * The same dropdown item layout serves both the closed spinner and its open list. ArrayAdapter
     * shows each ChoiceItem through its toString().
     */
    private ArrayAdapter<ChoiceItem> buildReasonAdapter(List<ChoiceItem> list) {
        ArrayAdapter<ChoiceItem> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        adapter.addAll(list);
        return adapter;
    }

    /**
     * Runs once the reason choices arrive. An empty list gives a "not available" state with no
     * Done button. Otherwise it wires the spinner, the reason field and the Done button, and only
     * then reveals the form. Any exception, such as a view missing from the layout, is printed and
     * leaves the views as they were.
     */
    private void showExcuseForm(final List<ChoiceItem> sendingReasons){
        try {
            View addLayout = dialogView.findViewById(R.id.addLayout);
            View notAvailable = dialogView.findViewById(R.id.notAvailable);
            Button btnDone = dialogView.findViewById(R.id.buttonDone);

            // No choices means nothing can be sent, so the form and Done are hidden and the
            // empty-excuses text is shown instead.
            if (sendingReasons.isEmpty()) {
                addLayout.setVisibility(View.GONE);
                notAvailable.setVisibility(View.VISIBLE);
                ((TextView) notAvailable.findViewById(R.id.currentStatus)).setText(R.string.excuses_empty);
                btnDone.setVisibility(View.GONE);
            } else {
                btnDone.setVisibility(View.VISIBLE);
                Spinner reasonSpinner = addLayout.findViewById(R.id.reasonSpinner);
                reasonSpinner.setAdapter(buildReasonAdapter(sendingReasons));
                final EditText reasonInput = addLayout.findViewById(R.id.reason);
                // The free-text field is shown when the chosen item requires or allows a reason,
                // and hidden otherwise.
                reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        final ChoiceItem selectedItem = ((ChoiceItem) reasonSpinner.getSelectedItem());
                        if (selectedItem.requiresReason()) {
                            reasonInput.setVisibility(View.VISIBLE);
                        } else if (selectedItem.allowsReason()) {
                            reasonInput.setVisibility(View.VISIBLE);
                        } else {
                            reasonInput.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // Spinner delivers onItemSelected on a later layout pass, not inside setSelection.
                // The visibility rule is therefore also applied here, so the field is right when
                // the form first appears. Index 0 exists because the list is not empty on this
                // branch.
                reasonSpinner.setSelection(0);
                final ChoiceItem selectedItem = ((ChoiceItem) reasonSpinner.getSelectedItem());
                if (selectedItem.requiresReason()) {
                    reasonInput.setVisibility(View.VISIBLE);
                } else if (selectedItem.allowsReason()) {
                    reasonInput.setVisibility(View.VISIBLE);
                } else {
                    reasonInput.setVisibility(View.GONE);
                }
                btnDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shows a blocking, indeterminate progress dialog for the save. Both
                        // onExcuseSaved and onError close it.
                        FragmentDialog doneProgress = new FragmentDialog.Builder(getActivity()).setProgressVisible(true)
                                .setTitle(getString(R.string.wilma_saving_excuse))
                                .setMessage(getString(R.string.wilma_please_wait))
                                .build();

                        doneProgress.show();
                        doneProgress.getProgressBar().setIndeterminate(true);
                        // Read when Done is clicked. The text is sent even when the field is
                        // hidden, so an earlier entry is kept.
                        final String reason = reasonInput.getText().toString();
                        final ChoiceItem selectedItem = ((ChoiceItem) reasonSpinner.getSelectedItem());
                        excuseService.saveExcuse(new WilmaClient2.DataCallback() {
                            @Override
                            public void onExcuseSaved(int id) {
                                doneProgress.getDialog().dismiss();
                                getDialog().dismiss();
                                dismiss();
                                Toast.makeText(getContext(), R.string.wilma_excuse_saved, Toast.LENGTH_SHORT).show();
                                excuseListener.onSaved();
                            }

                            @Override
                            public void onAllowedCheck(List<LessonEvent> obs, boolean isAllowed, int id) {}

                            @Override
                            public void onChoicesLoaded(List<ChoiceItem> choiceItems, int id) {
                            }

                            @Override
                            public void onError(HashMap<String, String> errorData, int id) {
                                doneProgress.getDialog().dismiss();
                                // Each branch of the retry dialog maps to a recovery step. A retry
                                // reloads with the current authToken. A password or a session
                                // check goes through loadExcuseStatus first.
                                SessionDialogs.showRetryDialog(getActivity(), errorData, new SessionDialogs.SessionCallback() {
                                    @Override
                                    public void onScheduleMissing() {
                                        // After a successful password prompt the profile is
                                        // rebuilt from the stored account before reloading. This
                                        // skips the session check that loadExcuseStatus would do.
                                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                                            @Override
                                            public void onCancelled() {
                                            }

                                            @Override
                                            public void onSuccess() {
                                                authToken = settingsStore.buildProfile(account);
                                                loadExcuses();
                                            }
                                        }, account);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        loadExcuseStatus();
                                    }

                                    @Override
                                    public void onRedirect() {
                                        // Starts the sign-in flow with the account's stored
                                        // settings. Its result comes back through onTokensReady or
                                        // showAuthError.
                                        startSignIn(settingsStore.getSettings(account));
                                    }

                                    @Override
                                    public void onRetry(View dialogView) {
                                        loadExcuses();
                                    }

                                    @Override
                                    public void onPasswordEntered(String password) {
                                        settingsStore.setPassword(password, account);
                                        loadExcuseStatus();
                                    }
                                });
                            }

                            @Override
                            public void onReportLoaded(Report report, int id) {

                            }

                            @Override
                            public void onReportRefreshed(Report report, int id) {

                            }

                            @Override
                            public void onAbsenceRecord(AbsenceRecord record, int id) {

                            }
                        }, authToken.getWilmaServerUrl(), authToken.getCookies(), authToken.toFormRole(), observations, selectedItem, reason);
                    }
                });
                // Shown only after the spinner and the Done button are wired, so the user never
                // sees a half-built form.
                addLayout.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Without an account or profile, setupDialog falls back to the current account and the merged
     * current profile.
     */
    public static ExcuseDialogFragment newInstance(List<LessonEvent> observations){
        ExcuseDialogFragment fragment = new ExcuseDialogFragment();
        Bundle data = new Bundle();
        // The raw cast needs the caller's list to be an ArrayList. setupDialog reads it back under
        // the same "obs" key.
        data.putSerializable("obs", (ArrayList) observations);
        fragment.setArguments(data);
        return fragment;
    }

    public static ExcuseDialogFragment newInstance(List<LessonEvent> observations, SchoolAccount account, ChildProfile auth){
        ExcuseDialogFragment fragment = new ExcuseDialogFragment();
        Bundle data = new Bundle();
        data.putSerializable("obs", (ArrayList) observations);
        // Only the platform Account is stored. setupDialog wraps it in a new SchoolAccount.
        data.putParcelable("account", account.getAccount());
        // Stored as a Parcelable and read back under "auth" in setupDialog, so ChildProfile must
        // be Parcelable.
        data.putParcelable("auth", auth);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Re-validates the session for account, saves the form fields and the session cookies, then takes the
     * refreshed profile and restarts loading.
     */
    private void loadExcuseStatus() {
        // The listener handles both results. Success restarts loading with refreshed credentials,
        // and failure offers a snackbar whose retry calls this method again, so repeated failures
        // can loop for as long as the user retries.
        settingsStore.checkSession(account, new WilmaClient2.LoginListener() {

            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int code) {
                RoleStore roleStore = new RoleStore(getContext());
                // The form fields from the login response are written for this account before the
                // profile is rebuilt, so the rebuilt profile reflects them.
                WilmaFormUtils.writeFormFieldsForUser(response, settingsStore, roleStore, account);

                // The new session cookies are stored under the user-data key at index 5 of
                // AuthenticatorService.allKeys, for this account only.
                settingsStore.putUserData(AuthenticatorService.allKeys[5], cookies, account);

                // Rebuilt after the cookies are stored, so the next requests in loadExcuses send
                // the new cookies.
                authToken = settingsStore.buildProfile(account);

                loadExcuses();
            }

            @Override
            public void onError(HashMap<String, String> errorData, int id) {
                // Only the redirect, retry and password branches act here. The empty
                // schedule-missing and success branches leave the dialog as it is.
                SessionDialogs.showRetrySnackbar(getActivity(), errorData, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onScheduleMissing() {

                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(settingsStore.getSettings(account));
                    }

                    @Override
                    public void onRetry(View dialogView) {
                        loadExcuseStatus();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        settingsStore.setPassword(password, account);
                        loadExcuseStatus();
                    }
                });
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }
        });
    }

    /**
     * Shows the spinner and starts the allowed-check. The answer arrives at onAllowedCheck or
     * onError on this fragment. authToken and excuseService must already be set.
     */
    private void loadExcuses() {
        progressBar.setVisibility(View.VISIBLE);
        excuseService.checkExcuseAllowed(this, authToken.getWilmaServerUrl(), authToken.getCookies());
    }
    /**
     * Builds the whole dialog. It inflates the layout, restyles the parent container, wires the
     * close and cancel paths, resolves account, profile and events from the arguments, and then
     * starts the first load. The singletons and the argument values are set before loadExcuses,
     * which needs them.
     */
    @Override
    public void setupDialog(Dialog dialog, int style){
        View view = View.inflate(getContext(), R.layout.excuse_saver, null);
        dialog.setContentView(view);
        dialogView = view;
        if (ThemeUtils.isDarkMode(getContext())) {
            (view.findViewById(R.id.bgroot)).setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }
        progressBar = view.findViewById(R.id.progressBar3);
        // The cast assumes the content's parent carries CoordinatorLayout.LayoutParams; any
        // other parent throws ClassCastException.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)((View) view.getParent()).getLayoutParams();
        layoutParams.getBehavior();
        // setMargins takes raw pixels, so this is 10 px on the left and right, not 10 dp.
        int marg = 10;
        layoutParams.setMargins(marg, 0, marg, 0);
        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        (dialogView.findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog and the fragment, then reports onCancel, as a back-press
                // cancel does.
                getDialog().dismiss();
                dismiss();
                excuseListener.onCancel();
            }
        });
        // The cancel and dismiss listeners are attached once the dialog is showing. Both report
        // onCancel, so every dismissal, including the one after a successful save, also reports
        // onCancel.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                getDialog()
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                excuseListener.onCancel();
                            }
                        });

                getDialog()
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                excuseListener.onCancel();
                            }
                        });
            }
        });
        settingsStore = AccountRepository.getInstance(getContext());
        excuseService = WilmaClient2.getInstance(getContext());
        if (getArguments() != null) {
            if (getArguments().containsKey("account")) {
                // Only the platform Account travels in the arguments, so a fresh SchoolAccount
                // wraps it here.
                account = new SchoolAccount((Account) getArguments().getParcelable("account"));
            } else {
                account = settingsStore.getCurrentAccount();
            }
            if (getArguments().containsKey("auth")) {
                authToken = getArguments().getParcelable("auth");
            } else {
                // With no profile argument, the merged current profile is used, whichever account
                // was chosen above.
                authToken = settingsStore.getMergedCurrentProfile();
            }
            if (getArguments().containsKey("obs")) {
                observations = (ArrayList) getArguments().getSerializable("obs");
            }
        }
        loadExcuses();
    }

    /**
     * Only delegates to the parent show.
     */
    @Override
    public void show(FragmentManager manager, String str) {
        super.show(manager, str);
    }

    /**
     * Left empty: saves report through the anonymous callback in showExcuseForm, not through the
     * fragment.
     */
    @Override
    public void onExcuseSaved(int id) {

    }

    @Override
    public void onReportLoaded(Report report, int id) {

    }

    @Override
    public void onReportRefreshed(Report report, int id) {

    }

    @Override
    public void onAbsenceRecord(AbsenceRecord record, int id) {

    }

    /**
     * The outcome contract. The host context provides it when it implements the interface;
     * otherwise onAttach installs a broadcast-sending fallback.
     */
    public interface ExcuseListener {
        void onCancel();
        void onSaved();
    }

    /**
     * Called after a successful sign-in. The new auth state is stored for the account first, so
     * the session check that follows can use it.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState response) {
        settingsStore.setAuthState(account, response);
        loadExcuseStatus();
    }

    /**
     * After the parent's handling, a snackbar offers recovery. Both retry and redirect restart the
     * sign-in, while success and a password go through loadExcuseStatus.
     */
    @Override
    public void showAuthError(AuthorizationException error, HashMap<String, String> failureCallback) {
        super.showAuthError(error, failureCallback);
        SessionDialogs.showRetrySnackbar(requireActivity(), failureCallback, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View dialogView) {
                startSignIn(settingsStore.getSettings(account));
            }

            @Override
            public void onSuccess() {
                loadExcuseStatus();
            }

            @Override
            public void onPasswordEntered(String password) {
                settingsStore.setPassword(password, account);
                loadExcuseStatus();
            }

            @Override
            public void onRedirect() {
                startSignIn(settingsStore.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {
            }
        });
    }
    @Override
    public void onLoaded(LoginResponse response, int id) {

    }

    /**
     * Handles failures of the allowed-check and choice requests. The server error id in
     * "error_json" picks the action: the listed ids re-check the session, and any other id shows a
     * toast with the id and message and hides the spinner. Without an "error_json" entry nothing
     * changes and the spinner stays visible.
     */
    @Override
    public void onError(HashMap<String, String> errorData, int id) {
        try {
            if (errorData.containsKey("error_json")) {
                org.json.JSONObject obj = new org.json.JSONObject(errorData.get("error_json"));
                // These are substring matches, so an id such as "common-150" also contains
                // "common-15" and starts a session re-check.
                if (obj.getString("id").contains("common-15") || obj.getString("id").contains("common-34")) {
                    loadExcuseStatus();
                } else if (obj.getString("id").contains("common-18")) {
                    loadExcuseStatus();
                } else if (obj.getString("id").contains("common-20")) {
                    loadExcuseStatus();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.wilma_unknown_error_exact, "unknown", obj.getString("id") + ": " + obj.getString("message")), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception hmm) {
            // Invalid JSON, or a missing "id" or "message" field, lands here. The spinner is
            // hidden and the exception message is shown.
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), getString(R.string.wilma_unknown_error_exact, "unknown", hmm.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The last step of the load chain: hides the spinner and builds the form from the received
     * choices.
     */
    @Override
    public void onChoicesLoaded(final List<ChoiceItem> sendingReasons, int id){
        progressBar.setVisibility(View.INVISIBLE);
        showExcuseForm(sendingReasons);
    }

    /**
     * When allowed, the reasons are requested and arrive in onChoicesLoaded. Otherwise the form
     * and Done are hidden, and the not-allowed text names the role or the account, depending on
     * isCurrentAccountValid().
     */
    @Override
    public void onAllowedCheck(List<LessonEvent> obs, boolean isAllowed, int errorId) {
        if (isAllowed){
            excuseService.getExcuseReasons(this, authToken.getWilmaServerUrl(), authToken.getCookies());
        }else{
            progressBar.setVisibility(View.INVISIBLE);
            View addLayout = dialogView.findViewById(R.id.addLayout);
            View notAvailable = dialogView.findViewById(R.id.notAvailable);
            Button btnDone = dialogView.findViewById(R.id.buttonDone);

            addLayout.setVisibility(View.GONE);
            notAvailable.setVisibility(View.VISIBLE);
            ((TextView) notAvailable.findViewById(R.id.currentStatus)).setText(getString(R.string.excuses_not_allowed, getString(settingsStore.isCurrentAccountValid() ? R.string.on_role : R.string.on_account)));
            btnDone.setVisibility(View.GONE);
        }
    }

    /**
     * Picks where outcomes go. A host context that implements ExcuseListener gets direct calls.
     * Otherwise each outcome is sent as a broadcast with action "<package>.excusedialog.action"
     * and an "action" extra of "saved" or "cancel".
     */
    @Override
    public void onAttach(final Context context){
        super.onAttach(context);
        if (context instanceof ExcuseListener) {
            excuseListener = (ExcuseListener) context;
        } else {
            this.excuseListener = new ExcuseListener() {
                @Override
                public void onSaved() {
                    Intent intent = new Intent(context.getPackageName() + ".excusedialog.action");
                    intent.putExtra("action", "saved");
                    // Uses the fragment's context at send time, so the fragment must still be
                    // attached when an outcome is reported.
                    getContext().sendBroadcast(intent);
                }

                @Override
                public void onCancel() {
                    Intent intent = new Intent(context.getPackageName() + ".excusedialog.action");
                    intent.putExtra("action", "cancel");
                    getContext().sendBroadcast(intent);
                }
            };
        }
        // Closes both the fragment and its dialog as soon as the fragment is attached again.
        if (pendingDismiss){
            dismiss();
            getDialog().dismiss();
        }
    }

    /**
     * Clears the pending close once the view is gone, so a later attach does not close the dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pendingDismiss = false;
    }
}
