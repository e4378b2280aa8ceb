/*
 * Lets the user give a meal a star rating and written text, then sends it through the shared
 * WilmaClient2 either as a new rating or as an edit of an existing one. The client reports back
 * through the ApiCallback methods this activity implements. onCreate reads the meal, starting
 * stars and optional edit data from the launching intent and the cached menu from the account
 * store, and picks which request the add button sends. Success returns the rating as the activity
 * result. Failure either restarts sign-in through reauthenticate or shows a snackbar whose action
 * repeats the request that editMode selects.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula.activities;

import account.AccountRepository;

import account2.SchoolAccount;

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
import app.menu.model.MenuItem2;
import app.menu.model.MenuResponse;
import app.model2.LoginResponse;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula.SetupActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import com.google.gson.Gson;

import mfa.MfaDialog;

import password.PasswordDialog;

import roles.RoleStore;

import json.JsonObjectWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

/**
 * Passes itself as the callback to every rating request, so each outcome arrives in onRatingAdded,
 * onRatingUpdated or onError.
 */
public class AddRatingActivity extends SignInActivity2 implements WilmaClient2.ApiCallback {
    // App
    AccountRepository session;


    // UI
    private FloatingActionButton addButton;
    /**
     * The star value is cast to int when sent, so fractional stars are truncated: 3.5 stars goes
     * out as 3.
     */
    private RatingBar ratingBar;

    private TextInputEditText contentInput;
    /**
     * Set from the "meal" extra and used only by submitReview, because edits send the existing
     * rating object instead.
     */
    private MenuItem2 meal;
    /**
     * Parsed from stored JSON in onCreate; its menu list is sent with every new rating.
     */
    private MenuResponse foodMenu;
    private ProgressBar progressBar;
    /**
     * Becomes true only when the intent carries an "edit" extra, and decides which request every
     * retry path sends.
     */
    private boolean editMode = false;
    /**
     * Read from the "ratingObject" extra in edit mode and handed to editRating; stays null for new
     * ratings.
     */
    private MealRating existingRating;

    // API
    private WilmaClient2 ratingController;

    /**
     * Re-enables the inputs, shows a progress sheet and checks the current account's session. On
     * success it stores the login form fields, roles and cookies but does not resend the rating
     * itself. On failure a retry dialog offers several paths: calling this method again, starting
     * authorization, or resending the pending rating after the password dialog.
     */
    final void reauthenticate() {
        contentInput.setEnabled(true);
        ratingBar.setEnabled(true);
        addButton.setEnabled(true);
        // Captured once, so the cookie write, the redirect and the password dialog all refer to
        // this same account object.
        final SchoolAccount account = session.getCurrentAccount();
        SheetDialog.Builder signingIn = new SheetDialog.Builder(this);
        new SheetDialog.Builder(this).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        signingIn.setProgressVisible(true);
        signingIn.setTitle(getString(R.string.wilma_signing_in));
        signingIn.setMessage(getString(R.string.wilma_please_wait));
        final SheetDialog dialog = signingIn.build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        // Not cancelable, so the sheet stays until one of the login callbacks dismisses it.
        dialog.setCancelable(false);
        session.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int statusCode) {
                dialog.getDialog().dismiss();
                // Stores the form fields and roles from the login response, then saves the
                // cookies for the same account object captured above.
                WilmaFormUtils.writeFormFields(loginResponse, session, new RoleStore(AddRatingActivity.this));
                session.putUserData(AuthenticatorService.allKeys[5], cookies, account);
            }

