/*
 * Decides how the app is entered once the user is set up. onCreate ensures an instance UUID is
 * stored. If the migration-done flag is unset and some account is incomplete, it migrates accounts
 * in the background; otherwise it asks LoginManager to log the accounts in, which reports back
 * through showError or onFinished. Both paths reach startAuthentication, which reads the current
 * user's lock setting and opens the client either directly or after biometrics, device credentials
 * or the app password. The shared flags migrating and saasChecked track those steps for back
 * handling and for the delayed progress sheet.
 */
package com.lorvavo.alrara.ui.activities;

import account.AccountRepository;
import account2.SchoolAccount;
import app.base.SignInActivity2;
import androidx.activity.result.contract.ActivityResultContracts;
import app.dialog.SheetDialog;
import app.messages2.AuthenticateDialog;
import prefs.PreferenceStore;
import prefs.PreferenceStore.PreferenceKeys;
import app.saas.LoginManager;
import app.sync.AccountMigrator;
import app.wilma.WilmaClient2;
import tasks.BackgroundTasks;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResult;

import com.lorvavo.alrara.R;

import java.util.UUID;

public class MainActivity extends SignInActivity2 implements
        LoginManager.LoginListener {

    private final String className = getClass().getSimpleName();
    private AccountRepository settings;
    /**
     * True only between the start of runMigration and its completion callback on the main thread;
     * onBackPressed reads it.
     */
    private boolean migrating = false;
    private PreferenceStore preferenceStore;
    /**
     * Cleared by checkSaasUrl and set by showError or onFinished; the delayed runnable in
     * showSaasCheckDialog shows the progress sheet only while it is still false.
     */
    private boolean saasChecked = false;
    private SheetDialog saasCheckDialog;
    private LoginManager authFlow;
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started; results go to onCredentialResult.
     */
    private final ActivityResultLauncher<Intent> credentialLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onCredentialResult
    );

    /**
     * Chooses the unlock method: without a secure lock screen it falls back to the app password,
     * on API 28 and up it shows a BiometricPrompt, and below that it launches the system
     * confirm-credential screen.
     */
    private void authenticateWithBiometrics() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        int sdk = Build.VERSION.SDK_INT;

        if (!keyguardManager.isKeyguardSecure()) {
            showPasswordDialog();
            return;
        }

        if (sdk >= android.os.Build.VERSION_CODES.P) {
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this);
            if (sdk >= Build.VERSION_CODES.Q) {
                // setConfirmationRequired exists from API 29; false lets passive biometrics such
                // as face unlock succeed without an extra confirm tap.
                builder.setConfirmationRequired(false);
            }
            builder.setTitle(getString(R.string.wilma_fingerprint_title));
            builder.setNegativeButton(
                    getString(R.string.cancel),
                    getMainExecutor(),
                    this::onCancelAuth
            );

            BiometricPrompt prompt = builder.build();
            CancellationSignal cancellationSignal = new CancellationSignal();
            // If this signal is ever cancelled, the activity finishes, just as it does for the
            // cancel button.
            cancellationSignal.setOnCancelListener(this::onBiometricCancelled);

            prompt.authenticate(cancellationSignal, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    finish();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // A single non-matching biometric already closes the screen instead of letting
                    // the prompt take another attempt.
                    finish();
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    openWilmaClient();
                }
            });
        } else {
            // This call returns null when no secure lock exists; in that case nothing is launched.
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
            if (intent != null) {
                credentialLauncher.launch(intent);
            }
        }
    }

    private void showPasswordDialog() {
        // Cancelling the dialog finishes the activity, so the client is not opened.
        AuthenticateDialog authenticateDialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
            @Override
            public void onCancelled() {
                finish();
            }

            @Override
            public void onSubmit(String value, EditText passwordInput, Dialog passwordDialog) {
                // The typed text must equal exactly what getCurrentPassword returns. On a
                // mismatch the dialog stays open with an error.
                String password = settings.getCurrentPassword();
                if (password.equals(value)) {
                    passwordDialog.dismiss();
                    openWilmaClient();
                    return;
                }
                passwordInput.setError(getString(R.string.wilma_authenticate_password_error));
            }
        });
        authenticateDialog.show(getSupportFragmentManager(), authenticateDialog.getTag());
    }

    /**
     * Maps the launch action to a task extra for the client. OPEN_MESSAGES gives messages,
     * OPEN_TIMETABLE gives schedule, OPEN_OBSERV gives observations and OPEN_EXAMS gives exams; a
     * missing or other action adds no extra. CLEAR_TOP brings an existing client instance forward
     * and drops what is above it, and finish removes this screen so back does not return here.
     */
    private void openWilmaClient() {
        Intent browserIntent = new Intent(MainActivity.this, WilmaClient.class);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals("com.example.alrara.OPEN_MESSAGES")) {
                browserIntent.putExtra("task", "messages");
            } else if (getIntent().getAction().equals("com.example.alrara.OPEN_TIMETABLE")) {
                browserIntent.putExtra("task", "schedule");
            } else if (getIntent().getAction().equals("com.example.alrara.OPEN_OBSERV"))
                browserIntent.putExtra("task", "observations");
            else if (getIntent().getAction().equals("com.example.alrara.OPEN_EXAMS"))
                browserIntent.putExtra("task", "exams");
        }
        startActivity(browserIntent);
        finish();
    }

    /**
     * Blocks the user with a progress dialog that cannot be cancelled while AccountMigrator
     * rewrites the accounts, then continues to authentication.
     */
    private void runMigration() {
        migrating = true;
        ProgressDialog dialog = new ProgressDialog(MainActivity.this);
        dialog.setTitle(R.string.migrating_username);
        dialog.setMessage(
                getString(R.string.please_wait_critical, getString(R.string.critical_migration)));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // This runs off the main thread so the dialog can show; authentication starts back on the
        // main thread after it returns.
        BackgroundTasks.execute(() -> {
            AccountMigrator.migrateAll(settings);
            runOnUiThread(() -> {
                dialog.dismiss();
                migrating = false;
                startAuthentication();
            });
        });
    }

    /**
     * Reads the current user's lock flag; Boolean.parseBoolean gives false for null or for any
     * text other than "true" (ignoring case), so only a stored true forces authentication.
     */
    private void startAuthentication() {
        boolean requireAuthentication;
        // Value 12 of the current user tells whether the app must be unlocked
        try {
            requireAuthentication = Boolean.parseBoolean(settings.getCurrentUserValue(12));
        } catch (Exception ex) {
            ex.printStackTrace();
            settings.putUserData(settings.keys[12], String.valueOf(false), settings.getCurrentAccount());
            requireAuthentication = false;
        }

        if (requireAuthentication)
            authenticateWithBiometrics();
        else
            openWilmaClient();
    }

    /**
     * Returns true only when MIGRATION_DONE is unset or false and at least one account reports
     * isComplete() as false; with no accounts it returns false.
     */
    private boolean needsMigration() {
        if (!preferenceStore.getPreferences().getBoolean(PreferenceKeys.MIGRATION_DONE, false)) {
            SchoolAccount[] schoolAccounts = settings.getAccounts();
            for (SchoolAccount schoolAccount : schoolAccounts) {
                if (!schoolAccount.isComplete()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * saasChecked is cleared before the delayed sheet is scheduled, so a result from loginAccounts
     * that arrives within 300 ms keeps the sheet from appearing.
     */
    private void checkSaasUrl() {
        saasChecked = false;
        showSaasCheckDialog();
        authFlow.loginAccounts();
    }

    /**
     * RESULT_OK from the confirm-credential screen opens the client; any other result, such as
     * backing out, finishes the activity.
     */
    private void onCredentialResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            openWilmaClient();
        } else {
            finish();
        }
    }

    /**
     * Skip continues to authentication even though the check failed.
     */
    private void onSkipSaasChange(SheetDialog sheetDialog, View view) {
        sheetDialog.getDialog().dismiss();
        startAuthentication();
    }

    /**
     * Retry runs the whole check again, including the delayed progress sheet.
     */
    private void onRetrySaasCheck(SheetDialog sheetDialog, View view) {
        sheetDialog.getDialog().dismiss();
        checkSaasUrl();
    }

    private void onCancelAuth(DialogInterface dialog, int which) {
        finish();
    }

    private void onBiometricCancelled() {
        finish();
    }

    /**
     * The sheet is built now but shown only if no result has arrived after 300 ms, so a quick
     * check shows no progress flash; the default Handler posts on the main looper.
     */
    private void showSaasCheckDialog(){
        saasCheckDialog = new SheetDialog.Builder(this)
                .setTitle(getString(R.string.checking_for_migration_saas))
                .setMessage(getString(R.string.please_wait_critical, getString(R.string.critical_saas_change)))
                .setProgressVisible(true)
                .build();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //To check if data is loaded or not, to avoid dialog
                if(!saasChecked) {
                    saasCheckDialog.show();
                    if (saasCheckDialog != null){
                        saasCheckDialog.getDialog().setCancelable(false);
                        saasCheckDialog.setProgressVisible(true);
                        saasCheckDialog.getProgressBar().setIndeterminate(true);
                    }
                }
            }
        }, 300);
    }

    @Override
    public void showError(String url) {
        saasChecked = true;
        if (saasCheckDialog != null && saasCheckDialog.getDialog() != null && saasCheckDialog.getDialog().isShowing()) {
            saasCheckDialog.getDialog().dismiss();
        }
        SheetDialog dialog = new SheetDialog.Builder(this)
                .setTitle(getString(R.string.saas_url_check_failed))
                .setMessage(getString(R.string.saas_url_check_failed_desc, url))
                .setCloseText(getString(R.string.wilma_tour_skip))
                .setCloseListener(this::onSkipSaasChange)
                .setDoneText(getString(R.string.try_again))
                .setDoneListener(this::onRetrySaasCheck)
                .build()
                .show();
        if (dialog != null) {
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onFinished() {
        if (saasCheckDialog != null && saasCheckDialog.getDialog() != null && saasCheckDialog.getDialog().isShowing()) {
            saasCheckDialog.getDialog().dismiss();
        }
        saasChecked = true;
        startAuthentication();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive by request code 7005 follow the same rule as onCredentialResult;
        // other codes go only to the superclass.
        if (requestCode == 7005) {
            if (resultCode == RESULT_OK) {
                openWilmaClient();
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is passed on unless migrating is true and saasChecked is still false; for example,
        // during migration before any check has run, back is ignored.
        if (!migrating || !saasChecked) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        settings = AccountRepository.getInstance(this);
        authFlow = new LoginManager(this, settings, this);
        WilmaClient2 preferences = WilmaClient2.getInstance(this);
        // The UUID is generated on the first launch only, and later launches keep the stored
        // value.
        if (preferences.getPreferences().getString("AlraRaInstance_UUID", null) == null) {
            preferences.getPreferences().edit().putString("AlraRaInstance_UUID", UUID.randomUUID().toString()).apply();
        }
        preferenceStore = new PreferenceStore(this);
        // needsMigration reads both settings and preferenceStore, so both must be set before this
        // call.
        if (needsMigration()) {
            runMigration();
        } else {
            checkSaasUrl();
        }
    }
}
