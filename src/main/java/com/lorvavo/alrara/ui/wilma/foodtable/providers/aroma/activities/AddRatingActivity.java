/*
 * Lets the user give a star rating and a written review for a meal passed in the launching intent,
 * either as a new rating or as an edit of an existing MealRating. Submitting disables the inputs,
 * shows the progress bar and sends the request through WilmaClient2 with the merged profile's
 * server URL, cookies and role. The client answers through the ApiCallback methods here: a success
 * returns RESULT_OK with the resulting MealRating, and onError either runs reauthenticate, which
 * checks the session and resubmits, or shows a snackbar whose action repeats the submit. In the
 * retry paths, editMode picks between submitRating and submitChanges.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities;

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
import app.chat.WilmaFormUtils;
import app.dialog.AppUtils;
import app.dialog.SheetDialog;
import app.menu3.Meal;
import app.menu3.Menu2;
import app.menu3.Restaurant;
import app.model2.LoginProvider;
import app.model2.LoginResponse;
import app.model2.MealRating;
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

import password.PasswordDialog;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

import roles.RoleStore;

import json.JsonObjectWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public class AddRatingActivity extends SignInActivity2 implements WilmaClient2.ApiCallback {
    /**
     * Package-visible so ErrorDialogCallback and ErrorDialogRunnable can reach the repository
     * through the activity they hold.
     */
    AccountRepository account;
    private WilmaClient2 mWilmaAPI;
    /**
     * Set only in edit mode, from the "ratingObject" extra; submitChanges and the edit-mode
     * retries pass it on unchanged.
     */
    private MealRating mealRating;
    private ProgressBar parBar;
    private FloatingActionButton button;
    private RatingBar ratingBar;
    private Menu2 menu;
    private TextInputEditText editText;
    private Meal meal;
    /**
     * True when the launching intent carries an "edit" extra.
     */
    private boolean editMode;

    /**
     * Disables every input before the request so it can't be sent twice while it is in flight; the
     * snackbar helpers and reauthenticate turn the inputs back on.
     */
    private void submitRating() {
        editText.setEnabled(false);
        ratingBar.setEnabled(false);
        button.setEnabled(false);
        parBar.setVisibility(View.VISIBLE);
        // Only accounts whose stored provider value parses to a general type post a rating; for
        // any other account the activity just closes.
        if (LoginProvider.isGeneralType(Integer.parseInt(account.getCurrentUserValue(21)))) {
            Restaurant restaurant = null;
            try {
                // The restaurant is read from JSON stored under the Aromi provider key, and any
                // parse exception is ignored.
                restaurant = new Gson().fromJson(account.getCurrentUserString(AuthenticatorService.foodAromiProviderKey), Restaurant.class);
            } catch (Exception e) {
            }
            // The rating bar's float is cast to int, so a 3.5-star rating is sent as 3; the review
            // text must be non-null.
            mWilmaAPI.postRating(this,
                    account.getMergedCurrentProfile().getWilmaServerUrl(),
                    account.getMergedCurrentProfile().getCookies(),
                    account.getMergedCurrentProfile().toFormRole(),
                    this.meal,
                    this.menu,
                    (int) ratingBar.getRating(),
                    Objects.requireNonNull(editText.getText()).toString(),
                    restaurant.getAromi().getAromiStore(),
                    ProviderKeys.aromaProvider
            );
        } else {
            // No result is set here, so the caller receives the RESULT_CANCELED set in onCreate.
            finish();
        }
    }

    /**
     * Action run when the user taps the button on a retry or error-log snackbar.
     */
    private interface RetryAction {
        void onRetry(View view);
    }

    /**
     * Works like submitRating but sends editRating for the existing rating, with no provider-type
     * check and no restaurant lookup.
     */
    private void submitChanges(MealRating mealRating) {
        editText.setEnabled(false);
        ratingBar.setEnabled(false);
        button.setEnabled(false);
        parBar.setVisibility(View.VISIBLE);
        mWilmaAPI.editRating(this,
                account.getMergedCurrentProfile().getWilmaServerUrl(),
                account.getMergedCurrentProfile().getCookies(),
                account.getMergedCurrentProfile().toFormRole(),
                mealRating,
                (int) ratingBar.getRating(),
                Objects.requireNonNull(editText.getText()).toString(),
                ProviderKeys.aromaProvider
        );
    }

    /**
     * Toolbar navigation goes through onBackPressed so the discard-review check still applies.
     */
    private void onNavigateUp(View v) {
        onBackPressed();
    }

    @Override
    public void onFoodTableLoaded(FoodTable foodTable, int i) {

    }

    /**
     * This and the following retryAfter methods all do the same thing: repeat the request that
     * failed, chosen by editMode. onError passes a different one for each kind of error.
     */
    private void retryAfterUnknownError(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    /**
     * Used by the last catch in onError, for exceptions not matched by the earlier catches.
     */
    private void retryAfterException(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    private void retryAfterServerException(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    private void retryAfterIoException(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    private void retryAfterJsonException(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    private void retryAfterStatusError(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    private void retryAfterMapError(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    private void retryAfterEmptyResponse(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    private void retryAfterJsonParseFailure(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    private void retryAfterIllegalState(View v) {
        if (!editMode) {
            submitRating();
        } else {
            submitChanges(mealRating);
        }
    }

    /**
     * Turns the inputs back on, shows a progress sheet that can't be cancelled, and checks the
     * current account's session. On login success it stores the new data and resubmits. On error
     * it shows the session retry dialog: retry or a new password runs this method again, a
     * redirect starts authorization (which ends in onAuthSuccess), and a missing schedule asks for
     * the password and then resubmits directly.
     */
    final void reauthenticate() {
        editText.setEnabled(true);
        ratingBar.setEnabled(true);
        button.setEnabled(true);
        SchoolAccount currentAccount = account.getCurrentAccount();
        SheetDialog.Builder builder = new SheetDialog.Builder(this);
        new SheetDialog.Builder(this).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog dapp = builder.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        dapp.show();
        dapp.getProgressBar().setIndeterminate(true);
        // The sheet stays until the session check answers; both the success and the error path
        // dismiss it.
        dapp.setCancelable(false);
        account.checkSession(currentAccount, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {

            }

            @Override
            public void onLoginSuccess(String cookies, LoginResponse serviceResponse, int i) {
                dapp.getDialog().dismiss();
                // Form fields and the ticket are stored before the request is resubmitted, so the
                // resubmitted request reads the refreshed account data.
                WilmaFormUtils.writeFormFields(serviceResponse, account, new RoleStore(AddRatingActivity.this));
                account.putUserData(AuthenticatorService.allKeys[5], cookies, currentAccount);
                if (!editMode) {
                    submitRating();
                } else {
                    submitChanges(mealRating);
                }
            }

            @Override
            public void onError(final HashMap<String, String> map, int i) {
                // Dismissing the sheet and showing the retry dialog are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dapp.getDialog().dismiss();
                        SessionDialogs.showRetryDialog(AddRatingActivity.this, map, new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View v) {
                                reauthenticate();
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                account.setPassword(password, account.getCurrentAccount());
                                reauthenticate();
                            }

                            @Override
                            public void onRedirect() {
                                startAuthorization(account.getSettings(currentAccount));
                            }

                            @Override
                            public void onScheduleMissing() {
                                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                                    @Override
                                    public void onCancelled() {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        if (!editMode) {
                                            submitRating();
                                        } else {
                                            submitChanges(mealRating);
                                        }
                                    }
                                }, currentAccount);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns without doing anything when the activity has no window. Otherwise it turns the
     * inputs back on so the user can change them before retrying, and shows a snackbar for 3500 ms
     * whose action calls the given retry action.
     */
    private void showRetrySnackbar(String message, RetryAction event) {
        if (getWindow() == null) {
            return;
        }
        editText.setEnabled(true);
        ratingBar.setEnabled(true);
        button.setEnabled(true);

        Snackbar.make(
                findViewById(android.R.id.content),
                message,
                3500
        ).setAction(R.string.try_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                event.onRetry(v);
            }
        }).show();
    }

    /**
     * Like showRetrySnackbar, except the action offers to email the error: it builds an
     * ACTION_SENDTO mailto intent whose subject is the app name plus fixed text and whose body is
     * the message followed by the logs. If no app can handle the intent, it shows a no-mail-app
     * snackbar and runs the retry action instead.
     */
    private void showErrorLogSnackbar(String message, String logs, RetryAction event) {
        if (getWindow() == null) {
            return;
        }
        editText.setEnabled(true);
        ratingBar.setEnabled(true);
        button.setEnabled(true);
        Snackbar.make(
                findViewById(android.R.id.content),
                message,
                3500
        ).setAction(R.string.send_errorlogs, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                // Subject and body are URI-encoded so that spaces, newlines or '&' in the message
                // or logs can't break the query string.
                sendIntent.setData(Uri.parse("mailto:support@mail.example?subject=" + Uri.encode(getString(R.string.app_name)) + " 463 error log&body=" + Uri.encode(message + "\n logs: " + logs)));
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException ex) {
                    AppUtils.showSnackbar(
                            findViewById(android.R.id.content),
                            getString(R.string.wilma_no_mail_app),
                            3500
                    );
                    event.onRetry(v);
                }
            }
        }).show();
    }

    @Override
    public void onSuccess(int i) {

    }

    /**
     * "edit" is true here and false in onRatingAdded, which lets the caller tell an updated rating
     * from a new one.
     */
    @Override
    public void onRatingUpdated(MealRating mealRating, int i) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("rating", mealRating);
        returnIntent.putExtra("edit", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Authorization started through startAuthorization finishes here; the new auth state is stored
     * before the session check runs again.
     */
    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState authState) {
        account.setAuthState(account.getCurrentAccount(), authState);
        reauthenticate();
    }

    /**
     * The superclass handles the error first; then the session retry dialog is posted to the UI
     * thread through ErrorDialogRunnable.
     */
    @Override
    public void onAuthError(AuthorizationException ex, HashMap<String, String> detailMap) {
        super.onAuthError(ex, detailMap);
        runOnUiThread(new ErrorDialogRunnable(this, detailMap));
    }

    /**
     * Chooses the response by the first key present, in this order: error_json, Exception,
     * IOException, JSONException, status, any other key, and finally an empty map. For example,
     * {"IOException": "timeout"} produces a message with "edison-1" and "timeout" plus a plain
     * retry snackbar. The progress bar is hidden first; the inputs come back on through the
     * snackbar helpers or reauthenticate.
     */
    @Override
    public void onError(HashMap<String, String> map, int i) {
        parBar.setVisibility(View.INVISIBLE);
        try {
            RetryAction action;
            String message;
            String logs = null;
            if (map.containsKey("error_json")) {
                JsonObjectWrapper jsonError = new JsonObjectWrapper(map.get("error_json"));
                // These error ids trigger a new sign-in
                if (jsonError.getString("id").contains("common-20") || jsonError.getString("id").contains("common-18") || jsonError.getString("id").contains("common-15") || jsonError.getString("id").contains("common-34")) {
                    reauthenticate();
                } else if (jsonError.getString("id").equals("common-16")) {
                    message = getString(R.string.wilma_no_schedule);
                    action = new RetryAction() {
                        @Override
                        public void onRetry(View view) {
                            if (!editMode) {
                                submitRating();
                            } else {
                                submitChanges(mealRating);
                            }
                        }
                    };
                    showRetrySnackbar(message, action);
                } else {
                    message = getString(R.string.wilma_loginerror_exact, jsonError.getString("id"), jsonError.getString("message"));
                    action = this::retryAfterUnknownError;
                    showRetrySnackbar(message, action);
                }
            } else if (map.containsKey("Exception")) {
                // For this branch only, the "stacktrace" entry becomes the logs offered by email.
                message = getString(R.string.wilma_loginerror_exact, "edison-2" + map.get("Exception"), "");
                logs = map.get("stacktrace");
                action = this::retryAfterServerException;
                showErrorLogSnackbar(message, logs, action);
            } else if (map.containsKey("IOException")) {
                message = getString(R.string.wilma_loginerror_exact, "edison-1", map.get("IOException"));
                action = this::retryAfterIoException;
                showRetrySnackbar(message, action);
            } else if (map.containsKey("JSONException")) {
                message = getString(R.string.wilma_loginerror_exact, "edison-3", map.get("JSONException"));
                action = this::retryAfterJsonException;
                showRetrySnackbar(message, action);
            } else if (map.containsKey("status")) {
                // When a status key is present, the detail shown comes from the "cause" entry, not
                // from the status itself.
                message = getString(R.string.wilma_loginerror_exact, "w+-srv", map.get("cause"));
                action = this::retryAfterStatusError;
                showRetrySnackbar(message, action);
            } else {
                // HashMap iteration order is unspecified, so with several keys the value shown may
                // come from any of them; the whole map goes into the logs.
                Iterator<String> iterator = map.keySet().iterator();
                if (iterator.hasNext()) {
                    message = getString(R.string.wilma_loginerror_exact, "edison-3", map.get(iterator.next()));
                    logs = map.toString();
                    action = this::retryAfterMapError;
                    showErrorLogSnackbar(message, logs, action);
                } else {
                    // With an empty map there is nothing to show, so a generic message is used and
                    // the logs carry the status code i.
                    message = getString(R.string.wilma_something_went_wrong);
                    logs = map.toString() + ", STATUSCODE: " + i;
                    action = this::retryAfterEmptyResponse;
                    showErrorLogSnackbar(message, logs, action);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String message = getString(R.string.wilma_unknown_error_exact, "JSONExcept", e.getMessage());
            String logs = new Gson().toJson(e.getStackTrace());
            showErrorLogSnackbar(message, logs, this::retryAfterJsonParseFailure);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            String message = getString(R.string.wilma_unknown_error_exact, "IllegStateExcept", e.getMessage());
            String logs = new Gson().toJson(e.getStackTrace());
            showErrorLogSnackbar(message, logs, this::retryAfterIllegalState);
        } catch (Exception e) {
            e.printStackTrace();
            String message = getString(R.string.wilma_unknown_error_exact, "Exception", e.getMessage());
            String logs = new Gson().toJson(e.getStackTrace());
            showErrorLogSnackbar(message, logs, this::retryAfterException);
        }
    }

    /**
     * Only non-empty review text asks for confirmation; a changed star rating with empty text
     * closes at once. Answering yes dismisses the sheet and finishes, answering no only dismisses
     * it.
     */
    @Override
    public void onBackPressed() {
        if (!editText.getText().toString().isEmpty()) {
            SheetDialog.Builder builder = new SheetDialog.Builder(AddRatingActivity.this);
            builder.setTitle(getString(R.string.discard_review));
            builder.setMessage(getString(R.string.discard_review_desc));
            builder.setDoneText(getString(R.string.yes));
            builder.setCloseText(getString(R.string.no));

            builder.setCloseListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog sheetDialog, View v) {
                    sheetDialog.getDialog().dismiss();
                }
            });
            builder.setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog sheetDialog, View v) {
                    sheetDialog.getDialog().dismiss();
                    finish();
                }
            });
            builder.build().show();
        } else {
            finish();
        }
    }

    /**
     * Wires the views and reads the meal, the starting stars and the menu from the intent. An
     * "edit" extra switches the activity into edit mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = AccountRepository.getInstance(this);
        app.chat.ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_add_rating);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        editText = findViewById(R.id.content_et);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
        Intent intent = getIntent();
        ratingBar = findViewById(R.id.ratingBar4);
        // The result defaults to cancelled, so any exit other than onRatingAdded or
        // onRatingUpdated reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        mWilmaAPI = WilmaClient2.getInstance(this);
        button = findViewById(R.id.add);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRating();
            }
        });
        parBar = findViewById(R.id.addProgress);
        // All three extras, meal, rating and menu, are required even in edit mode; if any is
        // missing the activity finishes at once.
        if (!intent.hasExtra("meal") || !intent.hasExtra("rating") || !intent.hasExtra("menu")) {
            finish();
        } else {
            ratingBar.setRating(intent.getFloatExtra("rating", 0.0f));
            meal = (Meal) intent.getSerializableExtra("meal");
            menu = (Menu2) intent.getSerializableExtra("menu");
            toolbar.setSubtitle(meal.getName());
            if (intent.hasExtra("edit")) {
                editMode = true;
                setTitle(getString(R.string.edit_review_title));
                mealRating = (MealRating) intent.getSerializableExtra("ratingObject");
                // Replaces the submitRating listener set above, so in edit mode the button only
                // sends changes.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitChanges(mealRating);
                    }
                });
                editText.setText(mealRating.getRatingDetails());
                // Overrides the star value taken from the "rating" extra with the stored rating's
                // own stars.
                ratingBar.setRating(mealRating.getRatingStars());
            }
        }
    }

    @Override
    public void onRatingDeleted(int i) {

    }

    /**
     * Returns the newly created rating with "edit" set to false.
     */
    @Override
    public void onRatingAdded(MealRating mealRating, int i) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("rating", mealRating);
        returnIntent.putExtra("edit", false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
