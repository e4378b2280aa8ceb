/*
 * Lets the user write a new star rating and text review for a day's meal, or edit an existing one,
 * and sends it through the shared client. onCreate reads the meal, the menu and the starting stars
 * from the launching intent, and switches to edit mode when an edit extra is present; the add
 * button then sends either a create or an update. Results come back to this activity's callback
 * methods. onRatingAdded and onRatingUpdated return the rating to the caller and close the screen.
 * onError either re-checks the session through attemptSignIn and sends again, or shows a snackbar
 * whose action sends again through retrySubmit. The form is locked while a request is in flight
 * and unlocked when an error is shown or sign-in starts.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities;

import account.AccountRepository;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import app.model.MenuItem2;
import app.model2.LoginResponse;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import account2.SchoolAccount;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import com.google.gson.Gson;

import food.model.MenuDay;
import food.model.MenuInfo;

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
 * The activity is its own client callback, so each request passes this activity and its outcome
 * arrives in the overridden methods below.
 */
public class AddRatingActivity extends SignInActivity2 implements  WilmaClient2.ApiCallback {
    /**
     * Assigned in onCreate. Each request takes the server URL, cookies and role from its merged
     * current profile, and sign-in uses its current account.
     */
    AccountRepository accountRepository;

    private TextInputEditText contentEditText;
    private FloatingActionButton addButton;
    private RatingBar ratingBar;
    private MenuDay meal;
    private WilmaClient2 wilmaClient;
    private MenuInfo menuInfo;
    private ProgressBar progressBar;
    /**
     * Set in onCreate when the intent carries an edit extra. It makes retrySubmit send an update
     * instead of a create, and it changes the check in onBackPressed.
     */
    private boolean editMode = false;
    /**
     * Set only in edit mode, from the ratingObject extra. Its text and stars are what
     * onBackPressed compares against.
     */
    private MealRating existingRating;

    /**
     * Locks the form and shows progress before sending a new rating. The stars are cast to int, so
     * 3.5 stars are sent as 3. The outcome arrives in onRatingAdded or onError.
     */
    private void submitRating() {
        contentEditText.setEnabled(false);
        ratingBar.setEnabled(false);
        addButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        wilmaClient.createRating(AddRatingActivity.this, accountRepository.getMergedCurrentProfile().getWilmaServerUrl(), accountRepository.getMergedCurrentProfile().getCookies(), accountRepository.getMergedCurrentProfile().toFormRole(), meal, menuInfo, (int) ratingBar.getRating(), Objects.requireNonNull(contentEditText.getText()).toString(), ProviderKeys.jamixProvider);
    }

    /**
     * Does the same locking and sending as submitRating but updates the given rating, so success
     * arrives in onRatingUpdated.
     */
    private void submitEditedRating(MealRating rating) {
        contentEditText.setEnabled(false);
        ratingBar.setEnabled(false);
        addButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        wilmaClient.updateRating(AddRatingActivity.this, accountRepository.getMergedCurrentProfile().getWilmaServerUrl(), accountRepository.getMergedCurrentProfile().getCookies(), accountRepository.getMergedCurrentProfile().toFormRole(), rating, (int) ratingBar.getRating(), Objects.requireNonNull(contentEditText.getText()).toString(), ProviderKeys.jamixProvider);
    }

    /**
     * Repeats whichever request the screen is for, chosen by editMode. The view argument is never
     * read, so callers pass null or the clicked view.
     */
    private void retrySubmit(View view) {
        if (!editMode) {
            submitRating();
        } else {
            submitEditedRating(existingRating);
        }
    }

    /**
     * Unlocks the form, shows a progress sheet and re-checks the current account's session. On
     * success it saves the returned form fields and the session cookie and then sends the request
     * again, so the user's submission is replayed without another tap.
     */
    final void attemptSignIn() {
        contentEditText.setEnabled(true);
        ratingBar.setEnabled(true);
        addButton.setEnabled(true);
        SchoolAccount account = accountRepository.getCurrentAccount();
        SheetDialog.Builder progressDialogBuilder = new SheetDialog.Builder(this);
        SheetDialog.Builder errorDialogBuilder = new SheetDialog.Builder(this).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog progressDialog = progressDialogBuilder.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        progressDialog.show();
        ((SheetDialog) progressDialog).getProgressBar().setIndeterminate(true);
        // Stops the user from closing the sheet while the check runs; each listener branch
        // dismisses it itself.
        progressDialog.setCancelable(false);
        accountRepository.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String sessionCookie, LoginResponse r, int providerKey) {
                progressDialog.getDialog().dismiss();
                // This happens before retrySubmit, which builds the replayed request from the
                // current profile's cookies and role.
                WilmaFormUtils.writeFormFields(r, accountRepository, new RoleStore(AddRatingActivity.this));
                // The new session cookie is stored for this account under the sixth entry of the
                // authenticator's key list.
                accountRepository.putUserData(AuthenticatorService.allKeys[5], sessionCookie, account);
                retrySubmit(null);
            }

