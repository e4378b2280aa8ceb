/*
 * Shows a bottom sheet that collects a six-digit MFA code and sends it through
 * WilmaClient2.verifyMfaCode, in one of two modes. In account mode, the session id, form key and
 * server URL are read from the account's profile; on success the returned code is stored for the
 * account and DialogListener.onSuccess is called. In session mode those values are passed in, and
 * the code goes to CodeListener.onCodeEntered. A "common-4033" error or some retry choices call
 * signIn, whose LoginHandler refreshes sessionId and formKey and then resubmits the held pin.
 * Views are bound only in setupDialog, so setLoading and submitCode need it to have run.
 */
package mfa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import account.AccountRepository;
import account2.SchoolAccount;
import app.chat.ThemeUtils;
import app.dialog.SheetDialog;
import app.form.FormData;
import app.model2.ChildProfile;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import com.chaos.view.PinView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import java.util.HashMap;
import norvotia.ErrorResult;
import norvotia.ResponseErrorMapper;

public class MfaDialog extends BottomSheetDialogFragment implements WilmaClient2.MfaListener {

    /**
     * Stored as Object and cast where used: to DialogListener for cancel and success, and to
     * CodeListener only when account is null, so session mode needs a CodeListener.
     */
    private final Object listener;
    private String title = null;
    private PinView pinView;
    private Button closeButton;
    private ProgressBar progressBar;
    private ImageButton helpButton;
    /**
     * The last code typed, kept so a resubmission after re-login can send it again; it is set only
     * by submitCode(true).
     */
    private String pin = null;
    /**
     * sessionId and formKey are package-visible so LoginHandler and MfaCallback can replace them
     * after a new session is obtained.
     */
    String sessionId;
    String formKey;
    final SchoolAccount account;
    private String serverUrl;
    /**
     * The account's stored profile; it is set in setupDialog and refreshed after each successful
     * re-login.
     */
    ChildProfile authInfo;

    public MfaDialog(Object listener, SchoolAccount account, String sessionId, String formKey, String serverUrl) {
        this.listener = listener;
        this.account = account;
        this.sessionId = sessionId;
        this.formKey = formKey;
        this.serverUrl = serverUrl;
    }