            @Override
            public void onError(final HashMap<String, String> loginError, int statusCode) {
                // The dialog work is posted with runOnUiThread, so dismissing and showing the
                // sheets happens on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.getDialog().dismiss();
                        SessionDialogs.showRetryDialog(AddRatingActivity.this, loginError, new SessionDialogs.SessionCallback() {

                            @Override
                            public void onRetry(View view) {
                                AddRatingActivity.this.reauthenticate();
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                // The new password is stored for the current account and the whole
                                // session check is repeated with it.
                                session.setPassword(password, session.getCurrentAccount());
                                AddRatingActivity.this.reauthenticate();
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
                                        // Resends the pending add or edit; passing null is fine
                                        // because retrySubmit never reads its view.
                                        AddRatingActivity.this.retrySubmit(null);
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
     * Locks the inputs and shows progress so the request cannot be sent twice while it is in
     * flight. The outcome comes back in onRatingAdded or onError, and the snackbar helpers unlock
     * the inputs again. requireNonNull throws if the field has no text object rather than sending
     * a null comment.
     */
    private void submitReview() {
        contentInput.setEnabled(false);
        ratingBar.setEnabled(false);
        addButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        ratingController.createRating(this, session.getMergedCurrentProfile().getWilmaServerUrl(), session.getMergedCurrentProfile().getCookies(), session.getMergedCurrentProfile().toFormRole(), meal, foodMenu.getMenu(), (int) ratingBar.getRating(), Objects.requireNonNull(contentInput.getText()).toString(), ProviderKeys.aivomenuProvider);

    }

    /**
     * Works like submitReview but sends the given rating with the current stars and text through
     * editRating; success arrives in onRatingUpdated.
     */
    private void submitEdit(MealRating rating) {
        contentInput.setEnabled(false);
        ratingBar.setEnabled(false);
        addButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        ratingController.editRating(this, session.getMergedCurrentProfile().getWilmaServerUrl(), session.getMergedCurrentProfile().getCookies(), session.getMergedCurrentProfile().toFormRole(), rating, (int) ratingBar.getRating(), Objects.requireNonNull(contentInput.getText()).toString(), ProviderKeys.aivomenuProvider);
    }

    /**
     * Resends whichever request matches editMode; the view parameter only lets it match the
     * RetryAction signature.
     */
    private void retrySubmit(View view) {
        if (!editMode) {
            submitReview();
        } else {
            submitEdit(existingRating);
        }
    }

    private void retrySubmitFromError(View view) {
        if (!editMode) {
            submitReview();
        } else {
            submitEdit(existingRating);
        }
    }

    /**
     * Single-method type so the snackbar helpers can take either lambdas or anonymous classes as
     * their retry step.
     */
    private interface RetryAction {
        void run2(View view);
    }

    /**
     * Does nothing once the window is gone. Otherwise it unlocks the inputs so the user can change
     * the rating before pressing try again, and shows a snackbar that stays for 3500 ms.
     */
    private void showRetrySnackbar(String message, RetryAction action) {
        if (getWindow() == null) return;
        contentInput.setEnabled(true);
        ratingBar.setEnabled(true);
        addButton.setEnabled(true);

        Snackbar.make(findViewById(android.R.id.content), message, 3500)
                .setAction(R.string.try_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        action.run2(view);
                    }
                })
                .show();
    }

    /**
     * The action button opens a mail compose screen carrying the message and logs instead of
     * retrying. Only when no app can handle ACTION_SENDTO does it show a short notice and run the
     * retry action.
     */
    private void showErrorSnackbar(String message, final String errorLogs, final RetryAction action) {
        if (getWindow() == null) return;
        contentInput.setEnabled(true);
        ratingBar.setEnabled(true);
        addButton.setEnabled(true);

        Snackbar.make(findViewById(android.R.id.content), message, 3500)
                .setAction(R.string.send_errorlogs, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        // Subject and body are passed through Uri.encode, so spaces, newlines and
                        // ampersands in the logs cannot break the query string.
                        intent.setData(Uri.parse("mailto:" + "support@helpdesk.example" + "?subject=" + Uri.encode(getString(R.string.app_name)) + " 463 error log&body=" + Uri.encode(message + "\n logs: " + errorLogs)));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException es) {
                            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_no_mail_app), 3500);
                            action.run2(view);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onFoodTableLoaded(FoodTable foodTable, int position) {
    }

    /**
     * Returns the updated rating with "edit" set to true, so the caller can tell an edit from an
     * addition, and closes the screen.
     */
    @Override
    public void onRatingUpdated(MealRating foodRating, int position) {
        Intent data = new Intent();
        data.putExtra("rating", foodRating);
        data.putExtra("edit", true);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Saves the new authorization state for the current account and then runs the session check
     * again with it.
     */
    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState authState) {
        session.setAuthState(session.getCurrentAccount(), authState);
        reauthenticate();
    }

    /**
     * After the base handling, it shows the retry dialog on the UI thread. Retry and redirect
     * restart authorization for the captured account. Success and a new password go back to
     * reauthenticate, and the password dialog's success restarts authorization.
     */
    @Override
    public void onAuthError(AuthorizationException error, HashMap<String, String> data) {
        super.onAuthError(error, data);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SchoolAccount account = session.getCurrentAccount();
                SessionDialogs.showRetryDialog(AddRatingActivity.this, data, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startAuthorization(session.getSettings(account));
                    }

                    @Override
                    public void onSuccess() {
                        AddRatingActivity.this.reauthenticate();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, account);
                        AddRatingActivity.this.reauthenticate();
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
     * Hides the progress bar and turns the error map into a message. Keys are tested in a fixed
     * order: error_json, Exception, IOException, JSONException, status, then any other key, and
     * the first match wins. The Exception, unnamed-key and parsing-failure paths offer a log email
     * through showErrorSnackbar; the other message paths offer a retry.
     */
    @Override
    public void onError(HashMap<String, String> loginError, int statusCode) {
        progressBar.setVisibility(View.INVISIBLE);
        String error, logs;
        RetryAction action;
        try {
            if (loginError.containsKey("error_json")) {
                JsonObjectWrapper jsonObject = new JsonObjectWrapper(loginError.get("error_json"));
                // These ids are matched with contains, not equals, so any id holding one of these
                // substrings also triggers sign-in; for example "common-200" contains "common-20".
                if (jsonObject.getString("id").contains("common-20") ||
                        jsonObject.getString("id").contains("common-18") ||
                        jsonObject.getString("id").contains("common-15") ||
                        jsonObject.getString("id").contains("common-34")) {

                    // Returns without a snackbar; reauthenticate itself re-enables the inputs.
                    reauthenticate();
                    return;
                } else if (jsonObject.getString("id").equals("common-16")) {
                    error = getString(R.string.wilma_no_schedule);
                    action = new RetryAction() {
                        @Override
                        public void run2(View view) {
                            if (!editMode) {
                                AddRatingActivity.this.submitReview();
                            } else {
                                submitEdit(existingRating);
                            }
                        }
                    };
                } else {
                    error = getString(R.string.wilma_loginerror_exact, jsonObject.getString("id"), jsonObject.getString("message"));
                    action = view -> {
                        if (!editMode) {
                            AddRatingActivity.this.submitReview();
                        } else {
                            submitEdit(existingRating);
                        }
                    };
                }
            } else if (loginError.containsKey("Exception")) {
                // The exception text is appended to the "edison-2" id, the detail part stays
                // empty, and the "stacktrace" value becomes the emailed logs.
                error = getString(R.string.wilma_loginerror_exact, "edison-2" + loginError.get("Exception"), "");
                logs = loginError.get("stacktrace");
                action = view -> {
                    if (!editMode) {
                        AddRatingActivity.this.submitReview();
                    } else {
                        submitEdit(existingRating);
                    }
                };
                showErrorSnackbar(error, logs, action);
                return;
            } else if (loginError.containsKey("IOException")) {
                error = getString(R.string.wilma_loginerror_exact, "edison-1", loginError.get("IOException"));
                action = view -> {
                    if (!editMode) {
                        AddRatingActivity.this.submitReview();
                    } else {
                        submitEdit(existingRating);
                    }
                };
            } else if (loginError.containsKey("JSONException")) {
                error = getString(R.string.wilma_loginerror_exact, "edison-3", loginError.get("JSONException"));
                action = view -> {
                    if (!editMode) {
                        AddRatingActivity.this.submitReview();
                    } else {
                        submitEdit(existingRating);
                    }
                };
            } else if (loginError.containsKey("status")) {
                // The branch is chosen by the "status" key, but the text shown comes from the
                // "cause" value.
                error = getString(R.string.wilma_loginerror_exact, "w+-srv", loginError.get("cause"));
                action = view -> {
                    if (!editMode) {
                        AddRatingActivity.this.submitReview();
                    } else {
                        submitEdit(existingRating);
                    }
                };
            } else {
                Iterator<String> iterator = loginError.keySet().iterator();
                // With an empty map, a generic message is shown and the logs are the map text plus
                // the code, for example "{}, STATUSCODE: 500".
                if (!iterator.hasNext()) {
                    // If no keys detected
                    showErrorSnackbar(getString(R.string.wilma_something_went_wrong), loginError.toString() + ", STATUSCODE: " + statusCode, view -> retrySubmitFromError(view));
                    return;
                }
                // Takes the first key the HashMap iterator yields; with several keys, which value
                // is shown depends on hash order, not insertion order.
                error = getString(R.string.wilma_loginerror_exact, "edison-3", loginError.get(iterator.next()));
                logs = loginError.toString();
                action = view -> retrySubmit(view);
                showErrorSnackbar(error, logs, action);
                return;
            }


            // Reached by the error_json branches that do not reauthenticate and by the
            // IOException, JSONException and status branches.
            showRetrySnackbar(error, action);
            return;

        } catch (JSONException e) {
            e.printStackTrace();
            error = getString(R.string.wilma_unknown_error_exact, "JSONExcept", e.getMessage());
            // The exception's stack trace is serialised to JSON with Gson so it can travel in the
            // email body as text.
            logs = new Gson().toJson(e.getStackTrace());
            action = view -> {
                if (!editMode) {
                    AddRatingActivity.this.submitReview();
                } else {
                    submitEdit(existingRating);
                }
            };
        } catch (IllegalStateException e) {
            e.printStackTrace();
            error = getString(R.string.wilma_unknown_error_exact, "IllegStateExcept", e.getMessage());
            logs = new Gson().toJson(e.getStackTrace());
            action = view -> {
                if (!editMode) {
                    AddRatingActivity.this.submitReview();
                } else {
                    submitEdit(existingRating);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
            error = getString(R.string.wilma_unknown_error_exact, "Exception", e.getMessage());
            logs = new Gson().toJson(e.getStackTrace());
            action = view -> {
                if (!editMode) {
                    AddRatingActivity.this.submitReview();
                } else {
                    submitEdit(existingRating);
                }
            };
        }

        // Only the three catch blocks fall through to here; every branch inside the try returns
        // earlier.
        showErrorSnackbar(error, logs, action);
    }

    @Override
    public void onRatingDeleted(int what) {

    }

    /**
     * Asks for confirmation only when text has been typed; changing only the stars leaves without
     * a prompt. Both paths finish with the result still RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (!contentInput.getText().toString().isEmpty()) {
            SheetDialog.Builder builder = new SheetDialog.Builder(this);
            builder.setTitle(getString(R.string.discard_review));
            builder.setMessage(getString(R.string.discard_review_desc));
            builder.setDoneText(getString(R.string.yes));
            builder.setCloseText(getString(R.string.no));
            builder.setCloseListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog dialog, View view) {
                    dialog.getDialog().dismiss();
                }
            });
            builder.setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog dialog, View view) {
                    dialog.getDialog().dismiss();
                    finish();
                }
            });
            SheetDialog dialog = builder.build();
            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onSuccess(int position) {
    }

    /**
     * Returns the new rating with "edit" set to false and closes the screen.
     */
    @Override
    public void onRatingAdded(MealRating rating, int statusCode) {
        Intent data = new Intent();
        data.putExtra("rating", rating);
        data.putExtra("edit", false);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Inflates the layout before any findViewById and wires the views. It then validates the
     * intent: both the "meal" and "rating" extras are required, otherwise the screen closes at
     * once. A missing or empty cached menu sends the user to SetupActivity instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_add_rating);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        contentInput = (TextInputEditText) findViewById(R.id.content_et);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddRatingActivity.this.onBackPressed();
            }
        });

        Intent in = getIntent();
        ratingBar = findViewById(R.id.ratingBar4);

        // Set before any early finish, so closing without a successful rating callback reports a
        // cancel to the caller.
        setResult(RESULT_CANCELED);
        ratingController = WilmaClient2.getInstance(this);
        addButton = (FloatingActionButton) findViewById(R.id.add);
        // By default the button adds a new rating; edit mode replaces this listener below.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReview();
            }
        });
        progressBar = findViewById(R.id.addProgress);

        if (!in.hasExtra("meal") || !in.hasExtra("rating")) {
            finish();
        } else {
            // Gson returns null for a null JSON string, which the check below routes to setup.
            foodMenu = new Gson().fromJson(session.getCurrentUserValue(22), MenuResponse.class);
            if (foodMenu != null && foodMenu.getMenu() != null) {

                // The starting stars come from the "rating" float extra, defaulting to 0; edit
                // mode overwrites them with the existing rating's stars.
                ratingBar.setRating(in.getFloatExtra("rating", 0));
                meal = (MenuItem2) in.getSerializableExtra("meal");

                toolbar.setSubtitle(meal.getDisplayName());
                // Only the presence of "edit" matters; its value is never read.
                if (in.hasExtra("edit")) {
                    editMode = true;
                    setTitle(getString(R.string.edit_review_title));
                    existingRating = (MealRating) in.getSerializableExtra("ratingObject");
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            submitEdit(existingRating);
                        }
                    });
                    // Prefills the text and stars so an edit starts from the saved rating rather
                    // than from the intent's star value.
                    contentInput.setText(existingRating.getRatingDetails());
                    ratingBar.setRating(existingRating.getRatingStars());
                }
            } else {
                // Opens setup and closes this screen, because a new rating cannot be sent without
                // the menu list.
                startActivity(new Intent(this, SetupActivity.class));
                finish();
            }
        }
    }
}
