/*
 * Screen for writing or editing a meal rating for a restaurant: onCreate reads the restaurant and
 * starting stars from the launching intent, and an "edit" extra switches the add button from
 * submitRating to updateRating on the passed rating. Both calls lock the inputs and hand the
 * request to WilmaClient2 with this activity as the callback, so the outcome arrives in
 * onRatingAdded, onRatingUpdated or onError. Success returns the rating to the caller and closes.
 * Session-type errors run reauthenticate, which signs in again and resubmits, while other errors
 * show a snackbar whose action retries based on the editing flag.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities;

import account.AccountRepository;

import account2.SchoolAccount;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import androidx.appcompat.widget.Toolbar;

import app.base.SignInActivity2;
import app.chat.ProviderKeys;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.AppUtils;
import app.dialog.SheetDialog;
import app.model.menu.RestaurantHolder;
import app.model2.LoginResponse;
import app.model2.MealRating;
import password.PasswordDialog;
import app.schedule2.FoodTable;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import com.google.gson.Gson;

import mfa.MfaDialog;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

import roles.RoleStore;

import java.util.HashMap;
import java.util.Objects;

import json.JsonObjectWrapper;

/**
 * Implements WilmaClient2.ApiCallback so the client's add, update and error results come back to
 * this activity; the food table, plain success and delete callbacks are left empty.
 */
public class AddRatingActivity extends SignInActivity2 implements WilmaClient2.ApiCallback {

    /**
     * Client obtained in onCreate; every add and update request goes through it.
     */
    private WilmaClient2 ratingRepository;
    private ProgressBar progressBar;
    private RatingBar ratingBar;
    private FloatingActionButton addButton;
    private TextInputEditText contentEditText;
    /**
     * Deserialized from the "restaurant" extra and passed unchanged to addRating.
     */
    private RestaurantHolder restaurant;
    private String restaurantId;
    private String restaurantName;

    /**
     * Account store that supplies server URL, cookies and role for each request, and receives the
     * passwords, tokens and auth state written during sign-in recovery.
     */
    AccountRepository session;
    /**
     * Set only when the activity was opened with an "edit" extra; read by updateRating, the retry
     * actions and onBackPressed in edit mode.
     */
    private MealRating existingRating;

    /**
     * Decides between add and update in every retry path; set once in onCreate and never cleared.
     */
    private boolean editing = false;

    /**
     * Locks the three inputs and shows progress before sending, so a second tap cannot start a
     * duplicate request; the error handlers and reauthenticate unlock them again, and on success
     * the activity finishes instead.
     */
    private void submitRating() {
        contentEditText.setEnabled(false);
        ratingBar.setEnabled(false);
        addButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // Stars are truncated to int, so 3.5 is sent as 3; requireNonNull throws if the field has
        // no Editable rather than sending empty text.
        ratingRepository.addRating(this, session.getMergedCurrentProfile().getWilmaServerUrl(), session.getMergedCurrentProfile().getCookies(),
                session.getMergedCurrentProfile().toFormRole(), restaurant, restaurantId, (int) ratingBar.getRating(),
                Objects.requireNonNull(contentEditText.getText()).toString(), ProviderKeys.amicaProvider);
    }

    /**
     * Same locking as submitRating, but edits the given rating; its result comes back through
     * onRatingUpdated.
     */
    private void updateRating(MealRating rating) {
        contentEditText.setEnabled(false);
        ratingBar.setEnabled(false);
        addButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        ratingRepository.updateRating(this, session.getMergedCurrentProfile().getWilmaServerUrl(), session.getMergedCurrentProfile().getCookies(),
                session.getMergedCurrentProfile().toFormRole(), rating, (int) ratingBar.getRating(), Objects.requireNonNull(contentEditText.getText()).toString(),
                ProviderKeys.amicaProvider);
    }

    /**
     * Picks add or update from the editing flag; the view is ignored, which lets reauthenticate
     * pass null.
     */
    private void retrySubmission(View view) {
        if (!editing) {
            submitRating();
        } else {
            updateRating(existingRating);
        }
    }

    /**
     * Same branch as retrySubmission; used as the retry action when the error map has no keys.
     */
    private void retrySubmissionClick(View view) {
        if (!editing) {
            submitRating();
        } else {
            updateRating(existingRating);
        }
    }