    private void openHelp(View view) {
        new androidx.browser.customtabs.CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(getString(R.string.mfa_help_url)));
    }

    /**
     * Account mode: session id, form key and server URL are left null here and read from the
     * account's profile in setupDialog.
     */
    public static MfaDialog newInstance(
            DialogListener listener,
            SchoolAccount account
    ) {
        return new MfaDialog(listener, account, null, null, null);
    }

    /**
     * Session mode: account stays null, so no repository writes happen and a successful code goes
     * to CodeListener.
     */
    public static MfaDialog newInstanceWithSession(
            DialogListener listener,
            String sessionId,
            String formKey,
            String serverUrl
    ) {
        return new MfaDialog(listener, null, sessionId, formKey, serverUrl);
    }

    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        pinView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        closeButton.setEnabled(!isLoading);
        // While a request is in flight, the pin field is hidden and closing or cancelling is
        // blocked.
        setCancelable(!isLoading);
    }

    /**
     * Shows a progress sheet that cannot be cancelled and hands it to LoginHandler, which
     * dismisses it on both success and error.
     */
    final void signIn() {
        AccountRepository repository = AccountRepository.getInstance(requireContext());

        SheetDialog.Builder builder = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog sheet = builder
                .setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait)).build();

        sheet.show();
        sheet.getProgressBar().setIndeterminate(true);
        sheet.setCancelable(false);

        repository.checkSession(account, new LoginHandler(this, sheet, repository));
    }


    /**
     * true reads the pin field; false resends the stored pin, as the retry and re-login paths do.
     */
    final void submitCode(boolean fetchValue) {
        setLoading(true);
        if (fetchValue) {
            pin = pinView.getText().toString();
        }

        // The payload pairs the pin with WilmaClient2.codeType and is posted under the current
        // form key and session id.
        WilmaClient2.getInstance(requireContext())
                .verifyMfaCode(
                        this,
                        serverUrl,
                        sessionId,
                        new FormData(formKey, new FormData.Payload(pin, WilmaClient2.codeType))
                );
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.mfa_prodecure_dialog, null);
        dialog.setContentView(contentView);

        if (ThemeUtils.isDarkMode(getContext())) {
            // In dark mode the root background is swapped for the dark rounded drawable.
            contentView.findViewById(R.id.bgroot).setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        TextView title = contentView.findViewById(R.id.title);
        if (this.title != null) {
            title.setText(this.title);
        }

        pinView = contentView.findViewById(R.id.otpCode);
        progressBar = contentView.findViewById(R.id.otpProgress);
        closeButton = contentView.findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                ((DialogListener) listener).onCancelled();
            }
        });
        helpButton = contentView.findViewById(R.id.helpMFA);
        helpButton.setOnClickListener(this::openHelp);
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Submit automatically once the full six-digit code has been typed
                if (editable.length() == 6) {
                    // Submits as soon as the sixth character arrives, so no separate submit button
                    // is needed.
                    submitCode(true);
                }
            }
        });

        // In account mode, these values replace the constructor's nulls; this must happen before
        // any submitCode call.
        if (account != null) {
            AccountRepository repository = AccountRepository.getInstance(requireContext());
            authInfo = repository.getProfileFor(account);
            sessionId = authInfo.getCookies();
            formKey = authInfo.getFormKey();
            serverUrl = authInfo.getWilmaServerUrl();
        }

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();

        params.getBehavior();

        // The parent is cast to CoordinatorLayout params, so the content must sit inside the
        // bottom sheet's coordinator. Its 10-pixel side margins and transparent background leave
        // the rounded drawable visible.
        params.setMargins(10, 0, 10, 0);

        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    }

    @Override
    public void onError(HashMap<String, String> errors, int responseCode) {
        // Re-enables the pin field before deciding how to handle the error.
        setLoading(false);

        ErrorResult errorResult = ResponseErrorMapper.parseWebResponse(requireContext(), errors);

        Gson mapper = new Gson();

        mapper.toJson(errorResult);

        // An error message containing "common-4033" triggers a new sign-in straight away, without
        // showing the retry dialog.
        if (errorResult.getMessage() != null && errorResult.getMessage().contains("common-4033")) {
            signIn();
            return;
        }

        SessionDialogs.DismissableSessionCallback sessionCallback = new SessionDialogs.DismissableSessionCallback() {
            @Override
            public void onRetry(View view) {
                // Retrying resends the same pin on the current session without signing in again.
                submitCode(false);
            }

            @Override
            public void onSuccess() {
                signIn();
            }

            @Override
            public void onPasswordEntered(String password) {
                // Saves the entered password for the account and then signs in again.
                AccountRepository.getInstance(requireContext()).setPassword(password, account);

                signIn();
            }

            @Override
            public void onRedirect() {

            }

            @Override
            public void onScheduleMissing() {

            }

            @Override
            public void onDismiss() {
                // Dismissing the retry dialog closes this sheet too and reports a cancel to the
                // listener.
                setLoading(false);

                getDialog().dismiss();
                ((DialogListener) listener).onCancelled();
            }
        };

        SessionDialogs.showCancelableRetryDialog(
                requireActivity(),
                errors,
                sessionCallback
        );
    }

    /**
     * Runs when the sheet is cancelled rather than dismissed, for example by back or an outside
     * tap while not loading.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((DialogListener) listener).onCancelled();
        super.onCancel(dialog);
    }

    @Override
    public void onCodeEntered(String code) {
        setLoading(false);
        // A null code means verification gave no code: the pin field shows an error and the sheet
        // stays open for another try.
        if (code == null) {
            pinView.setError(getString(R.string.invalid_mfa_code));
        } else {
            if (account != null) {
                AccountRepository repository = AccountRepository.getInstance(requireContext());
                // In account mode the returned code is stored under mfaCookiesKey for the account
                // before success is reported.
                repository.putUserData(AuthenticatorService.mfaCookiesKey, code, account);
            }
            getDialog().dismiss();

            if (account != null) {
                ((DialogListener) listener).onSuccess();
            } else {
                ((CodeListener) listener).onCodeEntered(code);
            }
        }
    }

    public interface DialogListener {
        public void onSuccess();

        public void onCancelled();
    }

    public interface CodeListener extends DialogListener {
        void onCodeEntered(String code);
    }

}
