/*
 * Shows one meal from a food table, with its dishes, markings, average star rating and the
 * signed-in user's own review, and lets that user add, edit or delete the review. The rating map
 * handed in through the intent is keyed by meal title and is updated in place after each change,
 * and loadReviews then recomputes everything from it. Adding and editing go through
 * AddRatingActivity and the launcher callback, while deleting goes through WilmaClient2. Session
 * errors from a delete lead into startLogin, and from there into the sign-in, password and
 * authorization dialogs, which call startLogin again.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SignInActivity2;
import app.chat.WilmaFormUtils;
import app.chat.ProviderKeys;
import app.chat.ThemeUtils;
import app.dialog.AppUtils;
import app.dialog.SheetDialog;
import app.menu4.Category;
import app.menu4.Meal;
import app.menu4.MealPlan;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import app.session.SessionDialogs;
import app.ui.menu.MarkingAdapter;
import app.wilma.WilmaClient2;
import app.wilma.adapters.FoodReviewAdapter;

import account.AccountRepository;
import account2.SchoolAccount;
import avatar.AvatarRepository;
import mfa.MfaDialog;
import password.PasswordDialog;
import roles.RoleStore;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.snackbar.Snackbar;

import com.google.gson.Gson;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.text.HtmlCompat;
import json.JsonObjectWrapper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

/**
 * Calls setResult(1) after any successful add, edit or delete, so the caller can tell that the
 * ratings changed.
 */
public class MenuItemActivity extends SignInActivity2 {

    private final String logTag = getClass().getSimpleName();
    private RatingBar ratingBar;
    private TextView ratingText;
    private TextView mealText;
    private RecyclerView detailsList;
    private RecyclerView reviewsList;
    private FoodReviewAdapter reviewAdapter;
    private RecyclerView markingsList;
    /**
     * Backing list of the review adapter: loadReviews clears and refills this same instance, and
     * the adapter is then told that its data changed. It holds only other users' reviews.
     */
    private final List<MealRating> reviewItems = new ArrayList<>();
    private MealPlan menuItem;
    private AccountRepository accountManager;
    private WilmaClient2 reviewRepository;
    /**
     * Ratings of all meals keyed by meal title. This object arrives in the intent and is changed
     * locally after each add, edit or delete rather than reloaded from the server.
     */
    private FoodTable ratings;

    /*************************
     * Views
     */
    private View extraInfoView;
    private final List<Category> markings = new ArrayList<>();
    /**
     * Receives the result of AddRatingActivity. It is started both by a new star tap on the empty
     * rating bar and by the edit button of the user's own review.
     */
    private final ActivityResultLauncher<Intent> addRatingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // A cancelled or data-less result only resets the input bar. The rating map stays
            // untouched.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                View myReviewsLayout = findViewById(R.id.myReview_layout);
                findViewById(R.id.addReview_layout).setVisibility(View.GONE);
                myReviewsLayout.setVisibility(View.VISIBLE);
                MealRating rating = (MealRating) result.getData().getSerializableExtra("rating");
                // The bar is zeroed while it is still disabled, so openAddRating ignores the
                // change event that setRating fires. Enabling it first would start
                // AddRatingActivity again.
                RatingBar ratingBar = findViewById(R.id.ratingBar4);
                ratingBar.setRating(0);
                ratingBar.setEnabled(true);
                bindReview(rating);
                boolean isEdit = result.getData().getBooleanExtra("edit", false);

