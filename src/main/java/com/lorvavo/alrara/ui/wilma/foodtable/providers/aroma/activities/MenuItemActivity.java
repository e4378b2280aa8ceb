/*
 * Shows one meal from a food menu with its nutrition rows, markings and user reviews, and lets the
 * signed-in user add, edit or delete their own review. onCreate reads the meal, menu, markings and
 * a rating table from the intent. refreshReviews splits the ratings stored under the meal's
 * salted-hash id into the user's own review and everyone else's, and computes the average. Add and
 * edit go through AddRatingActivity and reviewLauncher, delete goes through WilmaClient2, and both
 * merge the change into the shared table, refresh, and call setResult(1). Session and
 * authorization failures loop through startLogin and startAuthorization.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SignInActivity2;
import app.chat.ProviderKeys;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.AppUtils;
import app.dialog.SheetDialog;
import app.hash.HashUtils;
import app.menu3.Marking;
import app.menu3.Meal;
import app.menu3.MealGroup;
import app.menu3.MealItem;
import app.menu3.Menu2;
import app.menu3.Restaurant;
import app.model2.ChildProfile;
import app.model2.LoginProvider;
import app.model2.LoginResponse;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import app.session.SessionDialogs;
import app.ui.selection.MarkingAdapter;
import app.wellbeing.WellbeingAdapter;
import app.wilma.WilmaClient2;
import app.wilma.adapters.FoodReviewAdapter;
import account.AccountRepository;
import account2.SchoolAccount;
import mfa.MfaDialog;
import password.PasswordDialog;
import roles.RoleStore;
import avatar.AvatarRepository;
import com.google.gson.Gson;
import json.JsonObjectWrapper;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

/**
 * Extends SignInActivity2, which supplies startAuthorization and the onAuthSuccess and onAuthError
 * hooks used when the session check asks for re-authorization.
 */
public class MenuItemActivity extends SignInActivity2 {
    private Meal meal;
    private Menu2 menu;
    private TextView mealText;
    private RecyclerView detailsList;
    private RecyclerView reviewsList;
    private RecyclerView markingsList;
    private List<Marking> markings;
    private View extraInfoView;
    /**
     * Maps a meal id, the salted hash of menuId and the meal name, to all ratings for that meal.
     * It arrives in the intent and is mutated in place by add, edit and delete, so later refreshes
     * see each change.
     */
    private FoodTable ratingsByMeal;
    private RatingBar averageRatingBar;
    private FoodReviewAdapter reviewAdapter;
    /**
     * Store identifier of the current restaurant; it salts the meal id hash, so the same meal name
     * under another store yields a different key.
     */
    private String menuId;
    private TextView averageRatingText;
    private final String className = getClass().getSimpleName();
    /**
     * The same list instance the review adapter was built with; refreshReviews clears and refills
     * it and then calls refresh, so the field is final and must never be reassigned.
     */
    private final List<MealRating> otherReviews = new ArrayList<>();
    AccountRepository apiClient;
    private WilmaClient2 reviewRepository;