    // Signs in again and then submits the rating
    final void reauthenticate() {
        // Inputs are unlocked first, so if sign-in fails the user can still edit; a successful
        // retry locks them again.
        contentEditText.setEnabled(true);
        ratingBar.setEnabled(true);
        addButton.setEnabled(true);
        SchoolAccount account = session.getCurrentAccount();

        SheetDialog.Builder dialog2 = new SheetDialog.Builder(this);
        new SheetDialog.Builder(this)
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));

        // A non-cancelable progress sheet covers the screen while the session check runs; both the
        // success and error paths dismiss it before going on.
        final SheetDialog b = dialog2.
                setProgressVisible(true).
                setTitle(getString(R.string.wilma_signing_in)).
                setMessage(getString(R.string.wilma_please_wait))
                .build();
        b.show();
        b.getProgressBar().setIndeterminate(true);
        b.setCancelable(false);
        session.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String session_token, LoginResponse loginResponse, int statusCode) {
                b.getDialog().dismiss();
                // Form fields and the new session token are stored before retrySubmission, so the
                // retried request builds its profile arguments after the session was refreshed;
                // the token is filed under the account captured above.
                WilmaFormUtils.writeFormFields(loginResponse, session, new RoleStore(AddRatingActivity.this));

                session.putUserData(AuthenticatorService.allKeys[5], session_token, account);
                retrySubmission(null);
            }

            @Override
            public void onError(HashMap<String, String> error_data, int statusCode) {
                // Dialog work is moved to the UI thread; each retry-dialog option either loops
                // back into reauthenticate or starts authorization, whose result arrives in
                // onAuthSuccess or onAuthError.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        b.getDialog().dismiss();

                        SessionDialogs.showRetryDialog(AddRatingActivity.this, error_data, new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View view) {
                                reauthenticate();
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                session.setPassword(password, session.getCurrentAccount());
                                reauthenticate();
                            }

                            @Override
                            public void onRedirect() {
                                startAuthorization(session.getSettings(account));
                            }

                            @Override
                            public void onScheduleMissing() {
                                // After the password dialog succeeds the rating is resubmitted
                                // directly, without another session check.
                                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                                    @Override
                                    public void onCancelled() {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        retrySubmission(null);
                                    }
                                }, account);
                            }
                        });
                    }
                });
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int statusCode) {

            }
        });
    }

    /**
     * Shows a 3.5-second snackbar whose action runs the given retry; it returns early when there
     * is no window, and unlocks the inputs so the text can be changed before retrying.
     */
    private void showErrorWithRetry(String message, RetryAction retryAction) {
        if (getWindow() == null) return;
        contentEditText.setEnabled(true);
        ratingBar.setEnabled(true);
        addButton.setEnabled(true);
        Snackbar.make(findViewById(android.R.id.content), message, 3500).setAction(R.string.try_again, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryAction.onRetry(view);
            }
        }).show();
    }

    /**
     * Like showErrorWithRetry, but the action opens a mail draft holding the message and logs; if
     * no mail app handles it, a notice is shown and the retry runs instead.
     */
    private void showErrorWithLogs(String message, String logs, RetryAction retryAction) {
        if (getWindow() == null) return;
        contentEditText.setEnabled(true);
        ratingBar.setEnabled(true);
        addButton.setEnabled(true);
        Snackbar.make(findViewById(android.R.id.content), message, 3500).setAction(R.string.send_errorlogs, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent feedback = new Intent(Intent.ACTION_SENDTO);

                String user_message = message + "\n logs: " + logs;
                // Subject and body are URI-encoded so spaces and newlines in the logs survive
                // inside the mailto link.
                String uriText = "mailto:help@support.example?subject=" + Uri.encode(getString(R.string.app_name)) + " 463 error log&body=" + Uri.encode(user_message);
                feedback.setData(Uri.parse(uriText));

                try {
                    startActivity(feedback);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_no_mail_app), 3500);
                    retryAction.onRetry(view);
                }
            }
        }).show();
    }

    @Override
    public void onFoodTableLoaded(FoodTable foodTable, int statusCode) {

    }

    /**
     * The "edit" extra set to true tells the caller the returned rating replaces an existing one;
     * onRatingAdded sends false.
     */
    @Override
    public void onRatingUpdated(MealRating rating, int statusCode) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("rating", rating);
        returnIntent.putExtra("edit", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState authState) {
        session.setAuthState(session.getCurrentAccount(), authState);
        reauthenticate();
    }

    @Override
    public void onAuthError(AuthorizationException e, HashMap<String, String> additionalInfo) {
        super.onAuthError(e, additionalInfo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SchoolAccount account = session.getCurrentAccount();
                SessionDialogs.showRetryDialog(AddRatingActivity.this, additionalInfo, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startAuthorization(session.getSettings(account));
                    }

                    @Override
                    public void onSuccess() {
                        reauthenticate();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, account);
                        reauthenticate();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(session.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                startAuthorization(session.getSettings(account));
                            }
                        }, account);
                    }
                });
            }
        });
    }

    /**
     * Hides the progress bar and sorts the error map by the first matching key, checked in order
     * error_json, Exception, IOException, JSONException, status, then anything else; each branch
     * builds a message and a retry that adds or updates per the editing flag.
     */
    @Override
    public void onError(HashMap<String, String> error_data, int statusCode) {
        progressBar.setVisibility(View.INVISIBLE);
        String logs;
        String exception_msg;
        RetryAction retryAction;
        try {
            if (error_data.containsKey("error_json")) {
                // JSON parsable error
                JsonObjectWrapper errorJson = new JsonObjectWrapper(error_data.get("error_json"));
                // Matching uses contains, so an id such as "common-150" also matches "common-15";
                // these ids skip the snackbar and return once sign-in has started.
                if (errorJson.getString("id").contains("common-20") ||
                        errorJson.getString("id").contains("common-18") ||
                        errorJson.getString("id").contains("common-15") ||
                        errorJson.getString("id").contains("common-34")) {
                    reauthenticate();
                    return;
                } else if (errorJson.get("id").equals("common-16")) {
                    exception_msg = getString(R.string.wilma_no_schedule);
                    retryAction = new RetryAction() {
                        @Override
                        public void onRetry(View view) {
                            if (!editing) {
                                submitRating();
                            } else {
                                updateRating(existingRating);
                            }
                        }
                    };
                } else {
                    // Pass it to user
                    exception_msg = getString(R.string.wilma_loginerror_exact, errorJson.get("id"), errorJson.get("message"));
                    retryAction = new RetryAction() {
                        @Override
                        public void onRetry(View view) {
                            if (!editing) {
                                submitRating();
                            } else {
                                updateRating(existingRating);
                            }
                        }
                    };
                }
            } else if (error_data.containsKey("Exception")) {
                // JVM exception
                exception_msg = getString(R.string.wilma_loginerror_exact, "edison-2" + error_data.get("Exception"), "");
                logs = error_data.get("stacktrace");
                retryAction = new RetryAction() {
                    @Override
                    public void onRetry(View view) {
                        if (!editing) {
                            submitRating();
                        } else {
                            updateRating(existingRating);
                        }
                    }
                };
                showErrorWithLogs(exception_msg, logs, retryAction);
                return;
            } else if (error_data.containsKey("IOException")) {
                exception_msg = getString(R.string.wilma_loginerror_exact, "edison-1", error_data.get("IOException"));
                retryAction = new RetryAction() {
                    @Override
                    public void onRetry(View view) {
                        if (!editing) {
                            submitRating();
                        } else {
                            updateRating(existingRating);
                        }
                    }
                };
            } else if (error_data.containsKey("JSONException")) {
                exception_msg = getString(R.string.wilma_loginerror_exact, "edison-3", error_data.get("JSONException"));
                retryAction = new RetryAction() {
                    @Override
                    public void onRetry(View view) {
                        if (!editing) {
                            submitRating();
                        } else {
                            updateRating(existingRating);
                        }
                    }
                };
            } else if (error_data.containsKey("status")) {
                // Keyed on the presence of "status", but the text shown comes from the "cause"
                // entry.
                exception_msg = getString(R.string.wilma_loginerror_exact, "w+-srv", error_data.get("cause"));
                retryAction = new RetryAction() {
                    @Override
                    public void onRetry(View view) {
                        if (!editing) {
                            submitRating();
                        } else {
                            updateRating(existingRating);
                        }
                    }
                };
            } else {
                // Undefined error
                for (String key : error_data.keySet()) {
                    exception_msg = getString(R.string.wilma_loginerror_exact, "edison-3", error_data.get(key));
                    logs = error_data.toString();
                    AddRatingActivity activity = this;
                    retryAction = view -> activity.retrySubmission(view);
                    showErrorWithLogs(exception_msg, logs, retryAction);
                    return;
                }
                exception_msg = getString(R.string.wilma_something_went_wrong);
                logs = error_data.toString() + ", STATUSCODE: " + statusCode;
                AddRatingActivity activity = this;
                retryAction = view -> activity.retrySubmissionClick(view);
                showErrorWithLogs(exception_msg, logs, retryAction);
                return;
            }
            // Reached only from the common-16, other error_json, IOException, JSONException and
            // status branches, which share the plain retry snackbar.
            showErrorWithRetry(exception_msg, retryAction);
        } catch (JSONException e) {
            e.printStackTrace();
            exception_msg = getString(R.string.wilma_unknown_error_exact, "JSONExcept", e.getMessage());
            logs = new Gson().toJson(e.getStackTrace());
            retryAction = new RetryAction() {
                @Override
                public void onRetry(View view) {
                    if (!editing) {
                        submitRating();
                    } else {
                        updateRating(existingRating);
                    }
                }
            };
            showErrorWithLogs(exception_msg, logs, retryAction);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            exception_msg = getString(R.string.wilma_unknown_error_exact, "IllegStateExcept", e.getMessage());
            logs = new Gson().toJson(e.getStackTrace());
            retryAction = new RetryAction() {
                @Override
                public void onRetry(View view) {
                    if (!editing) {
                        submitRating();
                    } else {
                        updateRating(existingRating);
                    }
                }
            };
            showErrorWithLogs(exception_msg, logs, retryAction);
        } catch (Exception e) {
            e.printStackTrace();
            exception_msg = getString(R.string.wilma_unknown_error_exact, "Exception", e.getMessage());
            logs = new Gson().toJson(e.getStackTrace());
            retryAction = new RetryAction() {
                @Override
                public void onRetry(View view) {
                    if (!editing) {
                        submitRating();
                    } else {
                        updateRating(existingRating);
                    }
                }
            };
            showErrorWithLogs(exception_msg, logs, retryAction);
        }
    }

    @Override
    public void onSuccess(int statusCode) {

    }

    /**
     * Returns the new rating with "edit" false and RESULT_OK, replacing the RESULT_CANCELED set in
     * onCreate.
     */
    @Override
    public void onRatingAdded(MealRating rating, int statusCode) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("rating", rating);
        returnIntent.putExtra("edit", false);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onRatingDeleted(int statusCode) {

    }

    /**
     * Deferred resend handed to the snackbars; each implementation here resends by add or update
     * according to editing.
     */
    private interface RetryAction {
        void onRetry(View view);
    }

    /**
     * Closes without asking when editing and both text and stars match the stored rating;
     * otherwise non-empty text prompts before discarding. For example, editing a 4-star review
     * down to 3 with the same text prompts, while new or changed input with empty text closes at
     * once even if stars were chosen.
     */
    @Override
    public void onBackPressed() {
        if (editing && contentEditText.getText().toString().equals(existingRating.getRatingDetails()) && existingRating.getRatingStars() == ratingBar.getRating()) {
            finish();
        } else {
            if (!contentEditText.getText().toString().isEmpty()) {
                SheetDialog.Builder dialog2 = new SheetDialog.Builder(this);
                dialog2.setTitle(getString(R.string.discard_review));
                dialog2.setMessage(getString(R.string.discard_review_desc));
                dialog2.setDoneText(getString(R.string.yes));
                dialog2.setCloseText(getString(R.string.no));
                dialog2.setCloseListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                    @Override
                    public void onClick2(SheetDialog dialog, View view) {
                        dialog.getDialog().dismiss();
                    }
                });
                dialog2.setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                    @Override
                    public void onClick2(SheetDialog dialog, View view) {
                        dialog.getDialog().dismiss();
                        finish();
                    }
                });
                dialog2.build().show();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_add_rating);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        contentEditText = findViewById(R.id.content_et);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        Intent intent = getIntent();
        ratingBar = findViewById(R.id.ratingBar4);
        // RESULT_CANCELED is set before anything else, so leaving without a server success,
        // including the early finish below, reports a cancel.
        setResult(Activity.RESULT_CANCELED);
        ratingRepository = WilmaClient2.getInstance(this);
        addButton = findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRating();
            }
        });
        progressBar = findViewById(R.id.addProgress);
        // The "rating", "restaurant" and "id" extras are all required; "name" is optional and only
        // fills the toolbar subtitle.
        if (!intent.hasExtra("rating")
                || !intent.hasExtra("restaurant") || !intent.hasExtra("id")) {
            finish();
        } else {
            // The float "rating" extra seeds the stars; the default 0 never applies because the
            // extra was checked above.
            ratingBar.setRating(intent.getFloatExtra("rating", 0));
            restaurant = (RestaurantHolder) intent.getSerializableExtra("restaurant");
            restaurantName = intent.getStringExtra("name");
            restaurantId = intent.getStringExtra("id");
            toolbar.setSubtitle(restaurantName);
            // Any "edit" extra enables edit mode whatever its value; "ratingObject" must then hold
            // the rating, since its details and stars are read right away and override the
            // "rating" extra.
            if (intent.hasExtra("edit")) {
                editing = true;
                setTitle(getString(R.string.edit_review_title));
                existingRating = (MealRating) intent.getSerializableExtra("ratingObject");
                // Replaces the add listener set above, so in edit mode the button updates instead
                // of adding.
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateRating(existingRating);
                    }
                });
                contentEditText.setText(existingRating.getRatingDetails());
                ratingBar.setRating(existingRating.getRatingStars());
            }
        }
    }
}