            @Override
            public void onError(HashMap<String, String> errorMap, int providerKey) {
                // The error dialog is posted to the UI thread here, while the success branch
                // dismisses and resubmits directly.
                AddRatingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.getDialog().dismiss();
                        SessionDialogs.showRetryDialog(AddRatingActivity.this, errorMap, new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View view) {
                                // Tapping retry runs a full session check again from the start.
                                attemptSignIn();
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                // The entered password is saved to the current account before the
                                // next sign-in attempt, so that attempt uses it.
                                accountRepository.setPassword(password, accountRepository.getCurrentAccount());
                                attemptSignIn();
                            }

                            @Override
                            public void onRedirect() {
                                // Starts the base class's authorization flow using the account's
                                // settings.
                                AddRatingActivity.this.startAuthorization(accountRepository.getSettings(account));
                            }

                            @Override
                            public void onScheduleMissing() {
                                // Once the password dialog succeeds, the request is sent again
                                // directly, without another session check. Cancelling leaves the
                                // form as it is.
                                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                                    @Override
                                    public void onCancelled() {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        retrySubmit(null);
                                    }
                                }, account);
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
     * Action run by a snackbar's button, which receives the clicked view.
     */
    private interface RetryAction {
        void onRetry(View view);
    }

    /**
     * Does nothing if the activity has no window. Otherwise it unlocks the form and shows the
     * message with a try-again action for 3500 ms.
     */
    private void showRetrySnackbar(String message, RetryAction retry) {
        if (getWindow() == null) return;
        contentEditText.setEnabled(true);
        ratingBar.setEnabled(true);
        addButton.setEnabled(true);
        Snackbar.make(findViewById(android.R.id.content), message, 3500)
                        .setAction(R.string.try_again, retry::onRetry)
                                .show();
    }