    /**
     * Callback for snackbar action buttons; every caller in this class passes an empty lambda, so
     * pressing the action only dismisses the snackbar.
     */
    private interface ClickAction {
        void onClick(View v);
    }
    /**
     * Receives AddRatingActivity's result for both new and edited reviews. Only RESULT_OK with
     * data counts; any other outcome just resets the star bar so the user can start again.
     */
    private final ActivityResultLauncher<Intent> reviewLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult o) {
                    if (o.getResultCode() == Activity.RESULT_OK &&
                            o.getData() != null) {
                        View myReviewView = findViewById(R.id.myReview_layout);
                        findViewById(R.id.addReview_layout).setVisibility(View.GONE);
                        myReviewView.setVisibility(View.VISIBLE);
                        MealRating mealRating = (MealRating) o.getData().getSerializableExtra("rating");
                        RatingBar reviewBar = findViewById(R.id.ratingBar4);
                        // Resetting to 0 before re-enabling matters: the write bar's listener
                        // returns early while the bar is disabled, so this programmatic change
                        // does not launch another AddRatingActivity.
                        reviewBar.setRating(0);
                        reviewBar.setEnabled(true);
                        bindMyReview(mealRating);
                        // A new review is appended under the meal's hash, and a list is created if
                        // the meal had no ratings yet; an edited one replaces the entry with the
                        // same ratingId.
                        boolean isEdit= o.getData().getBooleanExtra("edit", false);
                        try {
                            if (!isEdit) {
                                if (ratingsByMeal.getRatings().containsKey(HashUtils.saltedHash(menuId, meal.getName()))) {
                                    ratingsByMeal.getRatings().get(HashUtils.saltedHash(menuId, meal.getName())).add(mealRating);
                                } else {
                                    List<MealRating> ratingList = new ArrayList<>();
                                    ratingList.add(mealRating);
                                    ratingsByMeal.getRatings().put(HashUtils.saltedHash(menuId, meal.getName()), ratingList);
                                }
                            } else {
                                if (ratingsByMeal.getRatings().containsKey(HashUtils.saltedHash(menuId, meal.getName()))) {
                                    // Stays -1 when no stored rating has the same ratingId, which
                                    // skips the replacement below and leaves the table unchanged.
                                    int index = -1;
                                    for (MealRating mealRating1 : ratingsByMeal.getRatings().get(mealRating.getMealId())) {
                                        if (mealRating1.getRatingId().equals(mealRating.getRatingId())) {
                                            index = ratingsByMeal.getRatings().get(mealRating.getMealId()).indexOf(mealRating1);
                                            break;
                                        }
                                    }

                                    if (index != -1) {
                                        ratingsByMeal.getRatings().get(HashUtils.saltedHash(menuId, meal.getName()))
                                                .set(index, mealRating);
                                    }

                                }
                            }
                            // Rebuilds the average, the own-review card and the others' list from
                            // the updated table.
                            refreshReviews();

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        // Result code 1 is also set after a successful delete, so the launching
                        // screen receives it whenever ratings changed here.
                        setResult(1);
                    } else {
                        RatingBar reviewBar = findViewById(R.id.ratingBar4);
                        reviewBar.setRating(0);
                        reviewBar.setEnabled(true);
                    }
                }
            }
    );

    /**
     * Mutating first gives this view its own drawable state, so the colour filter does not spread
     * to other users of the same drawable; SRC_ATOP keeps the shape and replaces its colour.
     */
    private void tintView(ImageView imageView, int color) {
        Drawable drawable = imageView.getDrawable();
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Shows a 3500 ms snackbar with a try-again action. It returns early when getWindow is null,
     * since the snackbar is anchored to the content view.
     */
    private void showSnackbar(String text, ClickAction action) {
        if (getWindow() == null) return;
        Snackbar snackbar = Snackbar.make(this.findViewById(android.R.id.content), text, 3500)
                .setAction(R.string.try_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.onClick(v);
                    }
                });
        snackbar.show();
    }

    /**
     * Like showSnackbar, but the action opens a mail composer prefilled with the message and stack
     * trace, both URI-encoded so line breaks and symbols survive inside the mailto link. If no app
     * handles ACTION_SENDTO, a short notice is shown and the supplied action runs instead.
     */
    private void showErrorSnackbar(String text, String stacktrace, ClickAction action) {
        if (getWindow() == null) return;
        Snackbar snackbar = Snackbar.make(this.findViewById(android.R.id.content), text, 3500)
                .setAction(R.string.send_errorlogs, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:support@mail.example?subject=" +
                                Uri.encode(getString(R.string.app_name)) +
                                " 463 error log&body=" +
                                Uri.encode(text + "\n logs: " + stacktrace)));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No support mail app in mobile
                            AppUtils.showSnackbar(findViewById(android.R.id.content),
                                    getString(R.string.wilma_no_mail_app), 3500);
                            action.onClick(v);
                        }
                    }
                });
        snackbar.show();
    }

    /**
     * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex characters,
     * or null if hashing throws. BigInteger drops leading zero nibbles, so the loop pads: a digest
     * whose first byte is 0x0a prints as 31 characters and gains one leading 0.
     */
    private String md5Hex(final String s) {
        final MessageDigest digest;
        String hash = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            final byte[] a = digest.digest();
            hash = new BigInteger(1, a).toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Sends the delete request for the user's own rating and updates the local table once it
     * succeeds. serviceType stays empty unless the rating's service type is the aroma type, in
     * which case the aroma provider key is sent.
     */
    private void deleteReview(Context context, MealRating mealRating) {
        String serviceType = "";
        if (mealRating.getServiceType().equals(ProviderKeys.aromaRwType)) {
            serviceType = ProviderKeys.aromaProvider;
        }
        reviewRepository.deleteRating(new WilmaClient2.ApiCallback() {
            @Override
            public void onSuccess(int statusCode) {
                // Re-enables both buttons and restores the delete label that bindMyReview switched
                // to the deleting text.
                setResult(1);
                Button delete = findViewById(R.id.delete_review);
                Button edit = findViewById(R.id.edit_review);

                delete.setText(getString(R.string.delete_review));
                delete.setEnabled(true);
                edit.setEnabled(true);

                // Looks the list up by the rating's own meal id. When it held more than one entry
                // the rating is removed from it with List.remove, which relies on MealRating's
                // equals; otherwise the whole key is dropped, so refreshReviews then finds no
                // ratings for the meal.
                if (ratingsByMeal.getRatings().containsKey(mealRating.getMealId())) {
                    if (Objects.requireNonNull(ratingsByMeal.getRatings().get(mealRating.getMealId())).size() > 1) {
                        List<MealRating> ratings = ratingsByMeal.getRatings().get(mealRating.getMealId());
                        ratings.remove(mealRating);
                        ratingsByMeal.getRatings().remove(mealRating.getMealId());
                        ratingsByMeal.getRatings().put(mealRating.getMealId(), ratings);
                    } else {
                        ratingsByMeal.getRatings().remove(mealRating.getMealId());
                    }
                }

                try {
                    refreshReviews();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRatingUpdated(MealRating mealRating, int statusCode) {

            }

            @Override
            public void onRatingAdded(MealRating mealRating, int statusCode) {

            }

            @Override
            public void onFoodTableLoaded(FoodTable ratings, int statusCode) {

            }

            @Override
            public void onError(HashMap<String, String> errors, int statusCode) {
                // The buttons are restored before anything else, so the user can act again even if
                // building the error message throws.
                Button delete = findViewById(R.id.delete_review);
                Button edit = findViewById(R.id.edit_review);

                delete.setText(getString(R.string.delete_review));
                delete.setEnabled(true);
                edit.setEnabled(true);
                try {

                    // A server error JSON whose id contains one of the listed session codes
                    // re-runs the session check through startLogin; other keys map to snackbars
                    // carrying a short code and the message, and unexpected exceptions also carry
                    // the stack trace for the error-log mail.
                    if (errors.containsKey("error_json")) {
                        JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(errors.get("error_json"));

                        // Uses contains rather than equals, so any id that includes one of these
                        // codes counts.
                        if (jsonObjectWrapper.getString("id").contains("common-20") ||
                                jsonObjectWrapper.getString("id").contains("common-18") ||
                                jsonObjectWrapper.getString("id").contains("common-15") ||
                                jsonObjectWrapper.getString("id").contains("common-34")) {
                            startLogin();
                        } else if (jsonObjectWrapper.get("id").equals("common-16")) {
                            showSnackbar(getString(R.string.wilma_no_schedule), v -> {
                            });
                        } else {
                            showSnackbar(getString(R.string.wilma_loginerror_exact, jsonObjectWrapper.get("id"),
                                    jsonObjectWrapper.get("message")), v -> {
                            });
                        }
                    } else if (errors.containsKey("Exception")) {
                        showErrorSnackbar(getString(R.string.wilma_loginerror_exact,
                                "edison-2" + errors.get("Exception"), ""),
                                errors.get("stacktrace"), v -> {
                        });
                    } else if (errors.containsKey("IOException")) {
                        showSnackbar(getString(R.string.wilma_loginerror_exact,
                                "edison-1",
                                errors.get("IOException")), v -> {
                        });
                    } else if (errors.containsKey("JSONException")) {
                        showSnackbar(getString(R.string.wilma_loginerror_exact,
                                "edison-3",
                                errors.get("JSONException")), v -> {
                        });
                    } else if (errors.containsKey("status")) {
                        showSnackbar(getString(R.string.wilma_loginerror_exact,
                                "w+-srv",
                                errors.get("cause")), v -> {
                        });
                    } else {
                        // Only the first error is shown; the generic message is for an empty error map
                        for (String key : errors.keySet()) {
                            showErrorSnackbar(getString(R.string.wilma_loginerror_exact,
                                    "edison-3",
                                    errors.get(key)), errors.toString(), v -> {
                            });
                            return;
                        }
                        showErrorSnackbar(getString(R.string.wilma_something_went_wrong),
                                errors.toString() + ", STATUSCODE: " + statusCode, v -> {
                                });
                    }
                    // Ask user to retry logging in if session has been expired or some common exception
                } catch (JSONException e) {
                    // Reading the error JSON can itself fail; each such failure is shown with its
                    // stack trace serialised by Gson.
                    e.printStackTrace();
                    showErrorSnackbar(getString(R.string.wilma_unknown_error_exact, "JSONExcept",
                                    e.getMessage()),
                            new Gson().toJson(e.getStackTrace()), v -> {
                            });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    showErrorSnackbar(getString(R.string.wilma_unknown_error_exact,
                                    "IllegStateExcept",
                                    e.getMessage()),
                            new Gson().toJson(e.getStackTrace()), v -> {
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorSnackbar(getString(R.string.wilma_unknown_error_exact, "Exception",
                                    e.getMessage()),
                            new Gson().toJson(e.getStackTrace()), v -> {
                            });
                }
            }

            @Override
            public void onRatingDeleted(int statusCode) {
                // A delete reported through this callback is handled exactly like onSuccess.
                onSuccess(statusCode);
            }
        }, apiClient.getMergedCurrentProfile().getWilmaServerUrl(), apiClient.getMergedCurrentProfile().getCookies(),
                apiClient.getMergedCurrentProfile().toFormRole(), mealRating, serviceType);
    }

    // Black text on light colours, white text on dark ones
    private int contrastColor(int color) {
        // Weighted brightness in integer arithmetic, ignoring alpha. White (255,255,255) gives
        // 255000/1000 = 255, so black text; pure blue (0,0,255) gives 29070/1000 = 29, below 120,
        // so white text.
        double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return y >= 120 ? Color.BLACK : Color.WHITE;
    }

    /**
     * String hash of the form hash*31 + char, since (hash<<5) - hash equals hash*31, and overflow
     * wraps silently. For "ab" it gives 97, then 97*31 + 98 = 3105. Here the input is a
     * 32-character hex digest, so the result spans the whole int range and is used directly as an
     * ARGB colour, with its top byte as alpha.
     */
    private int stringHash(String value) {
        int hash, i;
        int len = value.length();
        for (hash = i = 0; i < len; i++) {
            hash = value.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * Fills the own-review card and wires its buttons. The avatar colour comes from hashing the
     * user id, so a given user keeps the same colour, and the initial uses the contrasting text
     * colour. Each call installs fresh listeners.
     */
    private void bindMyReview(MealRating mealRating) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault());
        ImageView writerColor = findViewById(R.id.writerColor);
        TextView writerName = findViewById(R.id.writerName);
        TextView personFirstLetter = findViewById(R.id.personFirstLetter);
        TextView review = findViewById(R.id.review);
        RatingBar reviewBar = findViewById(R.id.ratingBar3);
        TextView reviewDate = findViewById(R.id.reviewDate);
        Button editReview = findViewById(R.id.edit_review);
        Button deleteReview = findViewById(R.id.delete_review);

        personFirstLetter.setText(mealRating.getRater().substring(0, 1));
        int hashCode = stringHash(md5Hex(mealRating.getUser()));
        personFirstLetter.setTextColor(contrastColor(hashCode));
        tintView(writerColor, hashCode);
        writerName.setText(mealRating.getRater());
        // The text view is hidden for star-only reviews, so no empty gap remains under the stars.
        if (mealRating.getRatingDetails().isEmpty()) {
            review.setVisibility(View.GONE);
        } else {
            review.setVisibility(View.VISIBLE);
        }
        review.setText(mealRating.getRatingDetails());
        reviewBar.setRating(mealRating.getRatingStars());
        reviewDate.setText(dateFormat.format(mealRating.getDate()));
        // Deleting needs a second click to confirm
        final boolean[] deleteConfirmed = {false};
        deleteReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the second click both buttons stay disabled until a delete callback
                // re-enables them, which prevents duplicate delete requests.
                if (deleteConfirmed[0]) {
                    deleteReview.setText(getString(R.string.deleting));
                    deleteReview.setEnabled(false);
                    editReview.setEnabled(false);
                    deleteReview(MenuItemActivity.this, mealRating);
                } else {
                    deleteConfirmed[0] = true;
                    deleteReview.setText(getString(R.string.click_again_to_delete));
                }
            }
        });
        editReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AddRatingActivity in edit mode with the current stars and the rating
                // object; the result returns through reviewLauncher, which replaces the entry by
                // ratingId.
                Intent intent = new Intent(MenuItemActivity.this, AddRatingActivity.class);
                intent.putExtra("edit", true);
                intent.putExtra("meal", meal);
                intent.putExtra("menu", menu);
                intent.putExtra("rating", (float) mealRating.getRatingStars());
                intent.putExtra("ratingObject", mealRating);
                reviewLauncher.launch(intent);
            }
        });
    }

    /**
     * Re-checks the current account's session behind a progress dialog. On success the login
     * response is written to form fields and role storage, and the returned cookies are saved for
     * the account. On failure the retry dialog decides the next step: dismiss closes the screen,
     * retry or a new password runs startLogin again, and a redirect starts authorization.
     */
    final void startLogin() {
        SchoolAccount account = apiClient.getCurrentAccount();
        SheetDialog.Builder builder = new SheetDialog.Builder(MenuItemActivity.this);
        new SheetDialog.Builder(MenuItemActivity.this).setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog statusDialog = builder.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        statusDialog.show();
        statusDialog.getProgressBar().setIndeterminate(true);


        // Made non-cancelable so the user cannot leave it while the check runs; both the success
        // and error callbacks dismiss it.
        statusDialog.setCancelable(false);

        apiClient.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int statusCode) {
                WilmaFormUtils.writeFormFields(loginResponse, apiClient, new RoleStore(MenuItemActivity.this));
                statusDialog.getDialog().dismiss();
                // Saves the returned cookies on the account under one of AuthenticatorService's
                // key names.
                apiClient.putUserData(AuthenticatorService.allKeys[5], cookies, account);
            }

            @Override
            public void onError(HashMap<String, String> errors, int statusCode) {
                statusDialog.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(MenuItemActivity.this, errors, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onDismiss() {
                        finish();
                    }

                    @Override
                    public void onRetry(View view) {
                        startLogin();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // The password is stored on the account before the retry so that the next
                        // session check runs after it is set.
                        apiClient.setPassword(password, apiClient.getCurrentAccount());
                        startLogin();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(apiClient.getSettings(apiClient.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // Asks for the password through PasswordDialog; cancelling behaves like
                        // dismissing the retry dialog and closes the screen.
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                onDismiss();
                            }

                            @Override
                            public void onSuccess() {
                            }
                        }, account);
                    }
                });
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int statusCode) {

            }
        });
    }

    /**
     * Slides the window in and out from the right edge over 400 ms with an ease-in-out curve;
     * onCreate calls it before setting the content view.
     */
    public void setupTransitions() {
        final Slide slideTransition = new Slide();
        slideTransition.setSlideEdge(Gravity.RIGHT);
        slideTransition.setDuration(400);
        slideTransition.setInterpolator(new AccelerateDecelerateInterpolator());

        getWindow().setExitTransition(slideTransition);
        getWindow().setEnterTransition(slideTransition);
    }

    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState authState) {
        // Stores the new authorization state on the current account, then re-runs the session
        // check.
        apiClient.setAuthState(apiClient.getCurrentAccount(), authState);
        startLogin();
    }

    @Override
    public void onAuthError(AuthorizationException ex, HashMap<String, String> inputBundle) {
        // The parent handles the error first; runOnUiThread lets the dialog be shown whichever
        // thread delivers this callback.
        super.onAuthError(ex, inputBundle);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The account is read once, so every callback below acts on the same account.
                SchoolAccount account = apiClient.getCurrentAccount();
                // Here retry and redirect restart authorization, while success or an entered
                // password run startLogin; the password dialog's success also restarts
                // authorization and its cancel does nothing.
                SessionDialogs.showRetryDialog(MenuItemActivity.this, inputBundle,
                        new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View view) {
                                startAuthorization(apiClient.getSettings(account));
                            }

                            @Override
                            public void onSuccess() {
                                startLogin();
                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                apiClient.setPassword(password, account);
                                startLogin();
                            }

                            @Override
                            public void onRedirect() {
                                startAuthorization(apiClient.getSettings(account));
                            }

                            @Override
                            public void onScheduleMissing() {
                                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                                    @Override
                                    public void onCancelled() {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        startAuthorization(apiClient.getSettings(account));
                                    }
                                }, account);
                            }
                        });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen needs the 'menuitem' and 'menu' extras, plus optional 'ratings' for reviews
        // and 'markings' for the marking row. It closes when there are no extras, when the current
        // user's provider value is not a general type, or when no restaurant can be parsed from
        // the stored aroma provider JSON.
        super.onCreate(savedInstanceState);
        setupTransitions();
        // Both clients are created before any callback, adapter or refreshReviews call below needs
        // them.
        apiClient = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        reviewRepository = WilmaClient2.getInstance(this);
        setContentView(R.layout.activity_menu_item_hyv);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();

        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mealText = findViewById(R.id.mealtext);

        detailsList = findViewById(R.id.details);
        markingsList = findViewById(R.id.markings);

        extraInfoView = findViewById(R.id.extrainfo);
        averageRatingBar = findViewById(R.id.ratingBar2);


        reviewsList = findViewById(R.id.reviews);
        averageRatingText = findViewById(R.id.rating);

        // The adapter is bound to otherReviews now, and refreshReviews later fills that same list.
        reviewAdapter = new FoodReviewAdapter(otherReviews, new AvatarRepository(this), apiClient);
        reviewsList.setAdapter(reviewAdapter);
        if (intent.getExtras() != null) {
            this.meal = (Meal) intent.getSerializableExtra("menuitem");
            this.menu = (Menu2) intent.getSerializableExtra("menu");

            if (!LoginProvider.isGeneralType(Integer.parseInt(apiClient.getCurrentUserValue(21)))) {
                finish();
                return;
            }

            Restaurant currentRestaurant = null;
            try {
                // A parse error leaves the restaurant null, as does a missing stored string, since
                // Gson returns null for null input; either case closes the screen.
                currentRestaurant =
                        new Gson().fromJson(apiClient.getCurrentUserString(com.lorvavo.alrara.api.auth.AuthenticatorService.foodAromiProviderKey),
                                Restaurant.class);
            } catch (Exception ignored) {
            }
            if (currentRestaurant == null) {
                finish();
                return;
            }
            // Must be set before refreshReviews, because every meal hash is salted with it.
            menuId = currentRestaurant.getAromi().getAromiStore();

            // Without a 'ratings' extra, ratingsByMeal stays null and refreshReviews is not run
            // here.
            if (intent.hasExtra("ratings")) {
                this.ratingsByMeal = (FoodTable) intent.getSerializableExtra("ratings");
                try {
                    refreshReviews();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            reviewsList.setLayoutManager(new LinearLayoutManager(this));
            // Removes nutrition rows with empty text through the iterator, which avoids a
            // ConcurrentModificationException. This edits the meal object that is later put into
            // AddRatingActivity intents.
            for (MealGroup group : this.meal.getNutritions()) {
                Iterator<MealItem> items = group.getItemList().iterator();
                while (items.hasNext()) {
                    MealItem item = items.next();
                    if (item.getText().isEmpty()) items.remove();
                }
            }

            // getSerializableExtra returns null when the extra is absent, and the cast passes null
            // through.
            markings = (ArrayList<Marking>) intent.getSerializableExtra("markings");

            RecyclerView.Adapter dAdapter;
            new Gson().toJson(meal.getNutritions());
            dAdapter = new WellbeingAdapter(this.meal.getNutritions());
            detailsList.setAdapter(dAdapter);
            detailsList.setLayoutManager(new LinearLayoutManager(this));
            mealText.setText(meal.getName());

            // Markings are laid out as a single horizontal row.
            markingsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            markingsList.setAdapter(new MarkingAdapter(markings));
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu whose item toggles the extra-info panel.
        getMenuInflater().inflate(R.menu.hyv_menuitem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.extrainfo) {
            // Toggles the extra-info panel and still passes the item on to the superclass.
            extraInfoView.setVisibility(extraInfoView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes everything shown about reviews from ratingsByMeal, which must be non-null. Each
     * rating counts toward the average. The first one whose user equals the profile's primus id, a
     * colon and the encoded original server URL becomes the own review; later ones from that user
     * appear in neither card, and all others go to the adapter list.
     */
    public void refreshReviews() throws UnsupportedEncodingException, URISyntaxException, NoSuchAlgorithmException {
        String mealId = HashUtils.saltedHash(menuId, meal.getName());
        ChildProfile mergedCurrentProfile = apiClient.getMergedCurrentProfile();
        otherReviews.clear();
        MealRating myReview = null;
        double rating = 0;
        int ratingCount = 0;
        if (ratingsByMeal.getRatings().containsKey(mealId)) {
            List<MealRating> ratings = ratingsByMeal.getRatings().get(mealId);
            if (ratings != null) {
                for (MealRating mealRating : ratings) {
                    ratingCount++;
                    rating += mealRating.getRatingStars();
                    if (!mealRating.getUser().equals(mergedCurrentProfile.getPrimusId() + ":" + WilmaClient2.encodeServerUrl(mergedCurrentProfile.getOrigServerUrl()))) {
                        otherReviews.add(mealRating);
                    } else {
                        if (myReview == null) myReview = mealRating;
                    }
                }
            }
        }
        // Average rounded half-up to one decimal: stars 4, 5 and 5 give 14/3 = 4.666, shown as
        // 4.7. A zero sum, from no ratings or only zero-star ones, shows the no-reviews text and
        // hides the bar, which also keeps the division from running with a zero count.
        if (rating > 0) {
            BigDecimal ratingDecimal = new BigDecimal(rating / ratingCount)
                    .setScale(1, RoundingMode.HALF_UP);
            averageRatingBar.setRating(ratingDecimal.floatValue());
            averageRatingText.setText(ratingDecimal.toPlainString());
            averageRatingText.setTextSize(30);
            averageRatingBar.setVisibility(View.VISIBLE);
        } else {
            averageRatingText.setTextSize(14);
            averageRatingText.setText(getString(R.string.no_reviews));
            averageRatingBar.setVisibility(View.GONE);
        }
        View myReviewView = findViewById(R.id.myReview_layout);
        View addReviewView = findViewById(R.id.addReview_layout);

        // Exactly one of the own-review card and the write-a-review bar is visible.
        if (myReview != null) {
            addReviewView.setVisibility(View.GONE);
            myReviewView.setVisibility(View.VISIBLE);
            bindMyReview(myReview);
        } else {
            addReviewView.setVisibility(View.VISIBLE);
            myReviewView.setVisibility(View.GONE);
            RatingBar writeBar = findViewById(R.id.ratingBar4);
            // The listener is installed again on each refresh; moving the stars opens
            // AddRatingActivity with that value.
            writeBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Ignores changes while disabled, including the reset to 0 done in
                    // reviewLauncher, and then disables itself so repeated touches cannot open a
                    // second rating screen before a result arrives.
                    if (!ratingBar.isEnabled()) return;
                    ratingBar.setEnabled(false);
                    Intent intent = new Intent(MenuItemActivity.this, AddRatingActivity.class);
                    intent.putExtra("meal", meal);
                    intent.putExtra("menu", menu);
                    intent.putExtra("rating", rating);
                    reviewLauncher.launch(intent);
                }
            });
        }
        // Called after otherReviews has been changed in place, so the adapter redraws from the new
        // contents.
        reviewAdapter.refresh();
    }
}
