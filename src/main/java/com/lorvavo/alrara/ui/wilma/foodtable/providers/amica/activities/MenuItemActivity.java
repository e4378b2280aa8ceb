/*
 * Shows one restaurant set menu with its meals, diet markings and user ratings, and lets the
 * signed-in user add, edit or delete their own rating. onCreate reads the menu, restaurant, rating
 * table and filters from the launching intent. updateRatings then splits the ratings stored under
 * the menu's signature into the user's own review and everyone else's, and computes the average.
 * Changes come back through reviewLauncher or deleteReview; each updates the shared FoodTable in
 * place, calls updateRatings again and sets result code 1. Expired sessions lead to login(), whose
 * failures, like authorization errors, open retry dialogs that may restart external authorization.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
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
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.FoodReviewAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.snackbar.Snackbar;

import com.google.gson.Gson;

import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.chat.ProviderKeys;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.base.SignInActivity2;

import app.model2.ChildProfile;
import app.model2.MealRating;
import app.model2.LoginResponse;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

import app.dialog.AppUtils;
import app.dialog.SheetDialog;

import account.AccountRepository;
import account2.SchoolAccount;

import app.adapter.TermListAdapter;
import ui.markings.MarkingsAdapter;
import app.menus.DietaryOption;
import app.menus.Recipe;
import app.menus.SetMenu;
import app.model.menu.RestaurantHolder;

import app.schedule2.FoodTable;
import app.wilma.WilmaClient2;

import avatar.AvatarRepository;
import roles.RoleStore;
import app.util3.Signer;
import app.session.SessionDialogs;
import json.JsonObjectWrapper;
import mfa.MfaDialog;
import password.PasswordDialog;

public class MenuItemActivity extends SignInActivity2 {

    /**
     * All meal names joined by newlines, built in onCreate; its plain text is sent as the name
     * when a new rating is added.
     */
    private SpannableStringBuilder mealSpannable;
    private final String tag = getClass().getSimpleName();
    private RecyclerView detailsView;
    private RecyclerView markingsView;
    private TextView mealText;
    /**
     * Diet markings from the intent, shown in a horizontal row by MarkingsAdapter.
     */
    private List<DietaryOption> dietFilters;
    private RecyclerView reviewsView;
    private View extraInfoView;
    private SetMenu menuSet;
    private RatingBar averageRatingBar;
    private TextView ratingText;
    /**
     * Together with menuSet, hashed by Signer.computeSignature into the key under which this
     * menu's ratings are stored in ratings.
     */
    private RestaurantHolder restaurant;
    private WilmaClient2 reviewStore;
    private FoodReviewAdapter reviewAdapter;
    /**
     * Backing list of reviewAdapter; updateRatings clears and refills this same instance, so it
     * must never be reassigned.
     */
    private final List<MealRating> otherReviews = new ArrayList<>();
    /**
     * Rating table taken from the intent and changed in place as reviews are added, edited or
     * deleted; onCreate sets it only when the intent carries a ratings extra.
     */
    private FoodTable ratings;
    /**
     * Package-private so LoginErrorCallback and LoginErrorRunnable can reach the session through
     * the activity.
     */
    AccountRepository session;

    /**
     * mutate() gives this drawable its own state, so the colour filter does not tint other views
     * that share the same drawable resource.
     */
    private void tintImage(ImageView logoTint, int color) {
        Drawable drawable = logoTint.getDrawable();
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        logoTint.setImageDrawable(drawable);
    }

    /**
     * Shows a 3500 ms snackbar whose try_again action runs onRetry; returns without showing
     * anything when the activity has no window.
     */
    private void showSnackbar(String str, SnackbarAction onRetry) {
        if (getWindow() == null) {
            return;
        }
        // The content root is used as the anchor, so the snackbar appears over whatever layout is
        // set.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), str, 3500);
        snackbar.setAction(R.string.try_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry.onAction(v);
            }
        });
        snackbar.show();
    }

    private interface SnackbarAction {
        void onAction(View view);
    }

    /**
     * Like showSnackbar, but the action opens a mail composer prefilled with the message and the
     * log text.
     */
    private void showErrorLogSnackbar(String str, String log, SnackbarAction onRetry) {
        if (getWindow() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), str, 3500);
        snackbar.setAction(R.string.send_errorlogs, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                // The subject carries the app name, and the body holds the message followed by the
                // log; both are URI-encoded so newlines and symbols survive the mailto URI.
                sendIntent.setData(Uri.parse("mailto:support@app.example?subject=" + Uri.encode(getString(R.string.app_name)) + " 463 error log&body=" + Uri.encode(str + "\n logs: " + log)));
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showSnackbar(MenuItemActivity.this.findViewById(android.R.id.content), getString(R.string.wilma_no_mail_app), 3500);
                    // When no app handles mailto, a notice is shown first and then onRetry runs.
                    onRetry.onAction(v);
                }
            }
        });
        snackbar.show();
    }

    /**
     * Returns the MD5 of the string's bytes in the platform charset as 32 lowercase hex digits; on
     * any exception it prints the trace and returns null.
     */
    private String md5(String value) {
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();

            md.update(value.getBytes());
            byte[] MD5bytes = md.digest();

            // Signum 1 reads the digest as a positive number, so the hex has no minus sign.
            BigInteger bigInt = new BigInteger(1, MD5bytes);
            md5 = bigInt.toString(16);
            // BigInteger drops leading zeros, so a digest starting with byte 0x0a would give only
            // 31 digits; padding restores the full 32.
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Receives AddRatingActivity's result for both new and edited ratings. It is registered as a
     * field initializer because registerForActivityResult must be called before the activity
     * starts.
     */
    private final ActivityResultLauncher<Intent> reviewLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK with data counts as a saved rating; anything else just resets
                    // the add-rating bar so the user can tap it again.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        View myReview = findViewById(R.id.myReview_layout);
                        findViewById(R.id.addReview_layout).setVisibility(View.GONE);
                        myReview.setVisibility(View.VISIBLE);
                        MealRating rating = (MealRating) result.getData().getSerializableExtra("rating");
                        RatingBar ratingBar = findViewById(R.id.ratingBar4);
                        // The change listener disabled this bar before launching, so it is reset
                        // and re-enabled here to allow another rating.
                        ratingBar.setRating(0);
                        ratingBar.setEnabled(true);
                        showReview(rating);
                        boolean edit = result.getData().getBooleanExtra("edit", false);
                        try {
                            // A new rating is appended to the list under the menu's signature, and
                            // the list is created if this is the first rating for the menu.
                            if (!edit) {

                                if (ratings.getRatings().containsKey(Signer.computeSignature(restaurant, menuSet))) {
                                    ratings.getRatings().get(Signer.computeSignature(restaurant, menuSet)).add(rating);
                                } else {
                                    List<MealRating> ratingList = new ArrayList<>();
                                    ratingList.add(rating);
                                    ratings.getRatings().put(Signer.computeSignature(restaurant, menuSet), ratingList);
                                }
                            } else {
                                if (ratings.getRatings().containsKey(Signer.computeSignature(restaurant, menuSet))) {
                                    // Replace the first rating with the same id by the edited one
                                    int replacePositon = -1;
                                    for (MealRating rate : ratings.getRatings().get(rating.getMealId())) {
                                        if (rate.getRatingId().equals(rating.getRatingId())) {
                                            replacePositon = ratings.getRatings().get(rating.getMealId()).indexOf(rate);
                                            break;
                                        }
                                    }
                                    if (replacePositon != -1) {
                                        ratings.getRatings().get(Signer.computeSignature(restaurant, menuSet)).set(replacePositon, rating);
                                    }
                                }

                            }
                            // Recomputes the average, the own-review card and the other-reviews
                            // list from the changed table.
                            updateRatings();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        // Result code 1 is also set after a delete, so the caller gets the same
                        // code whenever ratings change.
                        setResult(1);
                    } else {
                        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar4);
                        ratingBar.setRating(0);
                        ratingBar.setEnabled(true);
                    }
                }
            }
    );


    /**
     * Asks the server to delete the rating, using the current profile's server URL, cookies and
     * form role with the amica provider key. The callback re-enables the buttons and, on success,
     * removes the rating from the local table before refreshing.
     */
    private void deleteReview(Context context, MealRating rating) {
        reviewStore.deleteRating(new WilmaClient2.ApiCallback() {
            @Override
            public void onSuccess(int statusCode) {
                setResult(1);
                Button delete = findViewById(R.id.delete_review);
                Button edit = findViewById(R.id.edit_review);
                delete.setText(getString(R.string.delete_review));
                delete.setEnabled(true);
                edit.setEnabled(true);
                // When the meal id holds more than one rating, only this one is removed from its
                // list; otherwise the whole entry goes, so no emptied list is left behind.
                if (ratings.getRatings().containsKey(rating.getMealId()) && ratings.getRatings().get(rating.getMealId()).size() > 1) {
                    List<MealRating> rates = ratings.getRatings().get(rating.getMealId());
                    rates.remove(rating);
                    ratings.getRatings().remove(rating.getMealId());
                    ratings.getRatings().put(rating.getMealId(), rates);
                } else {
                    ratings.getRatings().remove(rating.getMealId());
                }
                try {
                    updateRatings();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRatingUpdated(MealRating newRating, int statusCode) {

            }

            @Override
            public void onRatingDeleted(int statusCode) {
                // A deletion is handled exactly like onSuccess.
                onSuccess(statusCode);
            }

            @Override
            public void onError(HashMap<String, String> responseMap, int statusCode) {
                // The buttons are reset first so the user can try again whatever the error turns
                // out to be.
                Button delete = findViewById(R.id.delete_review);
                Button edit = findViewById(R.id.edit_review);
                delete.setText(getString(R.string.delete_review));
                delete.setEnabled(true);
                edit.setEnabled(true);
                try {
                    // The error is chosen by which key the response map holds, checked in this
                    // order: a server error JSON, an exception name, an IO or JSON exception, then
                    // a status; the first match wins.
                    if (responseMap.containsKey("error_json")) {

                        JsonObjectWrapper error = new JsonObjectWrapper(responseMap.get("error_json"));

                        // These error ids start a fresh sign-in instead of showing a message.
                        if (error.getString("id").contains("common-20") || error.getString("id").contains("common-18") || error.getString("id").contains("common-15") || error.getString("id").contains("common-34")) {
                            login();
                        } else {
                            // common-16 gets the no-schedule message; any other id is shown with
                            // its id and message text.
                            if (error.getString("id").equals("common-16")) {
                                showSnackbar(getString(R.string.wilma_no_schedule), new SnackbarAction() {
                                    @Override
                                    public void onAction(View view) {

                                    }
                                });
                            } else {
                                showSnackbar(getString(R.string.wilma_loginerror_exact, error.getString("id"), error.getString("message")), new SnackbarAction() {
                                    @Override
                                    public void onAction(View view) {

                                    }
                                });
                            }
                        }


                    } else if (responseMap.containsKey("Exception")) {
                        showErrorLogSnackbar(getString(R.string.wilma_loginerror_exact, "edison-2" + responseMap.get("Exception"), ""), responseMap.get("stacktrace"), new SnackbarAction() {
                            @Override
                            public void onAction(View view) {
                            }
                        });
                    } else if (responseMap.containsKey("IOException")) {
                        showSnackbar(getString(R.string.wilma_loginerror_exact, "edison-1", responseMap.get("IOException")), new SnackbarAction() {
                            @Override
                            public void onAction(View view) {

                            }
                        });
                    } else if (responseMap.containsKey("JSONException")) {
                        showSnackbar(getString(R.string.wilma_loginerror_exact, "edison-3", responseMap.get("JSONException")), new SnackbarAction() {
                            @Override
                            public void onAction(View view) {

                            }
                        });
                    } else if (responseMap.containsKey("status")) {
                        showSnackbar(getString(R.string.wilma_loginerror_exact, "w+-srv", responseMap.get("cause")), new SnackbarAction() {
                            @Override
                            public void onAction(View view) {

                            }
                        });
                    } else {
                        // For any other map, only the first entry's value is shown, with the whole
                        // map as the log; only an empty map falls through to the generic message,
                        // which adds the status code.
                        boolean displayed = false;
                        for (String key : responseMap.keySet()) {
                            displayed = true;
                            showErrorLogSnackbar(getString(R.string.wilma_loginerror_exact, "edison-3", responseMap.get(key)), responseMap.toString(), new SnackbarAction() {
                                @Override
                                public void onAction(View view) {
                                }
                            });
                            break;
                        }
                        if (!displayed) {
                            showErrorLogSnackbar(getString(R.string.wilma_something_went_wrong), responseMap.toString() + ", STATUSCODE: " + statusCode, new SnackbarAction() {
                                @Override
                                public void onAction(View view) {
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Gson mapper = new Gson();
                    showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "JSONExcept", e.getMessage()), mapper.toJson(e.getStackTrace()), new SnackbarAction() {
                        @Override
                        public void onAction(View view) {
                        }
                    });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Gson mapper = new Gson();
                    showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "IllegStateExcept", e.getMessage()), mapper.toJson(e.getStackTrace()), new SnackbarAction() {
                        @Override
                        public void onAction(View view) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Gson mapper = new Gson();
                    showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "Exception", e.getMessage()), mapper.toJson(e.getStackTrace()), new SnackbarAction() {
                        @Override
                        public void onAction(View view) {
                        }
                    });
                }
            }

            @Override
            public void onFoodTableLoaded(FoodTable foodTable, int statusCode) {

            }

            @Override
            public void onRatingAdded(MealRating rating, int statusCode) {

            }
        }, session.getMergedCurrentProfile().getWilmaServerUrl(), session.getMergedCurrentProfile().getCookies(), session.getMergedCurrentProfile().toFormRole(), rating, ProviderKeys.amicaProvider);
    }

    // Black text on bright colours, white text on dark ones
    private int contrastColor(int color) {
        // Weighted luma on 0–255 channels with integer division; pure red gives 299*255/1000 = 76,
        // which is below 120, so the text is white.
        double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return y >= 120 ? Color.BLACK : Color.WHITE;
    }

    // String hash (hash * 31 + char) used as a stable colour per user
    private int hashString(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            // Overflow simply wraps, and the whole int, including its high byte, is then used as a
            // colour.
            hash = str.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * Fills the own-review card with the rater's initial, a per-user colour, the text, stars and
     * date, and wires the edit and delete buttons to this rating.
     */
    private void showReview(MealRating rating) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault());
        ImageView ratingColorTint = findViewById(R.id.writerColor);
        TextView writerName = findViewById(R.id.writerName);
        TextView writerInitial = findViewById(R.id.personFirstLetter);
        TextView reviewDetails = findViewById(R.id.review);
        RatingBar ratingBar = findViewById(R.id.ratingBar3);
        TextView dateView = findViewById(R.id.reviewDate);
        Button editReviewBtn = findViewById(R.id.edit_review);
        Button deleteReviewBtn = findViewById(R.id.delete_review);
        // The rater name must be non-empty for substring(0, 1).
        writerInitial.setText(rating.getRater().substring(0, 1));
        // The colour depends only on the user id, hashed by md5 and then hashString, so one user
        // keeps the same colour between visits.
        int color = hashString(md5(rating.getUser()));
        writerInitial.setTextColor(contrastColor(color));
        tintImage(ratingColorTint, color);
        writerName.setText(rating.getRater());
        // Empty review text hides the text view, so no blank gap is left.
        if (rating.getRatingDetails().isEmpty()) {
            reviewDetails.setVisibility(View.GONE);
        } else {
            reviewDetails.setVisibility(View.VISIBLE);
        }
        reviewDetails.setText(rating.getRatingDetails());
        ratingBar.setRating(rating.getRatingStars());
        dateView.setText(simpleDateFormat.format(rating.getDate()));
        // A one-element array lets the listener change the flag. The first tap only asks for
        // confirmation and the second deletes. A fresh flag is made each time showReview runs, so
        // re-showing resets the confirmation.
        final boolean[] delete = {false};
        deleteReviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!delete[0]) {
                    delete[0] = true;
                    deleteReviewBtn.setText(getString(R.string.click_again_to_delete));
                } else {
                    deleteReviewBtn.setText(getString(R.string.deleting));
                    // Both buttons stay disabled until deleteReview's callback re-enables them on
                    // success or error.
                    deleteReviewBtn.setEnabled(false);
                    editReviewBtn.setEnabled(false);
                    deleteReview(MenuItemActivity.this, rating);
                }
            }
        });
        editReviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String id = Signer.computeSignature(restaurant, menuSet);
                    Intent openRating = new Intent(MenuItemActivity.this, AddRatingActivity.class);
                    // edit=true and the original rating object let AddRatingActivity update the
                    // rating instead of adding one; the result returns through reviewLauncher's
                    // edit branch.
                    openRating.putExtra("edit", true);
                    openRating.putExtra("name", writerName.getText().toString());
                    openRating.putExtra("id", id);
                    openRating.putExtra("restaurant", restaurant);
                    openRating.putExtra("rating", (float) rating.getRatingStars());
                    openRating.putExtra("ratingObject", rating);
                    reviewLauncher.launch(openRating);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a blocking progress sheet while it checks the current account's session. On success
     * the returned form fields and cookies are saved. On error a cancelable retry dialog offers a
     * retry, a password, a fresh authorization, or closing this activity.
     */
    final void login() {
        SchoolAccount account = this.session.getCurrentAccount();
        SheetDialog.Builder dialogBuilder = new SheetDialog.Builder(this);
        new SheetDialog.Builder(this).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog dialog = dialogBuilder
                .setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        // Not cancelable, so the user cannot leave while the check runs; both the success and the
        // error callback dismiss it.
        dialog.setCancelable(false);
        session.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int statusCode) {

            }

            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int statusCode) {
                // Form fields from the login response are written into the session and role store
                // before the sheet closes.
                WilmaFormUtils.writeFormFields(response, session, new RoleStore(MenuItemActivity.this));
                dialog.getDialog().dismiss();
                // The cookies value is stored under this account after the form fields have been
                // written.
                session.putUserData(AuthenticatorService.allKeys[5], cookies, account);
            }

            @Override
            public void onError(HashMap<String, String> response, int statusCode) {
                dialog.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(MenuItemActivity.this, response, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        login();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // This stores the password for whichever account is current now, then runs
                        // the whole check again.
                        session.setPassword(password, session.getCurrentAccount());
                        login();
                    }

                    @Override
                    public void onRedirect() {
                        // Restarts external authorization; its result arrives in onAuthSuccess or
                        // onAuthError.
                        startAuthorization(session.getSettings(session.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // Cancelling the password dialog counts as dismissal and closes the
                        // activity; success does nothing here.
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

                    @Override
                    public void onDismiss() {
                        // Dismissing the retry dialog without a choice finishes the activity,
                        // leaving no screen with a dead session.
                        finish();
                    }
                });
            }
        });
    }

    /**
     * The same 400 ms right-edge slide is used for entering and exiting; onCreate calls this
     * before setContentView.
     */
    public void setupTransitions() {
        Slide enterSlide = new Slide();
        enterSlide.setSlideEdge(Gravity.RIGHT);
        enterSlide.setDuration(400);
        enterSlide.setInterpolator(new AccelerateDecelerateInterpolator());
        getWindow().setExitTransition(enterSlide);
        getWindow().setEnterTransition(enterSlide);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTransitions();
        // session and reviewStore must be set before the adapter and updateRatings below use them.
        session = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        reviewStore = WilmaClient2.getInstance(this);
        setContentView(R.layout.activity_menu_item_amica);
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
        detailsView = findViewById(R.id.details);
        markingsView = findViewById(R.id.markings);
        extraInfoView = findViewById(R.id.extrainfo);
        averageRatingBar = findViewById(R.id.ratingBar2);
        reviewsView = findViewById(R.id.reviews);
        ratingText = findViewById(R.id.rating);
        reviewAdapter = new FoodReviewAdapter(otherReviews, new AvatarRepository(this), this.session);
        reviewsView.setAdapter(reviewAdapter);
        // Without extras there is nothing to show, so the activity finishes.
        if (intent.getExtras() != null) {
            // menuSet is read whenever extras exist; the meal list, text and rating signature all
            // depend on it.
            menuSet = (SetMenu) intent.getSerializableExtra("menuSet");
            if (intent.hasExtra("restaurant")) {
                restaurant = (RestaurantHolder) intent.getSerializableExtra("restaurant");
            }
            // updateRatings runs only when ratings were passed, and restaurant and menuSet must
            // already be set because they form the signature.
            if (intent.hasExtra("ratings")) {
                ratings = (FoodTable) intent.getSerializableExtra("ratings");
                try {
                    updateRatings();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            reviewsView.setLayoutManager(new LinearLayoutManager(this));

            dietFilters = (ArrayList<DietaryOption>) intent.getSerializableExtra("dietFilters");

            detailsView.setAdapter(new TermListAdapter(menuSet.getMeals()));
            detailsView.setLayoutManager(new LinearLayoutManager(this));

            mealSpannable = new SpannableStringBuilder();

            // Each meal becomes one HTML-parsed line, with its diets in italics when present, and
            // a newline follows every meal except the last; meals A (diets L) and B give "A L"
            // then "B", with L in italics.
            for (Recipe meal : menuSet.getMeals()) {
                if (meal.getDiets() != null && !meal.getDiets().isEmpty()) {
                    mealSpannable.append(HtmlCompat.fromHtml(meal.getName() + " <i>" + meal.getDiets() + "</i>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                } else {
                    mealSpannable.append(HtmlCompat.fromHtml(meal.getName(), HtmlCompat.FROM_HTML_MODE_COMPACT));
                }
                if (menuSet.getMeals().size() - 1 != menuSet.getMeals().indexOf(meal)) {
                    mealSpannable.append("\n");
                }
            }
            mealText.setText(mealSpannable);

            // Markings scroll sideways in a single row.
            markingsView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            markingsView.setAdapter(new MarkingsAdapter(dietFilters));
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hyv_menuitem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The extrainfo menu item toggles the extra info panel between shown and hidden.
        if (item.getItemId() == R.id.extrainfo) {
            extraInfoView.setVisibility(extraInfoView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Splits the ratings under the menu signature into the current user's first review and all
     * others, and averages all the stars. It then shows either the user's review or the add-rating
     * bar, and refreshes the adapter after otherReviews is refilled.
     */
    public void updateRatings() throws URISyntaxException, NoSuchAlgorithmException {
        String id = Signer.computeSignature(restaurant, menuSet);
        ChildProfile user = session.getMergedCurrentProfile();
        otherReviews.clear();
        MealRating myReview = null;
        double totalScore = 0;
        int totalRatings = 0;
        if (ratings.getRatings().containsKey(id)) {
            List<MealRating> ratingTable = ratings.getRatings().get(id);
            if (ratingTable != null) {
                for (MealRating mealRating : ratingTable) {
                    totalRatings += 1;
                    totalScore += mealRating.getRatingStars();
                    // A rating is the user's when its user field equals the primus id, a colon and
                    // the encoded original server URL. A second match is counted in the average
                    // but shown nowhere.
                    if (!mealRating.getUser().equals(user.getPrimusId() + ":" + WilmaClient2.encodeServerUrl(user.getOrigServerUrl()))) {
                        otherReviews.add(mealRating);
                    } else {
                        if (myReview == null) {
                            myReview = mealRating;
                        }
                    }
                }
            }
        }
        // The average shows only when the star total is above zero, rounded half-up to one
        // decimal; ratings 4, 4 and 5 give 13/3 = 4.333…, shown as 4.3, and 4 and 5 give 4.5.
        if (totalScore > 0) {
            BigDecimal bigDecimal = new BigDecimal(totalScore / (double) totalRatings).setScale(1, BigDecimal.ROUND_HALF_UP);
            averageRatingBar.setRating(bigDecimal.floatValue());
            ratingText.setText(bigDecimal.toPlainString());
            // The number uses large text, and the no-reviews message below uses small text.
            ratingText.setTextSize(30);
            averageRatingBar.setVisibility(View.VISIBLE);
        } else {
            ratingText.setTextSize(14);
            ratingText.setText(getString(R.string.no_reviews));
            averageRatingBar.setVisibility(View.GONE);
        }
        View myreview = findViewById(R.id.myReview_layout);
        View addreview = findViewById(R.id.addReview_layout);
        if (myReview != null) {
            addreview.setVisibility(View.GONE);
            myreview.setVisibility(View.VISIBLE);
            showReview(myReview);
        } else {
            addreview.setVisibility(View.VISIBLE);
            myreview.setVisibility(View.GONE);
            RatingBar ratingBar = findViewById(R.id.ratingBar4);
            // The bar is disabled before AddRatingActivity launches, so further changes are
            // ignored until reviewLauncher re-enables it.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                    if (ratingBar.isEnabled()) {
                        ratingBar.setEnabled(false);
                        Intent openRating = new Intent(MenuItemActivity.this, AddRatingActivity.class);
                        // A new rating sends the whole meal text as its name, while an edit sends
                        // the writer's name.
                        openRating.putExtra("name", mealSpannable.toString());
                        openRating.putExtra("id", id);
                        openRating.putExtra("restaurant", restaurant);
                        openRating.putExtra("rating", v);
                        reviewLauncher.launch(openRating);
                    }
                }
            });
        }
        // Refresh comes last, so the list shows the freshly split otherReviews.
        reviewAdapter.refresh();
    }

    @Override
    public void onAuthSuccess(AuthState state) {
        // The new auth state is saved for the current account before login() checks the session
        // with it.
        session.setAuthState(session.getCurrentAccount(), state);
        login();
    }

    @Override
    public void onAuthError(AuthorizationException ex, HashMap<String, String> data) {
        super.onAuthError(ex, data);
        // runOnUiThread makes sure the retry dialog is created from the UI thread.
        runOnUiThread(new LoginErrorRunnable(this, data));
    }
}
