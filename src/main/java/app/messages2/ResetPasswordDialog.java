/*
 * Collects an email address and an optional username, checks the email, and sends a password-reset
 * request for the school id given through newInstance. A good response replaces the form with the
 * success view. A failure enables the buttons again and offers a retry snackbar that runs the
 * whole send again.
 */
package app.messages2;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.lorvavo.alrara.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.chat.ThemeUtils;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import org.apache.commons.validator.routines.EmailValidator;

import java.util.HashMap;

public class ResetPasswordDialog extends BottomSheetDialogFragment {
    private Button doneButton, closeButton;
    private EditText emailField, usernameField;
    private ProgressBar progressBar;
    private View resetForm, successForm;
    /**
     * Only withSchoolId sets this, and it is sent with every reset request.
     */
    private String schoolId;

    /**
     * The school id is held in a field and not put into the arguments bundle.
     */
    public static  ResetPasswordDialog newInstance(String schoolID){
        return new ResetPasswordDialog().withSchoolId(schoolID);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {/**
     * Get the content view
     */
        View contentView = View.inflate(getContext(), R.layout.resetpassword_dialog, null);
        dialog.setContentView(contentView);
        if (ThemeUtils.isDarkMode(getContext())) {
            contentView.findViewById(R.id.bgroot).setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }
        doneButton = contentView.findViewById(R.id.buttonDone);
        closeButton = contentView.findViewById(R.id.buttonClose);
        progressBar = contentView.findViewById(R.id.resetProgress);
        resetForm = contentView.findViewById(R.id.resetform);
        successForm = contentView.findViewById(R.id.successform);
        // The form always starts visible with the success view hidden; only onSuccess swaps them.
        successForm.setVisibility(View.GONE);
        resetForm.setVisibility(View.VISIBLE);


        emailField = contentView.findViewById(R.id.email);
        usernameField = contentView.findViewById(R.id.username);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResetRequest();
            }
        });

        /**
         * Set transparent background and side margins
         */
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        params.getBehavior();
        params.setMargins(10, 0, 10, 0);
        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    }

    /**
     * The email is checked on each call, including retries, and the request is sent only if it is
     * valid; the username is sent as typed, even when empty. Both buttons stay disabled while the
     * request is running.
     */
    private void sendResetRequest() {
        WilmaClient2 apiClient = WilmaClient2.getInstance(getContext());
        // With false, local addresses such as one with no top-level domain count as invalid.
        EmailValidator validator = EmailValidator.getInstance(false);
        if (!validator.isValid(emailField.getText().toString())) {
            // Show error in editText
            emailField.setError(getString(R.string.email_error));
            return;
        }
        doneButton.setEnabled(false);
        closeButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        apiClient.resetPassword(new WilmaClient2.ResetCallback() {
            @Override
            public void onError(HashMap<String, String> error, int workers) {
                progressBar.setVisibility(View.GONE);
                doneButton.setEnabled(true);
                closeButton.setEnabled(true);
                // Only retry does anything here; the other session outcomes do not apply to a
                // reset request and are left empty.
                SessionDialogs.showRetrySnackbar(getActivity(), error, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        sendResetRequest();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {

                    }

                    @Override
                    public void onRedirect() {

                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                });

            }

            @Override
            public void onSuccess(int workers) {
                // Show success screen
                progressBar.setVisibility(View.GONE);
                // The send button is hidden, not just disabled, so a second request cannot be sent
                // from the success screen.
                doneButton.setVisibility(View.GONE);
                closeButton.setEnabled(true);
                resetForm.setVisibility(View.GONE);
                successForm.setVisibility(View.VISIBLE);

            }
        }, schoolId, emailField.getText().toString(), usernameField.getText().toString());
    }

    /**
     * Returns this so it can be chained onto the constructor, as newInstance does.
     */
    public ResetPasswordDialog withSchoolId(String schoolId){
        this.schoolId = schoolId;
        return this;
    }
}
