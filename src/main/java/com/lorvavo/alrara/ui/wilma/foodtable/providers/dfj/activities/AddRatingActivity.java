/*
 * Lets the user write a new star rating with text for a meal, or edit an existing one. It reads a
 * serialized MealPlan from the launching intent and a provider Venue stored as JSON at
 * account-store index 22. Submitting sends an add or edit request through WilmaClient2 with the
 * current profile's server URL, cookies and role. Results come back through the ApiCallback
 * methods: success returns the MealRating under RESULT_OK, while session errors run signIn() and
 * resubmit, and other errors show a snackbar that retries or sends logs. onCreate must finish
 * first, because both submit paths use the meal, provider and prefs it sets.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities;

import account.AccountRepository;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import androidx.appcompat.widget.Toolbar;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import com.google.gson.Gson;

import app.chat.ProviderKeys;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.base.SignInActivity2;

import app.dialog.AppUtils;
import app.dialog.SheetDialog;

import app.menu4.Meal;
import app.menu4.MealPlan;
import app.menu4.NamedItem;
import app.menu4.Venue;

import app.model2.LoginResponse;
import app.model2.MealRating;

import app.schedule2.FoodTable;

import app.session.SessionDialogs;

import app.wilma.WilmaClient2;

import account2.SchoolAccount;

import mfa.MfaDialog;

import password.PasswordDialog;

import roles.RoleStore;

import androidx.core.text.HtmlCompat;

import json.JsonObjectWrapper;

import java.util.HashMap;
import java.util.Objects;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthState;

import org.json.JSONException;

public class AddRatingActivity extends SignInActivity2 implements WilmaClient2.ApiCallback {
    /**
     * Shared client from getInstance; results of add and edit calls come back to this activity
     * through the ApiCallback overrides.
     */
    private WilmaClient2 ratingRepository;
    /**
     * Set in onCreate from the "meal" extra; without it the activity finishes before any submit is
     * possible.
     */
    private MealPlan meal;
    private ProgressBar progressBar;
    private RatingBar ratingBar;
    private FloatingActionButton submitButton;
    private TextInputEditText contentInput;
    /**
     * True only when launched with an "edit" extra; every retry action checks it to choose
     * submitEdit over submitRating.
     */
    private boolean editMode = false;
    /**
     * Set only in edit mode, from the "ratingObject" extra; it prefills the form and is compared
     * against the form on back press.
     */
    private MealRating existingRating;
    AccountRepository prefs;
    /**
     * Deserialized from index 22 in onCreate; its media is sent with each new rating.
     */
    private Venue provider;
    /**
     * Set only when the provider media type is "aromav2", otherwise it stays null and addRating
     * receives null.
     */
    private NamedItem aromaProvider;

    /**
     * Locks the form and shows progress before the request. Only signIn or the error snackbars
     * re-enable the inputs; success finishes the activity instead. The star value is cast to int,
     * so 3.5 stars is sent as 3.
     */
    private void submitRating() {
        contentInput.setEnabled(false);
        ratingBar.setEnabled(false);
        submitButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        ratingRepository.addRating(AddRatingActivity.this,
                prefs.getMergedCurrentProfile().getWilmaServerUrl(), prefs.getMergedCurrentProfile().getCookies(), prefs.getMergedCurrentProfile().toFormRole(), meal, provider.getMedia(),
                aromaProvider, (int) ratingBar.getRating(), Objects.requireNonNull(contentInput.getText()).toString(), ProviderKeys.dfjProvider);
    }

    /**
     * Uses the same locking as submitRating, but sends the existing rating object with the new
     * stars and text instead of meal and provider data.
     */
    private void submitEdit(MealRating rating) {
        contentInput.setEnabled(false);
        ratingBar.setEnabled(false);
        submitButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        ratingRepository.editRating(AddRatingActivity.this,
                prefs.getMergedCurrentProfile().getWilmaServerUrl(), prefs.getMergedCurrentProfile().getCookies(), prefs.getMergedCurrentProfile().toFormRole(), rating, (int) ratingBar.getRating(), Objects.requireNonNull(contentInput.getText()).toString(), ProviderKeys.dfjProvider);
    }

    /**
     * Shared dispatcher used after a successful sign-in and by the MFA dialog; the view argument
     * is ignored, so callers pass null.
     */
    private void onSubmitClick(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitEdit(existingRating);
        }

    }

    /**
     * Same dispatch as onSubmitClick; used as the retry action when onError finds an empty result
     * map.
     */
    private void onRetryClick(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitEdit(existingRating);
        }

    }

    /**
     * Re-enables the inputs and shows a non-cancelable, indeterminate "signing in" sheet, then
     * asks prefs.checkSession to validate the current account. On success it writes the profile
     * form fields, stores the new cookies for the account under allKeys[5], and resubmits through
     * onSubmitClick. On error it offers a retry dialog instead.
     */
    final void signIn() {
        contentInput.setEnabled(true);
        ratingBar.setEnabled(true);
        submitButton.setEnabled(true);
        SchoolAccount account = prefs.getCurrentAccount();
        SheetDialog.Builder loadingSheet = new SheetDialog.Builder(this);
        new SheetDialog.Builder(this)
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));

        loadingSheet.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait));
        SheetDialog dialog = loadingSheet.build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);

        dialog.setCancelable(false);
        // The listener captures both the account and the sheet, so the success and error paths
        // dismiss the same dialog and save data to the account that was checked.
        prefs.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse profileData, int tag2) {
                dialog.getDialog().dismiss();
                WilmaFormUtils.writeFormFields(profileData, prefs, new RoleStore(AddRatingActivity.this));
                prefs.putUserData(AuthenticatorService.allKeys[5], cookies, account);
                onSubmitClick(null);
            }

            @Override
            public void onError(HashMap<String, String> result, int tag2) {
                // Dialog work is posted with runOnUiThread so that it runs on the main thread,
                // whichever thread delivers the error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.getDialog().dismiss();
                        SessionDialogs.showRetryDialog(AddRatingActivity.this, result, new SessionDialogs.SessionCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                // Saves the typed password for the current account and restarts
                                // signIn, so a wrong password brings the user back to this same
                                // dialog.
                                prefs.setPassword(password, prefs.getCurrentAccount());
                                signIn();
                            }

                            @Override
                            public void onRedirect() {
                                // Starts the OAuth flow for the account's settings; the outcome
                                // arrives in onAuthSuccess or onAuthError.
                                startAuthorization(prefs.getSettings(account));
                            }

                            @Override
                            public void onScheduleMissing() {
                                // After the password dialog succeeds, it resubmits the pending
                                // rating directly rather than running signIn again.
                                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                                    @Override
                                    public void onCancelled() {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        onSubmitClick(null);
                                    }
                                }, account);
                            }

                            @Override
                            public void onRetry(View v) {
                                signIn();
                            }
                        });
                    }
                });

            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {

            }
        });
    }

    /**
     * Returns early when the window is gone, since there is no content view to attach a snackbar
     * to. Otherwise it re-enables the inputs and shows a 3500 ms snackbar whose action runs the
     * given RetryAction.
     */
    private void showErrorWithRetry(String snackbarMessage, RetryAction action) {
        if (getWindow() == null) {
            return;
        }
        contentInput.setEnabled(true);
        ratingBar.setEnabled(true);
        submitButton.setEnabled(true);
        com.google.android.material.snackbar.Snackbar.make(findViewById(android.R.id.content), snackbarMessage, 3500)
                .setAction(R.string.try_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.onRetry(v);
                    }
                })
                .show();
    }

    /**
     * Like showErrorWithRetry, but the snackbar action opens a mail compose screen with the error
     * message and logs. If no mail app handles ACTION_SENDTO, it shows a short notice and runs the
     * retry action instead.
     */
    private void showErrorWithLogs(String snackbarMessage, String logs, RetryAction action) {
        if (getWindow() == null) {
            return;
        }
        contentInput.setEnabled(true);
        ratingBar.setEnabled(true);
        submitButton.setEnabled(true);
        com.google.android.material.snackbar.Snackbar.make(findViewById(android.R.id.content), snackbarMessage, 3500)
                .setAction(R.string.send_errorlogs, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        // The subject and body are URI-encoded so that spaces and the newline
                        // before the logs stay valid inside the mailto URI.
                        emailIntent.setData(Uri.parse("mailto:support@app-help.example?subject=" + Uri.encode(getString(R.string.app_name)) + " 463 error log&body=" + Uri.encode(snackbarMessage + "\n logs: " + logs)));
                        try {
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException exception) {
                            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_no_mail_app), 3500);
                            action.onRetry(v);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onSuccess(int responseCode) {
        // Not used
    }

    @Override
    public void onRatingDeleted(int responseCode) {
        // Not used
    }

    /**
     * Sends the rating back with edit=false so the caller can tell a new rating from an updated
     * one.
     */
    @Override
    public void onRatingAdded(MealRating rating, int responseCode) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("rating", rating);
        returnIntent.putExtra("edit", false);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Same result shape as onRatingAdded, with edit=true.
     */
    @Override
    public void onRatingUpdated(MealRating rating, int responseCode) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("rating", rating);
        returnIntent.putExtra("edit", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onFoodTableLoaded(FoodTable menu, int responseCode) {
        // Not used
    }

    /**
     * Saves the new auth state for the current account, then runs signIn, which checks the session
     * and resubmits on success.
     */
    @Override
    public void onAuthSuccess(AuthState state) {
        prefs.setAuthState(prefs.getCurrentAccount(), state);
        signIn();
    }

    /**
     * Runs the base handling first, then shows a retry dialog on the UI thread. Unlike the dialog
     * in signIn, its retry restarts authorization and its onSuccess runs signIn.
     */
    @Override
    public void onAuthError(AuthorizationException ex, HashMap<String, String> result) {
        super.onAuthError(ex, result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SchoolAccount account = prefs.getCurrentAccount();
                SessionDialogs.showRetryDialog(AddRatingActivity.this, result, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onSuccess() {
                        signIn();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // Stores the password for the account captured when the dialog opened, not
                        // for a freshly read current account.
                        prefs.setPassword(password, account);
                        signIn();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(prefs.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                onRetry(null);
                            }
                        }, account);
                    }

                    @Override
                    public void onRetry(View v) {
                        startAuthorization(prefs.getSettings(account));
                    }
                });
            }
        });
    }

    /**
     * Hides the progress bar, then picks a message and retry by checking keys in this order:
     * "error_json", "Exception", "IOException", "JSONException", "status", then any other key.
     * Each branch ends in exactly one snackbar or one signIn call.
     */
    @Override
    public void onError(HashMap<String, String> result, int responseCode) {
        progressBar.setVisibility(View.INVISIBLE);
        String errorMessage;
        String logs;
        RetryAction action;

        try {
            if (result.containsKey("error_json")) {
                // Parses the server error body; a malformed body or a missing "id" or "message" is
                // caught below as a JSONException or another exception.
                JsonObjectWrapper errorData = new JsonObjectWrapper(result.get("error_json"));

                // These ids mean the session needs renewing, so this path signs in again and
                // resubmits instead of showing an error. The check uses contains, so an id such as
                // "common-200" also matches "common-20".
                if (errorData.getString("id").contains("common-20") || errorData.getString("id").contains("common-18") || errorData.getString("id").contains("common-15") || errorData.getString("id").contains("common-34")) {
                    signIn();
                    return;
                } else if (errorData.getString("id").equals("common-16")) {
                    errorMessage = getString(R.string.wilma_no_schedule);
                    action = new RetryAction() {
                        @Override
                        public void onRetry(View v) {
                            if (!editMode) {
                                submitRating();
                            } else {
                                submitEdit(existingRating);
                            }
                        }
                    };
                } else {
                    errorMessage = getString(R.string.wilma_loginerror_exact, errorData.getString("id"), errorData.getString("message"));
                    action = new RetryAction() {
                        @Override
                        public void onRetry(View v) {
                            if (!editMode) {
                                submitRating();
                            } else {
                                submitEdit(existingRating);
                            }
                        }
                    };
                }
                showErrorWithRetry(errorMessage, action);

            } else if (result.containsKey("Exception")) {
                // The code shown is "edison-2" joined with the exception text and an empty detail;
                // the stack trace goes into the logs for the mail action.
                errorMessage = getString(R.string.wilma_loginerror_exact, "edison-2" + result.get("Exception"), "");
                logs = result.get("stacktrace");
                action = new RetryAction() {
                    @Override
                    public void onRetry(View v) {
                        if (!editMode) {
                            submitRating();
                        } else {
                            submitEdit(existingRating);
                        }
                    }
                };
                showErrorWithLogs(errorMessage, logs, action);
            } else if (result.containsKey("IOException")) {
                errorMessage = getString(R.string.wilma_loginerror_exact, "edison-1", result.get("IOException"));
                action = new RetryAction() {
                    @Override
                    public void onRetry(View v) {
                        if (!editMode) {
                            submitRating();
                        } else {
                            submitEdit(existingRating);
                        }
                    }
                };
                showErrorWithRetry(errorMessage, action);
            } else if (result.containsKey("JSONException")) {
                errorMessage = getString(R.string.wilma_loginerror_exact, "edison-3", result.get("JSONException"));
                action = new RetryAction() {
                    @Override
                    public void onRetry(View v) {
                        if (!editMode) {
                            submitRating();
                        } else {
                            submitEdit(existingRating);
                        }
                    }
                };
                showErrorWithRetry(errorMessage, action);
            } else if (result.containsKey("status")) {
                // Chosen by the "status" key but shows the "cause" value, which HashMap.get
                // returns as null when absent.
                errorMessage = getString(R.string.wilma_loginerror_exact, "w+-srv", result.get("cause"));
                action = new RetryAction() {
                    @Override
                    public void onRetry(View v) {
                        if (!editMode) {
                            submitRating();
                        } else {
                            submitEdit(existingRating);
                        }
                    }
                };
                showErrorWithRetry(errorMessage, action);
            } else {
                // only the first key of the result is reported
                for (String key : result.keySet()) {
                    errorMessage = getString(R.string.wilma_loginerror_exact, "edison-3", result.get(key));
                    logs = result.toString();
                    action = v -> onSubmitClick(v);
                    showErrorWithLogs(errorMessage, logs, action);

                    return;
                }

                // Reached only when the result map is empty; the logs then carry the status code,
                // e.g. "{}, STATUSCODE: 500".
                errorMessage = getString(R.string.wilma_something_went_wrong);
                logs = result.toString() + ", STATUSCODE: " + responseCode;
                action = v -> onRetryClick(v);

                showErrorWithLogs(errorMessage, logs, action);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = getString(R.string.wilma_unknown_error_exact, "JSONExcept", e.getMessage());
            logs = new Gson().toJson(e.getStackTrace());
            action = new RetryAction() {
                @Override
                public void onRetry(View v) {
                    if (!editMode) {
                        submitRating();
                    } else {
                        submitEdit(existingRating);
                    }
                }
            };

            showErrorWithLogs(errorMessage, logs, action);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            errorMessage = getString(R.string.wilma_unknown_error_exact, "IllegStateExcept", e.getMessage());
            logs = new Gson().toJson(e.getStackTrace());
            action = new RetryAction() {
                @Override
                public void onRetry(View v) {
                    if (!editMode) {
                        submitRating();
                    } else {
                        submitEdit(existingRating);
                    }
                }
            };
            showErrorWithLogs(errorMessage, logs, action);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = getString(R.string.wilma_unknown_error_exact, "Exception", e.getMessage());
            logs = new Gson().toJson(e.getStackTrace());
            action = new RetryAction() {
                @Override
                public void onRetry(View v) {
                    if (!editMode) {
                        submitRating();
                    } else {
                        submitEdit(existingRating);
                    }
                }
            };
            showErrorWithLogs(errorMessage, logs, action);
        }
    }

    /**
     * In edit mode with the text and stars unchanged, it closes without asking. Otherwise,
     * non-empty text asks before discarding, and empty text closes at once, even in edit mode with
     * changed stars.
     */
    @Override
    public void onBackPressed() {
        if (editMode && contentInput.getText().toString().equals(existingRating.getRatingDetails()) && existingRating.getRatingStars() == ratingBar.getRating()) {
            finish();
        } else if (!contentInput.getText().toString().isEmpty()) {
            SheetDialog.Builder builder = new SheetDialog.Builder(this);
            builder.setTitle(getString(R.string.discard_review));
            builder.setMessage(getString(R.string.discard_review_desc));
            builder.setDoneText(getString(R.string.yes));
            builder.setCloseText(getString(R.string.no));
            // "No" only dismisses the sheet and keeps the user on the form.
            builder.setCloseListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog dialog, View button) {
                    dialog.getDialog().dismiss();
                }
            });
            builder.setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog dialog, View button) {
                    dialog.getDialog().dismiss();
                    finish();
                }
            });
            builder.build().show();
        } else {
            finish();
        }
    }

    /**
     * prefs must be set before the provider is read, and the provider before aromaProvider. A
     * failed provider load, or missing "meal" or "rating" extras, finishes the activity before the
     * user can submit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_add_rating);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        contentInput = findViewById(R.id.content_et);

        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        try {
            // Gson returns null for null input, and requireNonNull turns that into an exception,
            // so a missing stored provider closes the activity like a parse failure.
            provider = Objects.requireNonNull(new Gson().fromJson(prefs.getCurrentUserValue(22), Venue.class));
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        if (provider != null && provider.getMedia().getType().equals("aromav2")) {
            aromaProvider = (new Gson()).fromJson(prefs.getCurrentUserString(AuthenticatorService.foodDfjProviderKey), NamedItem.class);
        }

        Intent intent = getIntent();
        ratingBar = findViewById(R.id.ratingBar4);
        // Makes RESULT_CANCELED the default, so leaving without a successful callback reports
        // cancellation.
        setResult(Activity.RESULT_CANCELED);
        ratingRepository = WilmaClient2.getInstance(this);
        submitButton = findViewById(R.id.add);
        // The default submit path adds a new rating; edit mode replaces this listener below.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRating();
            }
        });
        progressBar = findViewById(R.id.addProgress);

        if (intent.hasExtra("meal") && intent.hasExtra("rating")) {
            // Presets the stars from the "rating" float extra; in edit mode the existing rating's
            // stars overwrite this value.
            ratingBar.setRating(intent.getFloatExtra("rating", 0));
            meal = (MealPlan) intent.getSerializableExtra("meal");
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            // Renders each item name from HTML and puts a newline between items, with none after
            // the last; for example, three items give two newlines.
            for (Meal item : meal.getItems()) {
                stringBuilder.append(HtmlCompat.fromHtml(item.getName(), 63));
                if (meal.getItems().size() - 1 != meal.getItems().indexOf(item)) {
                    stringBuilder.append("\n");
                }
            }
            toolbar.setSubtitle(stringBuilder);

            // Edit mode needs a "ratingObject" extra, because existingRating is read right away to
            // prefill the text and stars.
            if (intent.hasExtra("edit")) {
                editMode = true;
                setTitle(getString(R.string.edit_review_title));
                existingRating = (MealRating) intent.getSerializableExtra("ratingObject");
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitEdit(existingRating);
                    }
                });

                contentInput.setText(existingRating.getRatingDetails());
                ratingBar.setRating(existingRating.getRatingStars());
            }

        } else {
            finish();
        }
    }

    /**
     * Callback used by the snackbar actions to repeat the failed add or edit.
     */
    private interface RetryAction {
        void onRetry(View v);
    }
}