    /**
     * Works like showRetrySnackbar, but its action composes an error-report email whose body holds
     * the message and errorCode. If no app can handle the mail intent, a notice is shown and the
     * retry runs instead.
     */
    private void showErrorLogSnackbar(String message, String errorCode, RetryAction retry) {
        if (getWindow() == null) return;
        contentEditText.setEnabled(true);
        ratingBar.setEnabled(true);
        addButton.setEnabled(true);
        Snackbar.make(findViewById(android.R.id.content), message, 3500)
                        .setAction(R.string.send_errorlogs, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                // The subject and body are URI-encoded so that spaces, newlines
                                // and ampersands in the message or the log don't break the mailto
                                // query.
                                intent.setData(Uri.parse("mailto:support@mail.example?subject="
                                        + Uri.encode(getString(R.string.app_name)) + " " + "463" + " error log" + "&body=" + Uri.encode(message + "\n logs: " + errorCode)));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_no_mail_app), 3500);
                                    retry.onRetry(view);
                                }
                            }
                        })
                                .show();
    }

    @Override
    public void onFoodTableLoaded(FoodTable table, int providerKey) {

    }

    @Override
    public void onRatingDeleted(int providerKey) {

    }

    /**
     * Asks before throwing away typed text. In edit mode, if both the text and the stars are
     * unchanged, the screen closes at once. Otherwise any non-empty text brings up a confirm
     * sheet, and empty text closes the screen. For example, editing the stars from 4 to 3 while
     * keeping the text shows the sheet, but a new rating with stars and no text just closes.
     */
    @Override
    public void onBackPressed() {
        if (editMode && (Objects.requireNonNull(contentEditText.getText()).toString().equals(existingRating.getRatingDetails())
                && (existingRating.getRatingStars() == ratingBar.getRating()))) {
            finish();
        } else if (!Objects.requireNonNull(contentEditText.getText()).toString().isEmpty()) {
            SheetDialog.Builder builder = new SheetDialog.Builder(AddRatingActivity.this);
            builder.setTitle(AddRatingActivity.this.getString(R.string.discard_review));
            builder.setMessage(AddRatingActivity.this.getString(R.string.discard_review_desc));
            builder.setDoneText(AddRatingActivity.this.getString(R.string.yes));
            builder.setCloseText(AddRatingActivity.this.getString(R.string.no));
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
                    AddRatingActivity.this.finish();
                }
            });
            builder.build().show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountRepository = AccountRepository.getInstance(this);

        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_add_rating);//Set contentview
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        contentEditText = findViewById(R.id.content_et);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toolbar's back arrow goes through the same discard check as the system back
                // button.
                onBackPressed();
            }
        });

        Intent intent = getIntent();

        ratingBar = findViewById(R.id.ratingBar4);

        // The result defaults to cancelled, so leaving by any path other than a successful add or
        // update gives the caller no rating.
        setResult(RESULT_CANCELED);

        wilmaClient = WilmaClient2.getInstance(this);

        addButton = findViewById(R.id.add);

        // The button starts in add mode; in edit mode this listener is replaced further down.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRating();
            }
        });
        progressBar = findViewById(R.id.addProgress);
        // All three extras are required; if any is missing the screen closes right away.
        if (intent.hasExtra("meal") && intent.hasExtra("rating") && intent.hasExtra("menu")) {
            // These are the caller's starting stars; in edit mode the existing rating's stars
            // overwrite them.
            ratingBar.setRating(intent.getFloatExtra("rating", 0.f));
            meal = (MenuDay) intent.getSerializableExtra("meal");
            menuInfo = (MenuInfo) intent.getSerializableExtra("menu");

            // Builds the toolbar subtitle with one line per menu item: the item's name, followed
            // by its diets in italics when it has any. For example, item A with no diets and item
            // B with diets L give "A", a newline, then "B L" with L in italics.
            SpannableStringBuilder tts = new SpannableStringBuilder();
            for (MenuItem2 yclass : meal.getMeals()) {
                Spanned result;
                if (yclass.getDiets() == null || yclass.getDiets().isEmpty()) {
                    result = androidx.core.text.HtmlCompat.fromHtml(yclass.getName(), 63);
                } else {
                    result = androidx.core.text.HtmlCompat.fromHtml(yclass.getName() + " <i>" + yclass.getDiets() + "</i>", 63);
                }
                tts.append(result);
                if (meal.getMeals().size() - 1 != meal.getMeals().indexOf(yclass)) {
                    tts.append("\n");
                }
            }
            toolbar.setSubtitle(tts);

            if (intent.hasExtra("edit")) {
                editMode = true;
                setTitle(getString(R.string.edit_review_title));

                // This is the rating being edited; its text and stars fill the form below.
                existingRating = (MealRating) intent.getSerializableExtra("ratingObject");

                // In edit mode the button sends an update of existingRating instead of creating a
                // new rating.
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitEditedRating(existingRating);
                    }
                });

                contentEditText.setText(existingRating.getRatingDetails());
                ratingBar.setRating(existingRating.getRatingStars());
            }

        } else {
            finish();
        }
    }

    @Override
    public void onSuccess(int providerKey) {

    }

    @Override
    public void onRatingAdded(MealRating rating, int providerKey) {
        // Returns the created rating with edit set to false, so the caller can tell an add from an
        // update, then closes the screen.
        Intent result = new Intent();
        result.putExtra("rating", rating);
        result.putExtra("edit", false);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onRatingUpdated(MealRating rating, int providerKey) {
        // Does the same as onRatingAdded but sets edit to true.
        Intent result = new Intent();
        result.putExtra("rating", rating);
        result.putExtra("edit", true);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Stores the new auth state on the current account before running the session check again.
     */
    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState auth) {
        accountRepository.setAuthState(accountRepository.getCurrentAccount(), auth);
        attemptSignIn();
    }

    /**
     * After the base class handles the error, shows the session retry dialog for the error map on
     * the UI thread through ErrorDialogRunnable.
     */
    @Override
    public void onAuthError(AuthorizationException ae, HashMap<String, String> errorMap) {
        super.onAuthError(ae, errorMap);
        runOnUiThread(new ErrorDialogRunnable(this, errorMap));
    }

    /**
     * Sorts a failed request by what the error map holds. If an error_json id contains common-20,
     * common-18, common-15 or common-34, the session is checked again and the request resent. An
     * id equal to common-16 shows the no-schedule message, and any other id shows the id and its
     * message. A map without error_json is checked for Exception, IOException, JSONException and
     * status keys, in that order. After that it falls back to the first key's value, and finally
     * to a generic message. Every snackbar's action sends the request again.
     */
    @Override
    public void onError(HashMap<String, String> errorMap, int providerKey) {
        // Only the progress bar is hidden here; the snackbar helpers or attemptSignIn unlock the
        // form.
        progressBar.setVisibility(View.INVISIBLE);
        try {
            if (errorMap.containsKey("error_json")) {
                JsonObjectWrapper error = new JsonObjectWrapper(errorMap.get("error_json"));
                // These four ids are matched with contains, while common-16 below must match
                // exactly.
                if (error.getString("id").contains("common-20") || error.getString("id").contains("common-18") || error.getString("id").contains("common-15") || error.getString("id").contains("common-34")) {
                    attemptSignIn();
                } else if (error.getString("id").equals("common-16")) {
                    showRetrySnackbar(getString(R.string.wilma_no_schedule), new RetryAction() {
                        @Override
                        public void onRetry(View view) {
                            retrySubmit(view);
                        }
                    });
                } else {
                    showRetrySnackbar(getString(R.string.wilma_loginerror_exact, error.getString("id"), error.getString("message")), new RetryAction() {
                        @Override
                        public void onRetry(View view) {
                            retrySubmit(view);
                        }
                    });
                }
            } else {
                if (errorMap.containsKey("Exception")) {
                    // The stacktrace entry goes into the mail body, not into the snackbar text.
                    String stackTrace = errorMap.get("stacktrace");
                    showErrorLogSnackbar(getString(R.string.wilma_loginerror_exact, "edison-2" + errorMap.get("Exception"), ""), stackTrace, new RetryAction() {
                        @Override
                        public void onRetry(View view) {
                            retrySubmit(view);
                        }
                    });
                } else if (errorMap.containsKey("IOException")) {
                    showRetrySnackbar(getString(R.string.wilma_loginerror_exact, "edison-1", errorMap.get("IOException")), new RetryAction() {
                        @Override
                        public void onRetry(View view) {
                            retrySubmit(view);
                        }
                    });
                } else if (errorMap.containsKey("JSONException")) {
                    showRetrySnackbar(getString(R.string.wilma_loginerror_exact, "edison-3", errorMap.get("JSONException")), new RetryAction() {
                        @Override
                        public void onRetry(View view) {
                            retrySubmit(view);
                        }
                    });
                } else if (errorMap.containsKey("status")) {
                    // This branch shows the text of the cause entry, not the status value.
                    showRetrySnackbar(getString(R.string.wilma_loginerror_exact, "w+-srv", errorMap.get("cause")), new RetryAction() {
                        @Override
                        public void onRetry(View view) {
                            retrySubmit(view);
                        }
                    });
                } else {
                    // HashMap iteration order is unspecified, so when the map has several entries
                    // it is not fixed which value is shown.
                    Iterator<String> iterator = errorMap.keySet().iterator();
                    if (iterator.hasNext()) {
                        showErrorLogSnackbar(getString(R.string.wilma_loginerror_exact, "edison-3", errorMap.get(iterator.next())), errorMap.toString(), new RetryAction() {
                            @Override
                            public void onRetry(View view) {
                                retrySubmit(view);
                            }
                        });
                    } else {
                        // When the map is empty, the log holds the empty map's text and the
                        // providerKey, labelled as a status code.
                        showErrorLogSnackbar(getString(R.string.wilma_something_went_wrong), errorMap.toString() + ", STATUSCODE: " + providerKey, new RetryAction() {
                            @Override
                            public void onRetry(View view) {
                                retrySubmit(view);
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            // Parsing error_json or reading its fields failed; the stack trace is serialized to
            // JSON and attached to the report.
            e.printStackTrace();
            showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "JSONExcept", e.getMessage()), new Gson().toJson(e.getStackTrace()), new RetryAction() {
                @Override
                public void onRetry(View view) {
                    retrySubmit(view);
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
            showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "IllegStateExcept", e.getMessage()), new Gson().toJson(e.getStackTrace()), new RetryAction() {
                @Override
                public void onRetry(View view) {
                    retrySubmit(view);
                }
            });
        } catch (Exception e) {
            // Any other exception ends up here with the same report-and-retry snackbar.
            e.printStackTrace();
            showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "Exception", e.getMessage()), new Gson().toJson(e.getStackTrace()), new RetryAction() {
                @Override
                public void onRetry(View view) {
                    retrySubmit(view);
                }
            });
        }
    }
}
