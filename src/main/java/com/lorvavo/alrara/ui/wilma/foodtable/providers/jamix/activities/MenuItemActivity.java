/*
 * Shows one day's menu entry with its meal lines, the average star rating, the other users'
 * reviews and the current user's own review, and lets the user add, edit or delete that review.
 * onCreate reads the menu, day and rating table from the intent, then refreshRatings splits the
 * table's list for this meal into the shared reviewList and the user's own review. Adding or
 * editing goes through AddRatingActivity via addRatingLauncher, and deleting goes through
 * WilmaClient2. Each path patches the ratings map and calls refreshRatings again. Server errors
 * that need a new session run signIn, whose dialogs may retry, ask for a password, start
 * authorization or finish the activity.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities;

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
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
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

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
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

import app.base.SignInActivity2;

import app.model2.ChildProfile;
import app.model2.MealRating;
import app.model2.LoginResponse;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

import app.dialog.AppUtils;
import app.dialog.SheetDialog;

import app.schedule2.FoodTable;

import food.model.MenuDay;
import food.model.MenuInfo;

import app.model.MenuItem2;

import app.ui.headers.HeaderDetailAdapter;

import app.hashing.HashIds;

import androidx.core.text.HtmlCompat;

import account.AccountRepository;

import account2.SchoolAccount;

import app.wilma.WilmaClient2;

import roles.RoleStore;

import json.JsonObjectWrapper;

import avatar.AvatarRepository;

import app.session.SessionDialogs;

import password.PasswordDialog;

import mfa.MfaDialog;

import androidx.activity.result.contract.ActivityResultContracts;

public class MenuItemActivity extends SignInActivity2 {

    private final String tag = getClass().getSimpleName();

    /**
     * Holds the account, session and profile data. It is set in onCreate and used by every
     * sign-in, delete and refresh path.
     */
    private AccountRepository authStore;
    private TextView mealText;
    private RecyclerView detailsList;
    /**
     * Client that deletes ratings on the server, obtained in onCreate.
     */
    private WilmaClient2 reviewRepository;

    private RatingBar averageRatingBar;

    private TextView ratingText;

    private RecyclerView reviewsList;

    /**
     * Other users' reviews for this meal. The list is owned here and shared with reviewAdapter, so
     * refreshRatings clears and refills it in place and then tells the adapter to refresh.
     */
    private final List<MealRating> reviewList = new ArrayList<>();

    private FoodReviewAdapter reviewAdapter;

    /**
     * Rating table passed in by the caller, keyed by meal hash id. It stays null when the intent
     * has no "ratings" extra, and refreshRatings allows for that.
     */
    private FoodTable ratings;

    /**
     * Menu day whose meals are shown. Together with menu, it builds the hash id key into ratings.
     */
    private MenuDay menuItem;

    private MenuInfo menu;

    /**
     * Uses the same right-edge slide of 400 ms with ease-in-out timing when the window enters and
     * when it exits.
     */
    public void setupTransitions() {
        Slide slide = new Slide();
        slide.setSlideEdge(Gravity.RIGHT);
        slide.setDuration(400);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        getWindow().setExitTransition(slide);
        getWindow().setEnterTransition(slide);
    }

    /**
     * Stores the new authorization state for the current account and then tries the session again
     * with it.
     */
    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState state) {
        authStore.setAuthState(authStore.getCurrentAccount(), state);
        signIn();
    }

    /**
     * The error dialog is posted to the UI thread because the dialog must be built there.
     */
    @Override
    public void onAuthError(AuthorizationException ex, HashMap<String, String> errors) {
        super.onAuthError(ex, errors);
        runOnUiThread(() -> showLoginError(errors));
    }


    /**
     * Checks or renews the current account's session behind a progress sheet that cannot be
     * cancelled. On success it saves the login's form fields and cookies, and on failure it offers
     * retry, password entry, re-authorization or leaving.
     */
    private void signIn() {
        final SchoolAccount account = authStore.getCurrentAccount();
        final SheetDialog.Builder progressBuilder = new SheetDialog.Builder(this);
        final SheetDialog.Builder errorBuilder = new SheetDialog.Builder(this)
                .setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        final SheetDialog.Builder dialog = progressBuilder
                .setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait));
        final SheetDialog progressSheet = dialog.build();
        // The sheet is shown before the session check starts, so the user cannot act while the
        // request runs.
        progressSheet.show();
        progressSheet.getProgressBar().setIndeterminate(true);
        progressSheet.setCancelable(false);
        authStore.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int i) {
                RoleStore roleStore = new RoleStore(MenuItemActivity.this);
                WilmaFormUtils.writeFormFields(loginResponse, authStore, roleStore);
                progressSheet.getDialog().dismiss();
                // Saves the session cookies under one of the authenticator's user-data keys for
                // this account, so later requests from the repository can use them.
                authStore.putUserData(AuthenticatorService.allKeys[5], cookies, account);
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {

            }

            // The progress sheet is dismissed before the choice dialog opens, so the two never
            // stack.
            @Override
            public void onError(HashMap<String, String> errors, int statusCode) {
                progressSheet.getDialog().dismiss();

                // Each choice in this dialog ends in another signIn, an authorization flow whose
                // result comes back through onAuthSuccess or onAuthError, a password prompt, or
                // finishing the activity.
                SessionDialogs.showCancelableRetryDialog(MenuItemActivity.this, errors, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        signIn();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // The entered password is stored for the current account before retrying,
                        // so the next session check can use it.
                        authStore.setPassword(password, authStore.getCurrentAccount());
                        signIn();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(authStore.getSettings(authStore.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // If the password dialog is cancelled, onDismiss runs and the activity
                        // closes.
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

                    // Dismissing the retry dialog closes this screen instead of leaving it without
                    // a session.
                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }
        });

    }

    /**
     * mutate() gives this view its own drawable state, so the tint does not spread to other views
     * that use the same drawable resource.
     */
    private void tintImage(ImageView image, int color) {
        Drawable drawable = image.getDrawable();
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        image.setImageDrawable(drawable);
    }

    private interface ActionCallback {
        void onAction(View view);
    }

    /**
     * Does nothing if the activity has no window. Otherwise it shows the text for 3500 ms with a
     * "try again" action that calls the callback.
     */
    private void showRetrySnackbar(String text, ActionCallback callback) {
        if (getWindow() == null) return;
        Snackbar.make(findViewById(android.R.id.content), text, 3500)
                .setAction(R.string.try_again, callback::onAction).show();
    }

    /**
     * The action builds a mailto intent whose subject names the app and whose body holds the
     * message and the stack text. The callback runs only when no mail app can take that intent.
     */
    private void showErrorLogSnackbar(String text, String stack, ActionCallback callback) {
        if (getWindow() == null) return;
        Snackbar.make(findViewById(android.R.id.content), text, 3500)
                .setAction(R.string.send_errorlogs, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("mailto:support@helpdesk.example?subject=" + Uri.encode(getString(R.string.app_name)) + " 463 error log&body=" + Uri.encode(text + "\n logs: " + stack)));
                        try {
                            startActivity(sendIntent);
                        } catch (ActivityNotFoundException ex) {
                            // With no mail app installed, the user gets a notice instead of a
                            // crash.
                            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_no_mail_app), 3500);
                            callback.onAction(view);
                        }
                    }
                }).show();
    }

    /**
     * Returns the MD5 digest of the string's bytes as lowercase hex, or null if hashing throws.
     */
    private String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            BigInteger bigInt = new BigInteger(1, messageDigest);
            // BigInteger drops leading zero digits. A digest whose first byte is 0x0a prints as 31
            // hex chars, so the loop pads it back to the full 32.
            String hashtext = bigInt.toString(16);
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the given rating on the server with the merged profile's server URL, cookies and
     * form key. On success it removes the rating from the local table and redraws.
     */
    private void deleteReview(Context c, MealRating rating) {
        AccountRepository repository = AccountRepository.getInstance(c);
        String provider = "";

        // The provider is set only for ratings whose service type equals the jamix type key.
        // Otherwise the initial value is sent unchanged.
        if (rating.getServiceType().equals(ProviderKeys.jamixRwType)) {
            provider = ProviderKeys.jamixProvider;
        }

        reviewRepository.deleteRating(new WilmaClient2.ApiCallback() {
            @Override
            public void onRatingUpdated(MealRating rating, int statusCode) {

            }

            @Override
            public void onFoodTableLoaded(FoodTable updatedRatings, int statusCode) {

            }

            @Override
            public void onRatingAdded(MealRating rating, int statusCode) {

            }

            @Override
            public void onRatingDeleted(int statusCode) {
                // Result code 1 reaches the starting activity when this one finishes.
                setResult(1);
                Button deleteReviewButton = findViewById(R.id.delete_review);
                Button editReviewButton = findViewById(R.id.edit_review);
                deleteReviewButton.setText(getString(R.string.delete_review));
                deleteReviewButton.setEnabled(true);
                editReviewButton.setEnabled(true);

                // If the meal has several ratings, only this one is removed from the list. If it
                // was the only one, the meal's key is dropped from the map.
                if (ratings.getRatings().containsKey(rating.getMealId()) && Objects.requireNonNull(ratings.getRatings().get(rating.getMealId())).size() > 1) {
                    List<MealRating> ratingList = ratings.getRatings().get(rating.getMealId());
                    ratingList.remove(rating);
                    ratings.getRatings().remove(rating.getMealId());
                    ratings.getRatings().put(rating.getMealId(), ratingList);
                } else if (ratings.getRatings().containsKey(rating.getMealId())) {
                    ratings.getRatings().remove(rating.getMealId());
                }

                // refreshRatings now finds no own review, so the add-review layout with its rating
                // bar replaces the review card.
                try {
                    refreshRatings();
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            // Both buttons are enabled again first, so the user can retry whatever the error was.
            @Override
            public void onError(HashMap<String, String> errors, int statusCode) {
                Button deleteReviewButton = findViewById(R.id.delete_review);
                Button editReviewButton = findViewById(R.id.edit_review);
                deleteReviewButton.setText(getString(R.string.delete_review));
                deleteReviewButton.setEnabled(true);
                editReviewButton.setEnabled(true);
                try {
                    // A JSON error body is matched by its "id" field. Ids containing common-20,
                    // common-18, common-15 or common-34 start a new sign-in. "common-16" shows the
                    // no-schedule message, and any other id shows its id and message.
                    if (errors.containsKey("error_json")) {
                        JsonObjectWrapper json = new JsonObjectWrapper(errors.get("error_json"));
                        if (json.getString("id").contains("common-20") || json.getString("id").contains("common-18") || json.getString("id").contains("common-15") || json.getString("id").contains("common-34")) {
                            signIn(); // Signs in again
                        } else if (json.getString("id").equals("common-16")) {
                            showRetrySnackbar(getString(R.string.wilma_no_schedule), view -> {
                            });
                        } else {
                            showRetrySnackbar(getString(R.string.wilma_loginerror_exact,
                                    json.getString("id"), json.getString("message")), view -> {
                            });
                        }
                    } else {
                        // Without a JSON body, the first matching key wins, in this order:
                        // Exception, IOException, JSONException, status.
                        if (errors.containsKey("Exception")) {
                            showErrorLogSnackbar(getString(R.string.wilma_loginerror_exact, "edison-2" + errors.get("Exception"), ""), errors.get("stacktrace"), view -> {
                            });
                        } else if (errors.containsKey("IOException")) {
                            showRetrySnackbar(getString(R.string.wilma_loginerror_exact, "edison-1", errors.get("IOException")), view -> {
                            });
                        } else if (errors.containsKey("JSONException")) {
                            showRetrySnackbar(getString(R.string.wilma_loginerror_exact, "edison-3", errors.get("JSONException")), view -> {
                            });
                        } else if (errors.containsKey("status")) {
                            showRetrySnackbar(getString(R.string.wilma_loginerror_exact, "w+-srv", errors.get("cause")), view -> {
                            });
                        } else {
                            // The loop reports only the first key it reaches and then returns. The
                            // general "something went wrong" snackbar below is therefore reached
                            // only when the error map is empty.
                            Iterator<String> iterator = errors.keySet().iterator();
                            while (iterator.hasNext()) {
                                String error = iterator.next();
                                showErrorLogSnackbar(getString(R.string.wilma_loginerror_exact, "edison-3", errors.get(error)), errors.toString(), new ActionCallback() {
                                    @Override
                                    public void onAction(View view) {
                                    }
                                });
                                return;
                            }
                            showErrorLogSnackbar(getString(R.string.wilma_something_went_wrong), errors.toString() + ", STATUSCODE: " + statusCode, new ActionCallback() {
                                @Override
                                public void onAction(View view) {
                                }
                            });

                        }
                    }
                } catch (JSONException e) {
                    // Parsing or handling errors are reported with the exception's stack
                    // serialized to JSON as the log text.
                    e.printStackTrace();
                    showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "JSONExcept", e.getMessage()), new Gson().toJson(e.getStackTrace()), new ActionCallback() {
                        @Override
                        public void onAction(View view) {
                        }
                    });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "IllegStateExcept", e.getMessage()), new Gson().toJson(e.getStackTrace()), new ActionCallback() {
                        @Override
                        public void onAction(View view) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorLogSnackbar(getString(R.string.wilma_unknown_error_exact, "Exception", e.getMessage()), new Gson().toJson(e.getStackTrace()), new ActionCallback() {
                        @Override
                        public void onAction(View view) {
                        }
                    });
                }
            }

            @Override
            public void onSuccess(int statusCode) {

            }
        }, repository.getMergedCurrentProfile().getWilmaServerUrl(),
                repository.getMergedCurrentProfile().getCookies(),
                repository.getMergedCurrentProfile().getFormKey(),
                rating,
                provider);
    }

    /**
     * Picks black or white text by weighted luminance on a 0–255 scale. For example, pure yellow
     * (255, 255, 0) gives (76245 + 149685 + 0) / 1000 = 225, which is 120 or more, so the text is
     * black.
     */
    private int contrastTextColor(int color) {
        // Counting the perceptive luminance - human eye favors green color...
        double luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;

        if (luminance >= 120.0) {
            // bright colors - black font
            return Color.BLACK;
        } else {
            // dark colors - white font
            return Color.WHITE;
        }
    }

    /**
     * Folds the chars as h = c + 31·h, and int overflow wraps around. For example, "ab" gives 97,
     * then 98 + 97·31 = 3105.
     */
    private int stringHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = s.charAt(i) + ((h << 5) - h);
        }
        return h;
    }

    /**
     * Fills the own-review card from the rating and wires its edit and delete buttons. It is
     * called from refreshRatings and from the add or edit result.
     */
    private void showMyReview(MealRating rating) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault());

        ImageView writerColor = findViewById(R.id.writerColor);
        TextView writerName = findViewById(R.id.writerName);
        TextView personFirstLetter = findViewById(R.id.personFirstLetter);
        TextView review = findViewById(R.id.review);
        RatingBar ratingBar = findViewById(R.id.ratingBar3);
        TextView reviewDate = findViewById(R.id.reviewDate);
        Button editReviewButton = findViewById(R.id.edit_review);
        Button deleteReviewButton = findViewById(R.id.delete_review);
        // The avatar shows the first char of the rater's name, so the name must not be empty.
        personFirstLetter.setText(rating.getRater().substring(0, 1));
        // Hashing the user id with MD5 and then stringHash gives the same colour for the same user
        // every time. That int is used directly as the avatar tint, and the letter colour is
        // chosen to contrast with it.
        int hash = stringHash(md5(rating.getUser()));
        personFirstLetter.setTextColor(contrastTextColor(hash));
        tintImage(writerColor, hash);
        writerName.setText(rating.getRater());
        // The text view is hidden when the review has no written text, leaving only the stars and
        // the date.
        if (rating.getRatingDetails().isEmpty()) {
            review.setVisibility(View.GONE);
        } else {
            review.setVisibility(View.VISIBLE);
        }
        review.setText(rating.getRatingDetails());
        ratingBar.setRating(rating.getRatingStars());
        reviewDate.setText(simpleDateFormat.format(rating.getDate()));
        // A one-element array lets the click listener change the flag. Each call to showMyReview
        // starts a new array, so the confirmation resets whenever the card is redrawn.
        boolean[] confirmed = {false};
        deleteReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click only asks for confirmation. The second click disables both
                // buttons and sends the delete, and deleteReview's callbacks enable them again.
                if (!confirmed[0]) {
                    confirmed[0] = true;
                    deleteReviewButton.setText(getString(R.string.click_again_to_delete));
                } else {
                    deleteReviewButton.setText(getString(R.string.deleting));
                    deleteReviewButton.setEnabled(false);
                    editReviewButton.setEnabled(false);
                    deleteReview(MenuItemActivity.this, rating);
                }
            }
        });

        // Opens AddRatingActivity in edit mode with the meal, the menu, the current stars as a
        // float and the rating object. The result comes back through addRatingLauncher.
        editReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuItemActivity.this, AddRatingActivity.class);
                intent.putExtra("edit", true);
                intent.putExtra("meal", menuItem);
                intent.putExtra("menu", menu);
                intent.putExtra("rating", (float) rating.getRatingStars());
                intent.putExtra("ratingObject", rating);
                addRatingLauncher.launch(intent);
            }
        });
    }

    /**
     * Shown after an authorization error. Retry and redirect restart authorization for the
     * account, while success or an entered password lead back to signIn.
     */
    private void showLoginError(HashMap errors) {
        final SchoolAccount account = authStore.getCurrentAccount();
        SessionDialogs.showRetryDialog(this, errors, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                startAuthorization(authStore.getSettings(account));
            }

            @Override
            public void onSuccess() {
                signIn();
            }

            @Override
            public void onPasswordEntered(String password) {
                authStore.setPassword(password, account);
                signIn();
            }

            @Override
            public void onRedirect() {
                startAuthorization(authStore.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {
            }
        });
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * activity result API needs.
     */
    private final ActivityResultLauncher<Intent> addRatingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Only an OK result that carries data counts as a saved review. Any other result just
            // resets the add-review rating bar.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                View myReviewLayout = findViewById(R.id.myReview_layout);
                View addReviewLayout = findViewById(R.id.addReview_layout);
                addReviewLayout.setVisibility(View.GONE);
                myReviewLayout.setVisibility(View.VISIBLE);
                MealRating _rating = (MealRating) result.getData().getSerializableExtra("rating");
                // The bar is set back to 0 while it is still disabled, so the change listener
                // ignores this reset. It is then enabled again for the next rating.
                RatingBar ratingBar = findViewById(R.id.ratingBar4);
                ratingBar.setRating(0f);
                ratingBar.setEnabled(true);
                showMyReview(_rating);
                // The "edit" extra returned by AddRatingActivity decides between appending a new
                // rating and replacing an existing one.
                boolean isEdit = result.getData().getBooleanExtra("edit", false);
                try {
                    // This is the same key that refreshRatings reads, so the patched list is what
                    // the redraw shows.
                    String mealId = HashIds.buildHashId(menu, menuItem);

                    // A new rating is appended to the meal's list, or starts a new one-item list
                    // when the meal had no ratings yet.
                    if (!isEdit) {
                        if (ratings.getRatings().containsKey(mealId)) {
                            ratings.getRatings().get(mealId).add(_rating);
                        } else {
                            List<MealRating> ratingList = new ArrayList<>();
                            ratingList.add(_rating);
                            ratings.getRatings().put(mealId, ratingList);
                        }
                    } else {
                        // An edited rating replaces the entry with the same rating id at its old
                        // position. If no entry matches, the list stays as it is.
                        if (ratings.getRatings().containsKey(mealId)) {
                            int entry = -1;

                            for (MealRating rat : ratings.getRatings().get(_rating.getMealId())) {
                                if (rat.getRatingId().equals(_rating.getRatingId())) {
                                    entry = ratings.getRatings().get(_rating.getMealId()).indexOf(rat);
                                    break;
                                }
                            }

                            if (entry != -1) {
                                ratings.getRatings().get(mealId).set(entry, _rating);
                            }
                        }
                    }
                    // Redrawing recomputes the average and the other-reviews list from the patched
                    // table.
                    refreshRatings();
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // Result code 1 reaches the starting activity when this one finishes.
                setResult(1);
            } else {
                RatingBar ratingBar = findViewById(R.id.ratingBar4);
                ratingBar.setRating(0f);
                ratingBar.setEnabled(true);
            }
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The repositories are fetched before setContentView, and the theme is applied before it
        // too.
        super.onCreate(savedInstanceState);
        setupTransitions();
        authStore = AccountRepository.getInstance(this);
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
        averageRatingBar = findViewById(R.id.ratingBar2);
        reviewsList = findViewById(R.id.reviews);
        ratingText = findViewById(R.id.rating);
        // The adapter holds the shared reviewList, which refreshRatings fills later.
        reviewAdapter = new FoodReviewAdapter(reviewList, new AvatarRepository(this), authStore);
        reviewsList.setAdapter(reviewAdapter);

        // Without extras there is no meal to show, so the activity finishes at once.
        if (intent.getExtras() != null) {
            menuItem = (MenuDay) intent.getSerializableExtra("menuitem");
            menu = (MenuInfo) intent.getSerializableExtra("menu");

            // The rating table is optional. When it is missing, ratings stays null and no ratings
            // are drawn here.
            if (intent.hasExtra("ratings")) {
                ratings = (FoodTable) intent.getSerializableExtra("ratings");
                try {
                    refreshRatings();
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            reviewsList.setLayoutManager(new LinearLayoutManager(this));

            String gson = new Gson().toJson(menuItem.getMeals());
            // display the data in  RecyclerView
            detailsList.setAdapter(new HeaderDetailAdapter(menuItem.getMeals()));
            detailsList.setLayoutManager(new LinearLayoutManager(this));

            SpannableStringBuilder mealTextSpannable = new SpannableStringBuilder();

            // Each meal name goes on its own line, with the meal's diets appended in <i> tags so
            // they show in italics. No newline follows the last item.
            for (MenuItem2 mealItem : menuItem.getMeals()) {
                String itemText = mealItem.getName();

                if (mealItem.getDiets() != null && !mealItem.getDiets().isEmpty()) {
                    itemText = itemText + " <i>" + mealItem.getDiets() + "</i>";
                }

                mealTextSpannable.append(HtmlCompat.fromHtml(itemText, 63));

                if ((menuItem.getMeals().size() - 1) != (menuItem.getMeals().indexOf(mealItem))) {
                    mealTextSpannable.append("\n");
                }
            }

            // set MenuItem on TextView
            mealText.setText(mealTextSpannable);

        } else {
            finish();
        }

    }

    /**
     * Counts every rating for this meal in the average, including the user's own. It puts the
     * other users' ratings into reviewList and shows either the user's review card or the
     * add-review bar.
     */
    public void refreshRatings() throws URISyntaxException, UnsupportedEncodingException, NoSuchAlgorithmException {
        double finalRating = 0;
        int ratingUserCount = 0;
        String mealId = HashIds.buildHashId(menu, menuItem);
        ChildProfile profile = authStore.getMergedCurrentProfile();
        MealRating myReview = null;
        reviewList.clear();
        // A null table, a missing key or a null list all leave the count at zero, so the screen
        // shows "no reviews" and the add-review bar.
        if (ratings != null && ratings.getRatings().containsKey(mealId)) {
            List<MealRating> mealRatings = ratings.getRatings().get(mealId);
            if (mealRatings != null) {
                for (MealRating rating : mealRatings) {
                    ratingUserCount++;
                    finalRating += rating.getRatingStars();
                    // A rating is the user's own when its user field equals the profile's Primus
                    // id, a colon, and the encoded original server URL.
                    if (!rating.getUser().equals(profile.getPrimusId() + ":" + WilmaClient2.encodeServerUrl(profile.getOrigServerUrl()))) {
                        reviewList.add(rating);
                    } else {
                        // If the user has several ratings, only the first becomes the own review,
                        // and the rest appear in neither list.
                        if (myReview == null) {
                            myReview = rating;
                        }
                    }
                }
            }
        }

        // Ratings whose stars add up to 0 are shown as "no reviews", even if some exist.
        if (finalRating > 0) {
            // The mean is rounded half-up to one decimal. Stars 5, 4 and 4 give 13 / 3 = 4.333…,
            // shown as 4.3, and stars 4 and 5 give 4.5.
            BigDecimal averageRating = new BigDecimal(finalRating / (double) ratingUserCount).setScale(1, BigDecimal.ROUND_HALF_UP);
            averageRatingBar.setRating(averageRating.floatValue());
            ratingText.setText(averageRating.toPlainString());
            ratingText.setTextSize(30);
            averageRatingBar.setVisibility(View.VISIBLE);
        } else {
            ratingText.setTextSize(14);
            ratingText.setText(getString(R.string.no_reviews));
            averageRatingBar.setVisibility(View.GONE);
        }

        final View myReviewLayout = findViewById(R.id.myReview_layout);
        View addReviewLayout = findViewById(R.id.addReview_layout);

        if (myReview != null) {
            addReviewLayout.setVisibility(View.GONE);
            myReviewLayout.setVisibility(View.VISIBLE);
            showMyReview(myReview);
        } else {
            addReviewLayout.setVisibility(View.VISIBLE);
            myReviewLayout.setVisibility(View.GONE);
            final RatingBar ratingBar = findViewById(R.id.ratingBar4);
            // The user rates by touching the bar. The new stars then go to AddRatingActivity as
            // the starting value.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
                    // The bar is disabled before launching, so later changes are ignored until the
                    // result callback enables it again, and only one AddRatingActivity opens per
                    // touch.
                    if (ratingBar.isEnabled()) {
                        ratingBar.setEnabled(false);
                        Intent intent = new Intent(MenuItemActivity.this, AddRatingActivity.class);
                        intent.putExtra("meal", menuItem);
                        intent.putExtra("menu", menu);
                        intent.putExtra("rating", rating);
                        addRatingLauncher.launch(intent);
                    }
                }
            });
        }
        // Must run after reviewList is refilled, so the adapter shows the new contents.
        reviewAdapter.refresh();
    }

}