                try {
                    // A new rating is appended to the list for the meal's title, and the list is
                    // created if the title had none. An edit replaces the entry with the same
                    // rating id at its position, and does nothing if no such entry is found.
                    if (!isEdit) {
                        if (ratings.getRatings().containsKey(menuItem.getTitle())) {
                            ratings.getRatings().get(menuItem.getTitle()).add(rating);
                        } else {
                            List<MealRating> rateList = new ArrayList<>();
                            rateList.add(rating);
                            ratings.getRatings().put(menuItem.getTitle(), rateList);
                        }
                    } else {
                        if (ratings.getRatings().containsKey(menuItem.getTitle())) {
                            int ratingId = -1;
                            for (MealRating ratingObject : ratings.getRatings().get(menuItem.getTitle())) {
                                if (ratingObject.getRatingId().equals(rating.getRatingId())) {
                                    ratingId = ratings.getRatings().get(menuItem.getTitle()).indexOf(ratingObject);
                                    break;
                                }
                            }
                            if (ratingId != -1) {
                                ratings.getRatings().get(menuItem.getTitle()).set(ratingId, rating);
                            }
                        }
                    }
                    // Recomputes the average and the lists from the updated map, so the screen
                    // matches the stored data.
                    loadReviews();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                setResult(1);
            } else {
                RatingBar ratingBar = findViewById(R.id.ratingBar4);
                ratingBar.setRating(0);
                ratingBar.setEnabled(true);
            }
        }

    });

    /**
     * Mutating before setting the filter gives this view its own drawable state, so other views
     * that share the same resource drawable keep their colour.
     */
    private void tintImage(ImageView imageView, int color) {
        Drawable drawable = imageView.getDrawable();
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Shows a 3500 ms snackbar with a retry action that calls back into errorAction. It does
     * nothing once the activity has no window.
     */
    private void showSnackbar(String error, SnackbarAction errorAction) {
        if (getWindow() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), error, 3500);
        snackbar.setAction(R.string.try_again, v -> errorAction.onAction(v));
        snackbar.show();
    }

    /**
     * Like showSnackbar, but its action opens a mail app with the message and the error details in
     * the body. If no app handles the mailto intent, a short notice is shown and errorAction is
     * run instead.
     */
    private void showErrorLogSnackbar(String error, String errorString, SnackbarAction errorAction) {
        if (getWindow() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), error, 3500);
        snackbar.setAction(R.string.send_errorlogs, v -> {
            Intent sendTo = new Intent(Intent.ACTION_SENDTO);
            sendTo.setData(Uri.parse("mailto:help@mail.example" +
                    "?subject=" + Uri.encode(getString(R.string.app_name)) + " 463 error log" +
                    "&body=" + Uri.encode(error + "\n logs: " + errorString)));
            try {
                startActivity(sendTo);
            } catch (ActivityNotFoundException e) {
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_no_mail_app), 3500);
                errorAction.onAction(v);
            }
        });
        snackbar.show();
    }

    /**
     * Returns the MD5 of the string as 32 lowercase hex digits, or null if hashing throws.
     * BigInteger with signum 1 keeps the value positive, and toString(16) drops leading zeros. For
     * example, a digest whose first byte is 0x0a prints 31 digits, and the loop restores the zero.
     */
    private String md5Hex(String message) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(message.getBytes());
            byte[] digestB = md.digest();
            BigInteger bigInt = new BigInteger(1, digestB);
            digest = bigInt.toString(16);
            while (digest.length() < 32) {
                digest = "0" + digest;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * The same 400 ms slide from the right edge serves as both enter and exit transition. onCreate
     * sets it on the window before the layout is inflated.
     */
    public void setupTransitions() {
        Slide transition = new Slide();
        transition.setSlideEdge(Gravity.RIGHT);
        transition.setDuration(400);
        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        getWindow().setExitTransition(transition);
        getWindow().setEnterTransition(transition);
    }

    /**
     * Asks the server to delete the review. The provider stays an empty string unless the review's
     * service type is the dfj type. The server URL, cookies and form role come from the merged
     * current profile at call time.
     */
    private void deleteReview(Context context, MealRating rating) {
        AccountRepository accountControl = AccountRepository.getInstance(context);
        String provider = "";
        if (rating.getServiceType().equals(ProviderKeys.dfjRwType)) {
            provider = ProviderKeys.dfjProvider;
        }
        reviewRepository.deleteRating(new WilmaClient2.ApiCallback() {
            @Override
            public void onError(HashMap<String, String> errors, int statusCode) {
                // Every path first restores the delete button's label and enables both buttons,
                // which the second tap in bindReview had disabled.
                String error, errorString, wilmaLoginError;
                SnackbarAction errorAction;
                Button button = findViewById(R.id.delete_review);
                Button button2 = findViewById(R.id.edit_review);
                button.setText(getString(R.string.delete_review));
                button.setEnabled(true);
                button2.setEnabled(true);
                try {
                    // Checked in order: server JSON error, generic exception, IO, JSON parse, HTTP
                    // status, then any other key. Each branch shows its own snackbar and returns.
                    if (errors.containsKey("error_json")) {
                        JsonObjectWrapper error_json = new JsonObjectWrapper(errors.get("error_json"));
                        // Error ids containing any of these four codes send the user through
                        // re-login rather than a message.
                        if (error_json.getString("id").contains("common-20") ||
                                error_json.getString("id").contains("common-18") ||
                                error_json.getString("id").contains("common-15") ||
                                error_json.getString("id").contains("common-34")) {
                            startLogin();
                        } else if (error_json.getString("id").equals("common-16")) {
                            wilmaLoginError = getString(R.string.wilma_no_schedule);
                            showSnackbar(wilmaLoginError, new SnackbarAction() {
                                @Override
                                public void onAction(View view) {

                                }
                            });
                        } else {
                            wilmaLoginError = getString(R.string.wilma_loginerror_exact, error_json.getString("id"), error_json.getString("message"));
                            showSnackbar(wilmaLoginError, new SnackbarAction() {
                                @Override
                                public void onAction(View view) {

                                }
                            });
                        }
                        return;
                    } else if (errors.containsKey("Exception")) {
                        wilmaLoginError = getString(R.string.wilma_loginerror_exact, "edison-2" + errors.get("Exception"), "");
                        error = wilmaLoginError;
                        errorString = errors.get("stacktrace");
                        errorAction = new SnackbarAction() {
                            @Override
                            public void onAction(View view) {

                            }
                        };
                        showErrorLogSnackbar(error, errorString, errorAction);
                        return;
                    } else if (errors.containsKey("IOException")) {
                        wilmaLoginError = getString(R.string.wilma_loginerror_exact, "edison-1", errors.get("IOException"));
                        showSnackbar(wilmaLoginError, new SnackbarAction() {
                            @Override
                            public void onAction(View view) {

                            }
                        });
                        return;
                    } else if (errors.containsKey("JSONException")) {
                        wilmaLoginError = getString(R.string.wilma_loginerror_exact, "edison-3", errors.get("JSONException"));
                        showSnackbar(wilmaLoginError, new SnackbarAction() {
                            @Override
                            public void onAction(View view) {

                            }
                        });
                        return;
                    } else if (errors.containsKey("status")) {
                        wilmaLoginError = getString(R.string.wilma_loginerror_exact, "w+-srv", errors.get("cause"));
                        showSnackbar(wilmaLoginError, new SnackbarAction() {
                            @Override
                            public void onAction(View view) {

                            }
                        });
                        return;
                    } else {
                        // Only the first key the map yields is reported, since the loop returns
                        // inside its body. An empty map skips the loop and falls through to the
                        // generic message below.
                        for (String error_key : errors.keySet()) {
                            wilmaLoginError = getString(R.string.wilma_loginerror_exact, "edison-3", errors.get(error_key));
                            error = wilmaLoginError;
                            errorString = errors.toString();
                            errorAction = new SnackbarAction() {
                                @Override
                                public void onAction(View view) {

                                }
                            };
                            showErrorLogSnackbar(error, errorString, errorAction);
                            return;
                        }
                    }
                    error = getString(R.string.wilma_something_went_wrong);

                    // Reached only for an empty error map. The log text then carries the status
                    // code, for example "{}, STATUSCODE: 500".
                    errorString = errors.toString() + ", " + "STATUSCODE: " + statusCode;
                    errorAction = new SnackbarAction() {
                        @Override
                        public void onAction(View view) {

                        }
                    };
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = getString(R.string.wilma_unknown_error_exact, "JSONExcept", e.getMessage());

                    errorString = new Gson().toJson(e.getStackTrace());
                    errorAction = new SnackbarAction() {
                        @Override
                        public void onAction(View view) {

                        }
                    };
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    error = getString(R.string.wilma_unknown_error_exact, "IllegStateExcept", e.getMessage());

                    errorString = new Gson().toJson(e.getStackTrace());
                    errorAction = new SnackbarAction() {
                        @Override
                        public void onAction(View view) {

                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                    error = getString(R.string.wilma_unknown_error_exact, "Exception", e.getMessage());

                    errorString = new Gson().toJson(e.getStackTrace());
                    errorAction = new SnackbarAction() {
                        @Override
                        public void onAction(View view) {

                        }
                    };
                }
                showErrorLogSnackbar(error, errorString, errorAction);
            }


            @Override
            public void onSuccess(int statusCode) {

            }

            @Override
            public void onRatingUpdated(MealRating rating, int statusCode) {

            }

            @Override
            public void onRatingAdded(MealRating rating, int statusCode) {

            }

            @Override
            public void onFoodTableLoaded(FoodTable foodTable, int statusCode) {

            }

            // The local list is updated from the rating captured in deleteReview. List.remove
            // matches by equals, and a title whose list had a single entry is removed from the
            // map, so loadReviews then finds no entry for the title at all.
            @Override
            public void onRatingDeleted(int statusCode) {
                setResult(1);
                Button button = findViewById(R.id.delete_review);
                Button button2 = findViewById(R.id.edit_review);
                button.setText(getString(R.string.delete_review));
                button.setEnabled(true);
                button2.setEnabled(true);
                if (ratings.getRatings().containsKey(menuItem.getTitle())) {
                    if (Objects.requireNonNull(ratings.getRatings().get(menuItem.getTitle())).size() > 1) {
                        List<MealRating> rateList = ratings.getRatings().get(menuItem.getTitle());
                        rateList.remove(rating);
                        ratings.getRatings().remove(menuItem.getTitle());
                        ratings.getRatings().put(menuItem.getTitle(), rateList);
                    } else {
                        ratings.getRatings().remove(menuItem.getTitle());
                    }
                }
                try {
                    loadReviews();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }, accountControl.getMergedCurrentProfile().getWilmaServerUrl(), accountControl.getMergedCurrentProfile().getCookies(), accountControl.getMergedCurrentProfile().toFormRole(), rating, provider);

    }

    /**
     * Picks black or white text from a weighted brightness of the background's red, green and blue
     * bytes, using integer arithmetic. Pure white gives (255*299 + 255*587 + 255*114)/1000 = 255,
     * which is at least 120, so the text is black.
     */
    private int textColorFor(int bg) {
        int R = Color.red(bg);
        int G = Color.green(bg);
        int B = Color.blue(bg);

        // perceived brightness decides between black and white text
        return (R * 299 + G * 587 + B * 114) / 1000 >= 120.0 ? Color.BLACK : Color.WHITE;
    }


    /**
     * Rolling string hash: (hash << 5) - hash is hash * 31, and int overflow wraps silently. For
     * "ab": 'a' gives 97, then 98 + 97*31 = 3105.
     */
    private int hashString(String s) {
        int hash = 0;
        for (int i = 0; i < s.length(); i++) {
            hash = s.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * Fills the own-review card. The avatar colour is derived from the user id: MD5 hex, then
     * hashString, then used directly as an ARGB int. For a hash of 3105 the channels are red 0,
     * green 12, blue 33. Brightness is then (12*587 + 33*114)/1000 = 10, so the initial is drawn
     * in white.
     */
    private void bindReview(MealRating rating) {
        SimpleDateFormat fmt = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault());
        ImageView writerColor = findViewById(R.id.writerColor);
        TextView writerName = findViewById(R.id.writerName);
        TextView personFirstLetter = findViewById(R.id.personFirstLetter);
        TextView reviewView = findViewById(R.id.review);
        RatingBar ratingBar3 = findViewById(R.id.ratingBar3);
        TextView reviewDate = findViewById(R.id.reviewDate);
        Button editReview = findViewById(R.id.edit_review);
        Button deleteReview = findViewById(R.id.delete_review);
        personFirstLetter.setText(rating.getRater().substring(0, 1));
        int color = hashString(md5Hex(rating.getUser()));
        personFirstLetter.setTextColor(textColorFor(color));
        tintImage(writerColor, color);

        writerName.setText(rating.getRater());

        if (rating.getRatingDetails().isEmpty()) {
            reviewView.setVisibility(View.GONE);
        } else {
            reviewView.setVisibility(View.VISIBLE);
        }
        reviewView.setText(rating.getRatingDetails());
        ratingBar3.setRating(rating.getRatingStars());
        reviewDate.setText(fmt.format(rating.getDate()));

        // A one-element array lets the click lambda change the flag. The first tap only changes
        // the label to ask for confirmation, and the second tap starts the delete. Nothing resets
        // the flag after an error, so a later single tap on the same binding deletes.
        final boolean[] doneOnce = {false};
        deleteReview.setOnClickListener(view -> {
            if (!doneOnce[0]) {
                doneOnce[0] = true;
                deleteReview.setText(getString(R.string.click_again_to_delete));
                return;
            }
            deleteReview.setText(getString(R.string.deleting));
            deleteReview.setEnabled(false);
            editReview.setEnabled(false);
            deleteReview(this, rating);
        });

        // Edit passes the existing rating object and its stars, and sets "edit" to true. The
        // launcher callback therefore replaces the entry in the map instead of appending it.
        editReview.setOnClickListener(v -> {
            Intent intent = new Intent(MenuItemActivity.this, AddRatingActivity.class);
            intent.putExtra("edit", true);
            intent.putExtra("meal", menuItem);
            intent.putExtra("rating", (float) rating.getRatingStars());
            intent.putExtra("ratingObject", rating);
            addRatingLauncher.launch(intent);
        });
    }

    // add rating stars to review
    private void openAddRating(RatingBar ratingBar, float rating, boolean fromUser) {
        // Serves as the change listener of the empty rating bar. Disabling the bar before
        // launching blocks further launches until the launcher callback re-enables it, and also
        // makes the callback's programmatic reset to zero a no-op here.
        if (ratingBar.isEnabled()) {
            ratingBar.setEnabled(false);
            Intent intent = new Intent(MenuItemActivity.this, AddRatingActivity.class);
            intent.putExtra("meal", menuItem);
            intent.putExtra("rating", rating);
            addRatingLauncher.launch(intent);
        }
    }

    /**
     * Re-checks the session of the current account behind a progress dialog that cannot be
     * cancelled. The account is read once here, so the stored session goes to this account even if
     * the current account changes during the request.
     */
    private void startLogin() {
        SchoolAccount account = accountManager.getCurrentAccount();
        SheetDialog.Builder builder = new SheetDialog.Builder(this);
        new SheetDialog.Builder(this).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog progressDialog = builder.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        progressDialog.show();
        progressDialog.getProgressBar().setIndeterminate(true);
        progressDialog.setCancelable(false);
        accountManager.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String session, LoginResponse loginResponse, int statusCode) {
                WilmaFormUtils.writeFormFields(loginResponse, accountManager, new RoleStore(MenuItemActivity.this));
                progressDialog.getDialog().dismiss();
                // The session is stored under the cookies key of the account that was read before the
                // login started.
                accountManager.putUserData(AuthenticatorService.allKeys[5], session, account);
            }

            @Override
            public void onError(HashMap<String, String> errors, int statusCode) {
                progressDialog.getDialog().dismiss();
                // Retry and a newly entered password both call startLogin again. A redirect starts
                // the external authorization, which comes back through onAuthSuccess, and
                // onAuthSuccess calls startLogin again. Dismissing the dialog closes this screen.
                SessionDialogs.showCancelableRetryDialog(MenuItemActivity.this, errors, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startLogin();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountManager.setPassword(password, accountManager.getCurrentAccount());
                        startLogin();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountManager.getSettings(accountManager.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onSuccess() {
                                // After the password dialog succeeds, the same path as dismissing
                                // is taken, so the activity finishes.
                                onDismiss();
                            }

                            @Override
                            public void onCancelled() {
                            }
                        }, account);
                    }

                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int statusCode) {
            }
        });
    }

    /**
     * Stores the new authorization state on the current account before retrying the session check,
     * so that startLogin can use it.
     */
    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState authState) {
        accountManager.setAuthState(accountManager.getCurrentAccount(), authState);
        startLogin();
    }

    @Override
    public void onAuthError(AuthorizationException exception, HashMap<String, String> error) {
        super.onAuthError(exception, error);
        // The retry dialog is built and shown on the UI thread. Unlike the dialog in startLogin,
        // it has no dismiss path that finishes the activity.
        runOnUiThread(() -> {
            SchoolAccount account = accountManager.getCurrentAccount();
            SessionDialogs.SessionCallback sessionCallback = new SessionDialogs.SessionCallback() {
                @Override
                public void onRetry(View view) {
                    startAuthorization(accountManager.getSettings(account));
                }

                @Override
                public void onSuccess() {
                    startLogin();
                }

                @Override
                public void onPasswordEntered(String password) {
                    accountManager.setPassword(password, account);
                    startLogin();
                }

                @Override
                public void onRedirect() {
                    startAuthorization(accountManager.getSettings(account));
                }

                @Override
                public void onScheduleMissing() {
                    PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onCancelled() {
                        }

                    }, account);
                }

            };
            SessionDialogs.showRetryDialog(MenuItemActivity.this, error, sessionCallback);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent rdata) {
        super.onActivityResult(requestCode, resultCode, rdata);
    }

    /**
     * Order matters here: the account and client singletons and the adapter must exist before
     * loadReviews runs. menuItem must be read from the intent before loadReviews, because the
     * ratings are looked up by its title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTransitions();
        accountManager = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        reviewRepository = WilmaClient2.getInstance(this);
        setContentView(R.layout.activity_menu_item_dfj);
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
        mealText = findViewById(R.id.mealtext);
        detailsList = findViewById(R.id.details);
        detailsList.setVisibility(View.GONE);
        markingsList = findViewById(R.id.markings);
        ratingBar = findViewById(R.id.ratingBar2);
        reviewsList = findViewById(R.id.reviews);
        extraInfoView = findViewById(R.id.extrainfo);
        ratingText = findViewById(R.id.rating);
        reviewAdapter = new FoodReviewAdapter(reviewItems, new AvatarRepository(this), accountManager);
        reviewsList.setAdapter(reviewAdapter);
        // An intent without extras closes the screen at once. Without a "ratings" extra, ratings
        // stays null, and any later loadReviews call then shows no reviews.
        if (intent.getExtras() != null) {
            menuItem = (MealPlan) intent.getSerializableExtra("menuitem");
            if (intent.hasExtra("ratings")) {
                ratings = (FoodTable) intent.getSerializableExtra("ratings");
                try {
                    loadReviews();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            if (intent.hasExtra("markings")) {
                // Markings are copied into this activity's list and shown in a horizontal row.
                markings.addAll((ArrayList<Category>) intent.getSerializableExtra("markings"));
                markingsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                markingsList.setAdapter(new MarkingAdapter(markings));
            }
            reviewsList.setLayoutManager(new LinearLayoutManager(this));
            Gson jsonMapper = new Gson();
            String str = jsonMapper.toJson(menuItem.getItems());
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // Each dish name is parsed as HTML and joined with newlines and no trailing newline.
            // For dishes A, B, C the text is "A\nB\nC". The last-item test uses indexOf, which
            // compares by equals.
            for (Meal detail : menuItem.getItems()) {
                spannableStringBuilder.append(HtmlCompat.fromHtml(detail.getName(), Html.FROM_HTML_MODE_COMPACT));
                if (menuItem.getItems().size() - 1 != menuItem.getItems().indexOf(detail)) {
                    spannableStringBuilder.append("\n");
                }
            }
            mealText.setText(spannableStringBuilder);
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hyv_menuitem, menu);
        return true;
    }

    /**
     * The extra-info toggle flips the visibility of the panel each time it is chosen and still
     * passes the event to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.extrainfo) {
            extraInfoView.setVisibility(extraInfoView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Splits the meal's ratings into other users' reviews and the user's own review. A rating
     * counts as the user's own when its user key equals the profile's primus id, a colon and the
     * encoded original server URL. Only the first such match becomes the own review. Further
     * matches are counted in the average but not listed.
     */
    public void loadReviews() throws URISyntaxException {
        ChildProfile loginProfile = accountManager.getMergedCurrentProfile();
        double totalRating = 0;
        int ratingCount = 0;
        reviewItems.clear();
        MealRating ownReview = null;
        if (ratings != null && ratings.getRatings().containsKey(menuItem.getTitle())) {
            List<MealRating> ratingStrings = ratings.getRatings().get(menuItem.getTitle());
            if (ratingStrings != null) {
                for (MealRating rating : ratingStrings) {
                    ratingCount += 1;
                    totalRating += rating.getRatingStars();
                    if (!rating.getUser().equals(loginProfile.getPrimusId() + ":" + WilmaClient2.encodeServerUrl(loginProfile.getOrigServerUrl()))) {
                        reviewItems.add(rating);
                    } else if (ownReview == null) {
                        ownReview = rating;
                    }
                }
            }
        }
        // The average is rounded half-up to one decimal. Stars 1, 2, 2 give 5/3 = 1.666…, shown as
        // "1.7". Ratings that exist but sum to zero stars show the no-reviews text.
        if (totalRating > 0) {
            BigDecimal bigDecimal = new BigDecimal(totalRating / ratingCount);
            BigDecimal bigDecimalResult = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            ratingBar.setRating(bigDecimalResult.floatValue());
            ratingText.setText(bigDecimalResult.toPlainString());
            ratingText.setTextSize(30);
            ratingBar.setVisibility(View.VISIBLE);
        } else {
            ratingText.setTextSize(14);
            ratingText.setText(getString(R.string.no_reviews));
            ratingBar.setVisibility(View.GONE);
        }
        View myReviewsLayout = findViewById(R.id.myReview_layout);
        View addReviewLayout = findViewById(R.id.addReview_layout);
        // With an own review, the add panel is hidden and the card is bound. Otherwise the add
        // panel's star bar gets openAddRating as its listener, and that listener is attached again
        // on every reload.
        if (ownReview != null) {
            addReviewLayout.setVisibility(View.GONE);
            myReviewsLayout.setVisibility(View.VISIBLE);
            bindReview(ownReview);
        } else {
            addReviewLayout.setVisibility(View.VISIBLE);
            myReviewsLayout.setVisibility(View.GONE);
            RatingBar ratingBar = findViewById(R.id.ratingBar4);
            ratingBar.setOnRatingBarChangeListener(this::openAddRating);

        }
        reviewAdapter.notifyDataSetChanged();
    }

    /**
     * Callback for a snackbar action, which receives the view that was tapped.
     */
    private interface SnackbarAction {
        void onAction(View view);
    }

}
