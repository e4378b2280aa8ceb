/*
 * Shows one dish from a meal menu (picture, nutrition chart, components, nutrient values and user
 * ratings) and lets the signed-in user add, edit or delete their own rating. Ratings arrive as a
 * serialized FoodTable in the launch intent. refreshRatings reads the list stored under a hash of
 * the dish's display name, averages it, separates out the current user's review and refills the
 * reviews list that the adapter displays. Adding or editing goes through AddRatingActivity and
 * addRatingLauncher, which patch the local table and call refreshRatings again; deletion calls the
 * server and patches the table on success. For certain server error ids, signIn re-checks the
 * session and may fall back to password or OAuth dialogs.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula.activities;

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
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.FoodReviewAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import com.google.gson.Gson;

import app.chat.Digests;
import app.chat.ProviderKeys;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.dialog.AppUtils;
import app.dialog.SheetDialog;

import app.base.SignInActivity2;

import account.AccountRepository;
import account2.SchoolAccount;

import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.MealRating;

import app.menu.model.MenuItem2;
import app.menu.model.MenuItemInfo;
import app.menu.model.NutrientValue;

import app.schedule2.FoodTable;

import app.session.SessionDialogs;

import app.ui2.TextAdapter;

import app.wilma.WilmaClient2;

import avatar.AvatarRepository;

import menu.MenuUrls;

import mfa.MfaDialog;

import password.PasswordDialog;

import roles.RoleStore;

import json.JsonObjectWrapper;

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

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

public class MenuItemActivity extends SignInActivity2 {
    /**
     * Shared with reviewAdapter: refreshRatings clears and refills this same list, then tells the
     * adapter to refresh, so the list instance must never be replaced.
     */
    private final List<MealRating> reviews = new ArrayList<>();
    private ImageView mealImage;
    private ImageView nutritionChart;
    private TextView mealText;
    private RecyclerView componentsList;
    private RecyclerView reviewsList;
    private RatingBar averageRatingBar;
    private TextView averageRatingText;
    private MenuItem2 menuItem;
    private WilmaClient2 api;
    /**
     * Map from meal key to that meal's list of ratings. It stays null unless the launch intent
     * carries a "ratings" extra; every rating path below reads and patches it in place.
     */
    private FoodTable ratings;
    private FoodReviewAdapter reviewAdapter;
    private String tableId;
    private AccountRepository session;

    /**
     * Receives the result of AddRatingActivity for both new and edited ratings. Either way it
     * resets the small rating bar to zero while it is still disabled, then re-enables it. Because
     * the bar's change listener only launches when the bar is enabled, the reset does not
     * immediately reopen the rating screen.
     */
    private final ActivityResultLauncher<Intent> addRatingLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A successful result must carry data; a cancelled or empty result goes to the
                // else branch, which only resets the bar.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    View myReview = findViewById(R.id.myReview_layout);
                    View addReview = findViewById(R.id.addReview_layout);
                    addReview.setVisibility(View.GONE);
                    myReview.setVisibility(View.VISIBLE);
                    // The returned rating is shown at once in the "my review" card before the
                    // local table is updated and recomputed.
                    MealRating rating = (MealRating) result.getData().getSerializableExtra("rating");
                    RatingBar mainRatingBar = findViewById(R.id.ratingBar4);
                    mainRatingBar.setRating(0);
                    mainRatingBar.setEnabled(true);
                    showReview(rating);
                    boolean isEdit = result.getData().getBooleanExtra("edit", false);
                    try {
                        // A new rating is appended to the list under the display-name hash, or
                        // starts a one-element list if the meal had no ratings yet.
                        if (!isEdit) {
                            if (ratings.getRatings().containsKey(Digests.hashKey(menuItem.getDisplayName()))) {
                                ratings.getRatings().get(Digests.hashKey(menuItem.getDisplayName())).add(rating);
                            } else {
                                List<MealRating> mealRatings = new ArrayList<>();
                                mealRatings.add(rating);
                                ratings.getRatings().put(Digests.hashKey(menuItem.getDisplayName()), mealRatings);
                            }
                        } else {
                            // For an edit, the code searches the list stored under the rating's
                            // own meal id for the entry with the same rating id. It then writes
                            // the new rating at that index in the list under the display-name
                            // hash. Nothing is replaced when no id matches.
                            if (ratings.getRatings().containsKey(Digests.hashKey(menuItem.getDisplayName()))) {
                                int index = -1;
                                for (MealRating value : ratings.getRatings().get(rating.getMealId())) {
                                    if (value.getRatingId().equals(rating.getRatingId())) {
                                        index = ratings.getRatings().get(rating.getMealId()).indexOf(value);
                                        break;
                                    }
                                }

                                if (index != -1) {
                                    ratings.getRatings().get(Digests.hashKey(menuItem.getDisplayName())).set(index, rating);
                                }
                            }
                        }
                        refreshRatings();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    // Result code 1 is returned to whoever opened this screen, so it can tell that
                    // ratings changed.
                    setResult(1);
                } else {
                    RatingBar mainRatingBar = findViewById(R.id.ratingBar4);
                    mainRatingBar.setRating(0);
                    mainRatingBar.setEnabled(true);
                }
            });

    /**
     * Re-validates the current account's session while a non-cancelable, indeterminate progress
     * sheet is shown. On success it writes the login profile's form fields, closes the sheet and
     * stores the new session string for the account. On error it opens a retry dialog whose
     * actions can save a new password and retry, start OAuth authorization, ask for a password,
     * retry, or close this screen.
     */
    private void signIn() {
        SchoolAccount mAccount = session.getCurrentAccount();
        SheetDialog.Builder dialog = new SheetDialog.Builder(this);
        new SheetDialog.Builder(this)
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        // Only the first builder is used. Its title and message are replaced with the "signing in"
        // texts before it is built.
        SheetDialog b = dialog.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        b.show();
        b.getProgressBar().setIndeterminate(true);
        b.setCancelable(false);
        session.checkSession(mAccount, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String wilmaSession, LoginResponse profile, int statusCode) {
                WilmaFormUtils.writeFormFields(profile, session, new RoleStore(MenuItemActivity.this));
                b.getDialog().dismiss();
                // The session string is stored under one entry of the authenticator's key table,
                // so later requests for this account can read it.
                session.putUserData(AuthenticatorService.allKeys[5], wilmaSession, mAccount);
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int statusCode) {

            }

            @Override
            public void onError(HashMap<String, String> errors, int statusCode) {
                b.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(
                        MenuItemActivity.this,
                        errors,
                        new SessionDialogs.DismissableSessionCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                session.setPassword(password, session.getCurrentAccount());
                                // Recursive retry: the saved password is used by the next session
                                // check.
                                signIn();
                            }

                            @Override
                            public void onRedirect() {
                                startAuthorization(session.getSettings(session.getCurrentAccount()));
                            }

                            @Override
                            public void onScheduleMissing() {
                                PasswordDialog.show(
                                        getSupportFragmentManager(),
                                        new MfaDialog.DialogListener() {
                                            @Override
                                            public void onCancelled() {
                                                // Cancelling the password dialog follows the same
                                                // path as dismissing the retry dialog, which
                                                // finishes the activity.
                                                onDismiss();
                                            }

                                            @Override
                                            public void onSuccess() {
                                            }
                                        },
                                        mAccount
                                );
                            }

                            @Override
                            public void onRetry(View retry) {
                                signIn();
                            }

                            @Override
                            public void onDismiss() {
                                finish();
                            }
                        }
                );
            }
        });

    }

    /**
     * Rounds value to places decimals using half-up Math.round, then casts to int, so any
     * requested decimal places are cut off again. For example, roundTo(12.6, 0) gives factor 1,
     * Math.round gives 13, and the result is 13; roundTo(2.75, 1) computes 28 / 10.0 = 2.8 and
     * returns 2. Negative places throw IllegalArgumentException.
     */
    public static int roundTo(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        long factor = (long) Math.pow(10, places);
        return (int) ((Math.round(value * factor) / (double) factor));
    }

    private void tintImage(ImageView icon, int color) {
        // mutate() gives this view its own drawable state, so the color filter does not tint other
        // views that share the same drawable resource.
        Drawable drawable = icon.getDrawable();
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        icon.setImageDrawable(drawable);
    }

    /**
     * Shows a snackbar with a retry action for 3500 ms and does nothing if the activity has no
     * window. The action forwards the clicked view to the callback.
     */
    private void showRetrySnackbar(String message, final ActionCallback callback) {
        if (getWindow() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, 3500);
        snackbar.setAction(R.string.try_again, new View.OnClickListener() {
            @Override
            public void onClick(View nextView) {
                callback.onAction(nextView);
            }
        });
        snackbar.show();
    }

    /**
     * Like showRetrySnackbar, except the action opens a mail app with a prepared message whose
     * body holds the error text and the logs, each URL-encoded.
     */
    private void showErrorLogSnackbar(final String err, String logs, ActionCallback callback1) {
        if (getWindow() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), err, 3500);
        snackbar.setAction(R.string.send_errorlogs, new View.OnClickListener() {
            @Override
            public void onClick(View nextView) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + "support@helpdesk.example" + "?subject=" + Uri.encode(getString(R.string.app_name)) + " 463 error log&body=" + Uri.encode(err + "\n logs: " + logs)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_no_mail_app), 3500);
                    callback1.onAction(nextView);
                }
            }
        });
        snackbar.show();
    }


    /**
     * Returns the MD5 of the string's bytes (platform default charset) as 32 lowercase hex digits.
     * BigInteger.toString(16) drops leading zero digits, so the loop pads the front back to 32
     * characters; a digest whose first byte is 0x0a would otherwise yield only 31 digits. Any
     * exception is printed and null is returned.
     */
    private String md5(String s) {
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] a = digest.digest();
            md5 = new BigInteger(1, a).toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Asks the server to delete the rating, passing the profile's server URL, cookies and form
     * key. Only onError and onRatingDeleted do work; the other callbacks are empty. The delete and
     * edit buttons, which were disabled when deletion started, are re-enabled in both of those
     * callbacks.
     */
    private void deleteReview(final Context mContext, MealRating rating) {
        // The provider stays an empty string unless the rating's service type is the aivomenu
        // type.
        String provider = "";
        if (rating.getServiceType().equals(ProviderKeys.aivomenuRwType)) {
            provider = ProviderKeys.aivomenuProvider;
        }
        api.deleteRating(new WilmaClient2.ApiCallback() {
            @Override
            public void onFoodTableLoaded(FoodTable calendarTable, int index) {

            }

            @Override
            public void onRatingUpdated(MealRating rating, int statusCode) {

            }

            @Override
            public void onError(HashMap<String, String> errors, int statusCode) {
                Button deleteReviewView = findViewById(R.id.delete_review);
                Button editReviewView = findViewById(R.id.edit_review);
                deleteReviewView.setText(getString(R.string.delete_review));
                deleteReviewView.setEnabled(true);
                editReviewView.setEnabled(true);
                try {
                    // Error keys are checked in a fixed order and only the first match is handled:
                    // structured JSON error, then Exception, IOException, JSONException, status,
                    // and finally whatever key comes first.
                    if (errors.containsKey("error_json")) {
                        JsonObjectWrapper error = new JsonObjectWrapper(errors.get("error_json"));
                        // These four error ids start a new sign-in rather than showing a message.
                        // Matching uses contains, so longer ids that include one of them also
                        // match.
                        if (error.getString("id").contains("common-20") || error.getString("id").contains("common-18")
                                || error.getString("id").contains("common-15") || error.getString("id").contains("common-34")) {
                            signIn();
                        } else if (error.getString("id").equals("common-16")) {
                            showRetrySnackbar(getString(R.string.wilma_no_schedule), new ActionCallback() {
                                @Override
                                public void onAction(View nextView) {
                                }
                            });
                        } else {
                            showRetrySnackbar(getString(R.string.wilma_loginerror_exact, error.getString("id"), error.getString("message")), new ActionCallback() {
                                @Override
                                public void onAction(View nextView) {
                                }
                            });
                        }
                    } else if (errors.containsKey("Exception")) {
                        showErrorLogSnackbar(getString(R.string.wilma_loginerror_exact, "edison-2" + errors.get("Exception"), ""), errors.get("stacktrace"), new ActionCallback() {
                            @Override
                            public void onAction(View nextView) {
                            }
                        });
                    } else if (errors.containsKey("IOException")) {
                        showRetrySnackbar(getString(R.string.wilma_loginerror_exact, "edison-1", errors.get("IOException")), new ActionCallback() {
                            @Override
                            public void onAction(View nextView) {
                            }
                        });
                    } else if (errors.containsKey("JSONException")) {
                        showRetrySnackbar(getString(R.string.wilma_loginerror_exact, "edison-3", errors.get("JSONException")), new ActionCallback() {
                            @Override
                            public void onAction(View nextView) {
                            }
                        });
                    } else if (errors.containsKey("status")) {
                        showRetrySnackbar(getString(R.string.wilma_loginerror_exact, "w+-srv", errors.get("cause")), new ActionCallback() {
                            @Override
                            public void onAction(View nextView) {
                            }
                        });
                    } else {
                        // With an unknown key, the first key's value becomes the message and the
                        // whole map becomes the log. An empty map instead shows the generic text
                        // with the status code appended to the log.
                        if (errors.keySet().iterator().hasNext()) {
                            showErrorLogSnackbar(getString(R.string.wilma_loginerror_exact, "edison-3", errors.get(errors.keySet().iterator().next())), errors.toString(), new ActionCallback() {
                                @Override
                                public void onAction(View nextView) {
                                }
                            });
                        } else {
                            showErrorLogSnackbar(getString(R.string.wilma_something_went_wrong), errors.toString() + ", STATUSCODE: " + statusCode, new ActionCallback() {
                                @Override
                                public void onAction(View nextView) {

                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // Parsing the error JSON or reading its fields can throw; each failure kind
                    // gets its own label and the stack trace serialized to JSON as the log.
                    e.printStackTrace();
                    showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "JSONExcept", e.getMessage()), new Gson().toJson(e.getStackTrace()), new ActionCallback() {
                        @Override
                        public void onAction(View nextView) {
                        }
                    });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "IllegStateExcept", e.getMessage()), new Gson().toJson(e.getStackTrace()), new ActionCallback() {
                        @Override
                        public void onAction(View nextView) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "Exception", e.getMessage()), new Gson().toJson(e.getStackTrace()), new ActionCallback() {
                        @Override
                        public void onAction(View nextView) {
                        }
                    });
                }
            }

            @Override
            public void onRatingDeleted(int statusCode) {
                // Signals to the caller that ratings changed, just as a new or edited rating does.
                setResult(1);
                Button deleteView = findViewById(R.id.delete_review);
                Button editView = findViewById(R.id.edit_review);
                deleteView.setText(getString(R.string.delete_review));
                deleteView.setEnabled(true);
                editView.setEnabled(true);
                // The rating is removed from its meal's list using the list's equals-based remove.
                // When the list held one rating or fewer, the whole key is dropped, so
                // refreshRatings then finds no entry and shows the add-review state.
                if (ratings.getRatings().containsKey(rating.getMealId())) {
                    List<MealRating> newList;
                    //noinspection ConstantConditions
                    if (ratings.getRatings().get(rating.getMealId()).size() > 1) {
                        newList = ratings.getRatings().get(rating.getMealId());
                        newList.remove(rating);
                        ratings.getRatings().remove(rating.getMealId());
                        ratings.getRatings().put(rating.getMealId(), newList);
                    } else {
                        ratings.getRatings().remove(rating.getMealId());
                    }
                }
                try {
                    refreshRatings();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRatingAdded(MealRating rating, int statusCode) {

            }

            @Override
            public void onSuccess(int statusCode) {

            }
        }, session.getMergedCurrentProfile().getWilmaServerUrl(), session.getMergedCurrentProfile().getCookies(), session.getMergedCurrentProfile()
                .getFormKey(), rating, provider);
    }

    /**
     * The weighted sum is divided by 1000 as an integer before the comparison. For example, light
     * gray (200,200,200) gives (59800 + 117400 + 22800) / 1000 = 200, which is at least 120, so
     * black text; pure red (255,0,0) gives 76245 / 1000 = 76, so white text.
     */
    private int contrastTextColor(int color) {
        // Counting the perceptive luminance - human eye favors green color...
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 >= 120.0 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Computes hash = char + 31 * hash for each character, wrapping on int overflow, since (hash
     * << 5) - hash equals 31 * hash. For "ab": 'a' gives 97, then 98 + 97 * 31 = 3105. An empty
     * string gives 0. The result is used directly as an ARGB color int.
     */
    private int stringHash(String val) {
        int hash = 0;
        for (int i = 0; i < val.length(); i++) {
            hash = val.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * Fills the nutrient table from the item's nutrient list, matching each nutrient code by
     * substring. The checks run in order, so a code containing "CHO" is treated as carbohydrate
     * even if it also contains a later pattern. Mass values show amount and unit per 100 g and per
     * portion; energy values show the per-100 amount alone.
     */
    private void showNutrition(MenuItemInfo menuItemInfo) {
        for (NutrientValue nutrientValue : menuItemInfo.getNutrientInfo()) {
            if (nutrientValue.getNutrientCode().contains("CHO")) {
                ((TextView) findViewById(R.id.carbohydrates_pg)).setText(roundTo(nutrientValue.getAmountPer100().getValue(), 0) + "" + nutrientValue.getAmountPer100().getUnit());
                ((TextView) findViewById(R.id.carbohydrates_pan)).setText(roundTo(nutrientValue.getAmountPerPort().getValue(), 0) + "" + nutrientValue.getAmountPerPort().getUnit());
            } else if (nutrientValue.getNutrientCode().contains("FAT")) {
                ((TextView) findViewById(R.id.fat_pg)).setText(roundTo(nutrientValue.getAmountPer100().getValue(), 0) + "" + nutrientValue.getAmountPer100().getUnit());
                ((TextView) findViewById(R.id.fat_pan)).setText(roundTo(nutrientValue.getAmountPerPort().getValue(), 0) + "" + nutrientValue.getAmountPerPort().getUnit());
            } else if (nutrientValue.getNutrientCode().contains("PRO")) {
                ((TextView) findViewById(R.id.proteins_pg)).setText(roundTo(nutrientValue.getAmountPer100().getValue(), 0) + "" + nutrientValue.getAmountPer100().getUnit());
                ((TextView) findViewById(R.id.proteins_pan)).setText(roundTo(nutrientValue.getAmountPerPort().getValue(), 0) + "" + nutrientValue.getAmountPerPort().getUnit());
            } else if (nutrientValue.getNutrientCode().contains("ENERKJ")) {
                ((TextView) findViewById(R.id.ekjvalue)).setText(String.valueOf(roundTo(nutrientValue.getAmountPer100().getValue(), 0)));
            } else if (nutrientValue.getNutrientCode().contains("ENERKCAL")) {
                ((TextView) findViewById(R.id.ekcvalue)).setText(String.valueOf(roundTo(nutrientValue.getAmountPer100().getValue(), 0)));
            }
            ((TextView) findViewById(R.id.wvalue)).setText(roundTo(menuItemInfo.getTotalWeight().getValue(), 0) + " g");
        }
    }

    /**
     * Fills the "my review" card from one rating and wires its edit and delete buttons. It is
     * called both from refreshRatings and directly with a freshly returned rating.
     */
    private void showReview(MealRating latestRating) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault());
        final ImageView color = findViewById(R.id.writerColor);
        TextView writer = findViewById(R.id.writerName);
        TextView personLetter = findViewById(R.id.personFirstLetter);
        TextView review = findViewById(R.id.review);
        RatingBar ratingBar = findViewById(R.id.ratingBar3);
        TextView dateView = findViewById(R.id.reviewDate);
        Button editReviewView = findViewById(R.id.edit_review);
        Button deleteReviewView = findViewById(R.id.delete_review);
        // The avatar shows the rater's first character; a rater name of length zero would throw
        // here.
        personLetter.setText(latestRating.getRater().substring(0, 1));
        // The avatar color comes from the MD5 of the user id, so the same user always gets the
        // same color. The letter color is then picked for contrast against it.
        int color1 = stringHash(md5(latestRating.getUser()));
        personLetter.setTextColor(contrastTextColor(color1));
        tintImage(color, color1);
        writer.setText(latestRating.getRater());
        // Empty review text hides the text view instead of leaving a blank gap.
        if (latestRating.getRatingDetails().isEmpty()) {
            review.setVisibility(View.GONE);
        } else {
            review.setVisibility(View.VISIBLE);

        }
        review.setText(latestRating.getRatingDetails());
        ratingBar.setRating(latestRating.getRatingStars());
        dateView.setText(dateFormat.format(latestRating.getDate()));
        // One-element array so the anonymous listener can change the flag. Deleting needs two
        // taps: the first only changes the button text. Each call to showReview creates a new
        // flag, so reopening the card asks again.
        final boolean[] deleteOK = {false};
        deleteReviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!deleteOK[0]) {
                    deleteOK[0] = true;
                    deleteReviewView.setText(getString(R.string.click_again_to_delete));
                } else {
                    // Both buttons stay disabled until the server answers; deleteReview's
                    // callbacks re-enable them.
                    deleteReviewView.setText(getString(R.string.deleting));
                    deleteReviewView.setEnabled(false);
                    editReviewView.setEnabled(false);
                    deleteReview(MenuItemActivity.this, latestRating);
                }
            }
        });
        editReviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the rating screen in edit mode with the current stars as a float and the
                // full rating object; the result returns through addRatingLauncher with "edit"
                // set.
                Intent intent = new Intent(MenuItemActivity.this, AddRatingActivity.class);
                intent.putExtra("edit", true);
                intent.putExtra("meal", menuItem);
                intent.putExtra("rating", (float) latestRating.getRatingStars());
                intent.putExtra("ratingObject", latestRating);
                addRatingLauncher.launch(intent);
            }
        });
    }

    /**
     * Shows a retry dialog for a failed OAuth authorization. Success or a new password leads to
     * signIn, while redirect and retry both restart authorization with the account's settings.
     */
    private void showAuthError(HashMap errors) {
        SchoolAccount account = session.getCurrentAccount();
        SessionDialogs.showRetryDialog(MenuItemActivity.this, errors, new SessionDialogs.SessionCallback() {
            @Override
            public void onSuccess() {
                signIn();
            }

            @Override
            public void onPasswordEntered(String password) {
                session.setPassword(password, account);
                signIn();
            }

            @Override
            public void onRedirect() {
                startAuthorization(session.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {

            }

            @Override
            public void onRetry(View retry) {
                startAuthorization(session.getSettings(account));
            }

        });
    }

    // one slide transition from the end edge, used for entering and leaving
    public void setupTransitions() {
        Slide slideOut = new Slide();
        slideOut.setSlideEdge(Gravity.END);
        slideOut.setDuration(400);
        slideOut.setInterpolator(new AccelerateDecelerateInterpolator());
        getWindow().setExitTransition(slideOut);
        getWindow().setEnterTransition(slideOut);
    }

    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState authState) {
        // The new authorization state is stored on the account before signIn, so the session check
        // can use it.
        session.setAuthState(session.getCurrentAccount(), authState);
        signIn();
    }

    @Override
    public void onAuthError(AuthorizationException errorException, HashMap<String, String> logs) {
        super.onAuthError(errorException, logs);
        // The dialog touches views, so it is posted to the UI thread.
        runOnUiThread(() ->
                showAuthError(logs)
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window transitions and the theme are applied before setContentView, so the layout is
        // inflated with the chosen theme.
        setupTransitions();
        session = AccountRepository.getInstance(MenuItemActivity.this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_menu_item);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        api = WilmaClient2.getInstance(MenuItemActivity.this);
        mealImage = findViewById(R.id.mealImage);
        mealText = findViewById(R.id.mealtext);
        nutritionChart = findViewById(R.id.chart);
        componentsList = findViewById(R.id.components);
        averageRatingBar = findViewById(R.id.ratingBar2);
        reviewsList = findViewById(R.id.reviews);
        averageRatingText = findViewById(R.id.rating);
        // The adapter holds the shared reviews list and is attached before any ratings are loaded;
        // refreshRatings later fills the list.
        reviewAdapter = new FoodReviewAdapter(reviews, new AvatarRepository(this), session);
        reviewsList.setAdapter(reviewAdapter);
        reviewsList.setLayoutManager(new LinearLayoutManager(this));
        // Without extras no dish is loaded and menuItem stays null. The intent is expected to
        // carry "menuitem", "tableID" and optionally "ratings".
        if (intent.getExtras() != null) {

            menuItem = (MenuItem2) intent.getSerializableExtra("menuitem");
            tableId = intent.getStringExtra("tableID");
            // Picasso loads both images asynchronously into their views, with URLs built from the
            // menu item.
            Picasso.get()
                    .load((MenuUrls.mealImageUrl(menuItem)))
                    .into(mealImage);
            Picasso.get()
                    .load((MenuUrls.mealChartUrl(menuItem)))
                    .into(nutritionChart);
            mealText.setText(menuItem.getDisplayName());
            componentsList.setLayoutManager(new LinearLayoutManager(this));
            componentsList.setAdapter(new TextAdapter(this, menuItem.getComponents()));
            // Ratings are computed only when the table was passed in; otherwise the rating views
            // stay as laid out.
            if (intent.hasExtra("ratings")) {
                ratings = (FoodTable) intent.getSerializableExtra("ratings");
                try {
                    refreshRatings();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            showNutrition(menuItem.getMenuItemInfo());
        }
    }

    /**
     * Recomputes the rating section from the local table. Ratings are looked up under the hash of
     * the dish's display name. Every rating counts toward the average, but only other users'
     * ratings go into the list; the first rating from the current user fills the "my review" card
     * instead. With no such rating, the add-review bar is shown and wired to launch
     * AddRatingActivity.
     */
    public void refreshRatings() throws URISyntaxException, NoSuchAlgorithmException {
        final String mealId = Digests.hashKey(menuItem.getDisplayName());
        int ratingCount = 0;
        double ratingAmount = 0.0;
        ChildProfile profile = session.getMergedCurrentProfile();
        reviews.clear();
        MealRating myReview = null;
        // LOAD USER MEAL REVIEWS
        if (ratings.getRatings().containsKey(mealId)) {
            List<MealRating> mealReviews = ratings.getRatings().get(mealId);
            if (mealReviews != null) {
                for (MealRating mealReview : mealReviews) {
                    ratingCount += 1;
                    ratingAmount += mealReview.getRatingStars();
                    // the current user's own review is shown apart from the list
                    if (!mealReview.getUser().equals(profile.getPrimusId() + ":" + WilmaClient2.encodeServerUrl(profile.getOrigServerUrl()))) {
                        reviews.add(mealReview);
                    } else {
                        if (myReview == null) {
                            myReview = mealReview;
                        }
                    }
                }
            }
        }
        // The average is rounded half-up to one decimal. For example, stars 5, 4, 4 sum to 13; 13
        // / 3 = 4.333… becomes 4.3. When the total is 0.0 (no ratings, or only zero-star ones),
        // "no reviews" is shown and the bar is hidden.
        if (ratingAmount > 0.0) {
            BigDecimal bigDecimal = new BigDecimal(ratingAmount / ratingCount)
                    .setScale(1, BigDecimal.ROUND_HALF_UP);
            averageRatingBar.setRating(bigDecimal.floatValue());
            averageRatingText.setText(bigDecimal.toPlainString());
            averageRatingText.setTextSize(30);
            averageRatingBar.setVisibility(View.VISIBLE);
        } else {
            averageRatingText.setTextSize(14);
            averageRatingText.setText(getString(R.string.no_reviews));
            averageRatingBar.setVisibility(View.GONE);
        }
        final View myReviewLayout = findViewById(R.id.myReview_layout);
        final View addReviewLayout = findViewById(R.id.addReview_layout);

        if (myReview != null) {
            addReviewLayout.setVisibility(View.GONE);
            myReviewLayout.setVisibility(View.VISIBLE);
            showReview(myReview);
        } else {
            addReviewLayout.setVisibility(View.VISIBLE);
            myReviewLayout.setVisibility(View.GONE);
            RatingBar ratingBar = findViewById(R.id.ratingBar4);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // The bar is disabled before launching, so further change events, including
                    // the reset to zero in addRatingLauncher, do not open a second rating screen;
                    // the launcher callback re-enables it.
                    if (ratingBar.isEnabled()) {
                        ratingBar.setEnabled(false);
                        Intent intent = new Intent(MenuItemActivity.this, AddRatingActivity.class);
                        intent.putExtra("meal", menuItem);
                        intent.putExtra("rating", rating);
                        addRatingLauncher.launch(intent);
                    }
                }
            });
        }
        reviewAdapter.refresh();
    }

    /**
     * Action run from a snackbar button, receiving the clicked view.
     */
    private interface ActionCallback {
        void onAction(View nextView);
    }
}
