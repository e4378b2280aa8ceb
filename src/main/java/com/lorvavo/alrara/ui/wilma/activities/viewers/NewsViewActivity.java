/*
 * Shows one news post passed in the launching Intent. It fills in the title, description and
 * creator line. A NewsLoadTask then shows any locally stored copy of the post in the WebView and
 * asks WilmaClient2 to fetch the current version. The fetch answers through the NewsCallback
 * methods: displayNews shows the post again and starts a MarkReadTask that saves it through
 * NewsDao, while onNewsRequired opens a session dialog whose callbacks retry the fetch, re-check
 * the session, store a password or start authorization. The methods share the account, role,
 * credentials and news fields, and credentials must be set in onCreate before the first loadNews,
 * because the fetch reads the server URL and cookies from it.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import account.AccountRepository;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.base.SignInActivity2;

import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;

import account2.SchoolAccount;

import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Post;
import app.model2.Role;

import app.session.SessionDialogs;

import app.wilma.WilmaClient2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mfa.MfaDialog;

import password.PasswordDialog;

import news.NewsDao;

import net.openid.appauth.AuthorizationException;

import roles.RoleStore;

import html.ContentDecoder;

import actions.NewsAction;

public class NewsViewActivity extends SignInActivity2
        implements WilmaClient2.NewsCallback {
    private final String tag = getClass().getSimpleName();
    private Toolbar toolbar;
    private TextView titleView;
    private WilmaClient2 client;
    /**
     * The post on screen. displayNews replaces it with the fetched version, and every retry path
     * passes this field back to loadNews.
     */
    private Post news;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Holds only the most recently started task, first a NewsLoadTask and later a MarkReadTask, so
     * onDestroy cancels whichever was started last.
     */
    private AsyncTask loadTask;
    private NewsDao newsRepository;
    /**
     * Profile whose server URL and cookies loadNews sends. It is rebuilt after each successful
     * session check, authorization or password entry, so later fetches use fresh cookies.
     */
    private ChildProfile credentials;
    private AccountRepository wilma;
    private SchoolAccount account;
    private Role role;
    /**
     * Set when the Intent carries an "account" extra; reloadNews then keeps that account and role
     * instead of switching to the repository's current account.
     */
    private boolean nonStandardAuth = false;

    /**
     * The warning view appears only when all three substrings occur together in one of the checked
     * texts; one match alone is not enough.
     */
    public static final String[] warningKeywords = {"häiriö", "mobiilisovellu", "työjärjesty"};

    @Override
    public void onBackPressed() {
        // Finishes directly; the toolbar's close icon also routes here.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, since views inflated afterwards take their
        // styling from the theme in force at that moment.
        ThemeUtils.applyTheme(this);
        setupSlideTransition();
        setContentView(R.layout.activity_news_view);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.title);
        // Setup wilma client
        client = WilmaClient2.getInstance(this);
        newsRepository = new NewsDao(this);
        webView = findViewById(R.id.newsContent);
        progressBar = findViewById(R.id.newsProgressBar);
        vismaWarning = findViewById(R.id.vismaWarning);
        wilma = AccountRepository.getInstance(this);

        setTitle(R.string.announcement);
        Intent incoming = getIntent();
        // Without a "news" extra there is nothing to show, so the else branch finishes the
        // activity.
        if (incoming.getExtras() != null && incoming.hasExtra("news")) {
            news = (Post) incoming.getSerializableExtra("news");
            if (news.getTopic() == null) {
                titleView.setText(R.string.wilma_no_name);
            } else {
                titleView.setText(news.getTopic());
            }
            TextView creatorText = findViewById(R.id.newsCreator);
            final TextView descriptionView = findViewById(R.id.newDescription);
            if (news.getDescription() == null || news.getDescription().isEmpty()) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(ContentDecoder.decode(news.getDescription()).getText());
            }
            // The spinner is meant to show while NewsLoadTask reads the stored copy; onPostExecute
            // and the WebView progress callback hide it again.
            progressBar.setVisibility(View.VISIBLE);

            SimpleDateFormat Date1 = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            SimpleDateFormat Date2 = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

            // With both dates set and the start later than creation, wilma_newsdetails gets the
            // creator, the start as day only and the creation as day and time. If the start is
            // missing or not later, wilma_lessondetails gets the creator and the creation time. If
            // creation is missing, wilma_lessondetails gets the not-available text, whatever the
            // start date is.
            creatorText.setText(news.getCreated() != null ? news.getStartDate() != null ? news.getStartDate().getTime() > news.getCreated().getTime() ? getString(R.string.wilma_newsdetails, news.getCreator(), Date2.format(news.getStartDate()), Date1.format(news.getCreated())) : getString(R.string.wilma_lessondetails, news.getCreator(), Date1.format(news.getCreated())) : getString(R.string.wilma_lessondetails, news.getCreator(), Date1.format(news.getCreated())) : getString(R.string.wilma_lessondetails, news.getCreator(), getString(R.string.wilma_not_available)));
            // Defaults to the current account; the branch below replaces it when the Intent names
            // an account.
            account = wilma.getCurrentAccount();
            ChildProfile credentials2;
            // An explicit account means the post belongs to a different login than the current
            // one, so the profile is built from that account, plus the role if one was passed.
            if(incoming.hasExtra("account")) {
                nonStandardAuth = true;
                Account account2 = incoming.getParcelableExtra("account");
                account = new SchoolAccount(account2);
                if (incoming.hasExtra("role")) {
                    this.role = incoming.getParcelableExtra("role");
                }


                if (role != null) {
                    credentials2 = wilma.buildProfileWith(account, role);
                } else {
                    credentials2 = wilma.buildProfile(account);
                }

            }else{
                // Normal path: use the repository's merged profile for the current account.
                credentials2 = wilma.getMergedCurrentProfile();
            }
            credentials = credentials2;
            try {
                // Records which auth path was taken for crash reports; any exception is swallowed
                // so reporting can never stop the screen from opening.
                FirebaseCrashlytics.getInstance().setCustomKey("nonStandardAuth", nonStandardAuth);
            } catch (Exception ignored) {
            }

            // Runs only after credentials is set, because onPostExecute ends by calling loadNews.
            loadTask = new NewsLoadTask(news).execute();
        } else {
            finish();
        }

        // Runs on both branches, including after finish(); onDestroy unregisters the receiver in
        // either case.
        registerMessageReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.print, menu);
        return false;
    }

    private ReceiverRegistry broadcastManager;
    private BroadcastReceiver messageReceiver;

    @Override
    public void onDestroy() {
        // The registration check keeps onDestroy from unregistering a receiver that was never
        // registered.
        if (messageReceiver != null && broadcastManager != null && broadcastManager.isRegistered(messageReceiver)) {
            broadcastManager.unregister(messageReceiver);
        }
        if (loadTask != null) {
            // cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute,
            // so a destroyed activity's views are not touched.
            loadTask.cancel(true);
        }
        super.onDestroy();
    }


    private void registerMessageReceiver() {
        broadcastManager = new ReceiverRegistry(this);
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts that carry a "message" extra lead to the snackbar; others are
                // ignored.
                if (intent.hasExtra("message")) {
                    // Offer to open the newly received message
                    AppUtils.showSnackbarWithAction(findViewById(android.R.id.content), getString(R.string.wilma_new_message_owc), getString(R.string.wilma_open_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Forwards the message, position, cookies, server and "me" extras
                            // unchanged, so the viewer gets the same session data the broadcaster
                            // supplied.
                            Intent intent2 = new Intent(NewsViewActivity.this, MessageViewer.class);
                            intent2.putExtra("message", intent.getSerializableExtra("message"));
                            intent2.putExtra("position", intent.getStringExtra("position"));
                            intent2.putExtra("wilmaCookies", intent.getStringExtra("wilmaCookies"));
                            intent2.putExtra("wilmaServer", intent.getStringExtra("wilmaServer"));
                            intent2.putExtra("me", intent.getSerializableExtra("me"));
                            startActivity(intent2);
                        }
                    }, 5600);
                }
            }
        };
        // Only broadcasts with this action reach the receiver.
        final IntentFilter intentFilter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        broadcastManager.register(messageReceiver, intentFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    private View vismaWarning;

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the spinner each time the screen comes back to the foreground, including the first
        // resume right after onCreate.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Re-checks the session, then fetches again. On success the form fields are written, the new
     * cookies are stored under allKeys[5] for the account in use, credentials are rebuilt from
     * that account, and loadNews runs with them.
     */
    private void reloadNews() {
        wilma.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String wilmaCookies, LoginResponse response, int statusCode) {
                WilmaFormUtils.writeFormFields(response, wilma, new RoleStore(NewsViewActivity.this));
                // With an explicit account, the cookies and profile stay tied to that account and
                // its role. Otherwise they follow the repository's current account, which is also
                // copied into the account field.
                if (nonStandardAuth) {
                    wilma.putUserData(AuthenticatorService.allKeys[5], wilmaCookies, account);
                    credentials = wilma.buildProfileWith(account, role);
                } else {
                    wilma.putUserData(AuthenticatorService.allKeys[5], wilmaCookies, wilma.getCurrentAccount());
                    credentials = wilma.getMergedCurrentProfile();
                    account = wilma.getCurrentAccount();
                }
                loadNews(news);
            }

            @Override
            public void onError(HashMap<String, String> server, int statusCode) {

            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int statusCode) {

            }
        });
    }

    /**
     * Returns true only if every keyword is a substring of input, matched case-sensitively; an
     * empty keyword array gives true. Example: "abc def" with {"abc","xyz"} returns false at
     * "xyz".
     */
    public static boolean containsAllKeywords(String input, String[] keywords) {
        for (String keyword : keywords) {
            if (!input.contains(keyword)) {
                return false; // Return immediately if any keyword is not found
            }
        }
        return true; // All keywords are found
    }


    /**
     * Blocking, cancelable dialog used when no stored copy is on screen. Dismissing it or
     * cancelling the password dialog finishes the activity, since there would be nothing to show.
     */
    private void showAuthDialog(HashMap<String, String> server, int statusCode) {
        if (getWindow() == null) {
            return;
        }
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so the dialog is always created on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionDialogs.showCancelableRetryDialog(NewsViewActivity.this, server, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        // Retries with the current credentials, unlike onSuccess, which re-checks
                        // the session first.
                        loadNews(news);
                    }

                    @Override
                    public void onSuccess() {
                        reloadNews();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        wilma.setPassword(password, account);
                        reloadNews();
                    }

                    @Override
                    public void onRedirect() {
                        // Starts the OpenID flow with this account's settings; the result arrives
                        // in onAuthSuccess or onAuthError.
                        startAuthorization(wilma.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                finish();
                            }

                            @Override
                            public void onSuccess() {
                                // Built from the account alone; any role passed in the Intent is
                                // not used on this path.
                                credentials = wilma.buildProfile(account);
                                loadNews(news);
                            }
                        }, account);
                    }

                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Uses the same dialog as showAuthDialog, but retry and the password dialog's success restart
     * authorization rather than fetching, because the failure came from the authorization step
     * itself.
     */
    @Override
    public void onAuthError(AuthorizationException ex, HashMap<String, String> server) {
        super.onAuthError(ex, server);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionDialogs.showCancelableRetryDialog(NewsViewActivity.this, server, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startAuthorization(wilma.getSettings(account));
                    }

                    @Override
                    public void onSuccess() {
                        reloadNews();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        wilma.setPassword(password, account);
                        reloadNews();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(wilma.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                NewsViewActivity.this.finish();
                            }

                            @Override
                            public void onSuccess() {
                                // Credentials are rebuilt before authorization restarts;
                                // onAuthSuccess then re-checks the session and rebuilds them
                                // again.
                                credentials = wilma.buildProfile(account);
                                startAuthorization(wilma.getSettings(account));
                            }
                        }, account);
                    }

                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Saves the fetched post through NewsDao on a background thread. An IOException is only
     * printed, and the task always returns null.
     */
    private class MarkReadTask extends AsyncTask<String, Void, String> {
        private final Post post;

        public MarkReadTask(Post post) {
            this.post = post;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Reads the account and credentials fields when it runs, not when it was created.
                newsRepository.saveOrUpdateContent(post, account, credentials);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Reads the stored copy of the post off the main thread and shows it before the network fetch
     * starts, so previously opened posts appear at once.
     */
    private class NewsLoadTask extends AsyncTask<String, Void, String> {
        private final Post post;

        public NewsLoadTask(Post post) {
            this.post = post;
        }

        @Override
        protected String doInBackground(java.lang.String... strings) {
            // Returns null when nothing is stored; onPostExecute turns that into the not-available
            // text.
            if (newsRepository.hasContent(post, account, credentials)) {
                return newsRepository.getContentFile(post, account, credentials);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (post != null) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                if(s == null) {
                    s = getString(R.string.wilma_not_available);
                }
                // Wraps the body in a page whose text and table borders are white in dark mode,
                // with link colouring added, and black otherwise. The transparent background set
                // below lets the app theme show through.
                String str = ThemeUtils.isDarkMode(NewsViewActivity.this) ? "<html><head><style type=\"text/css\">body{color: white;}\ntd {white-space:nowrap; border:1px solid white; color: white;}\ntable {border:1px solid white; color: white;}\n a {color:#f8c90f; text-decoration:none}\n </style></head><body>" + s + "</body></html>" : "<html><head><style type=\"text/css\">body{color: black;}\ntd {white-space:nowrap; border:1px solid black; color: black;}\ntable {border:1px solid black; color: black;}\n</style></head><body>" + s + "</body></html>";

                boolean showWarning = false;
                // Checks the decoded plain text of the content as it is, and the description and
                // topic lowercased, against the warning keywords.
                if ((s != null && containsAllKeywords(ContentDecoder.decode(s).getText(), warningKeywords)) || (post.getDescription() != null && containsAllKeywords(post.getDescription().toLowerCase(), warningKeywords)) || (post.getTopic() != null && containsAllKeywords(post.getTopic().toLowerCase(), warningKeywords))) {
                    showWarning = true;
                }

                vismaWarning.setVisibility(showWarning ? View.VISIBLE : View.GONE);
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                webView.setBackgroundColor(Color.TRANSPARENT);
                // With a null base URL, relative links in the content have no base to resolve
                // against.
                webView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
                webView.setVisibility(View.VISIBLE);
            }
            // Always asks the server for the current version after showing any stored copy, even
            // if the task found nothing.
            loadNews(news);
        }
    }

    @Override
    public void onNewsListLoaded(List<Post> newsList, int statusCode) {

    }

    @Override
    public void onNewsChanged(Post post, int statusCode, NewsAction action) {

    }

    /**
     * Needs credentials to be non-null. The answer arrives through displayNews or onNewsRequired
     * on this activity.
     */
    public void loadNews(Post post) {
        client.fetchNews(
                this,
                credentials.getWilmaServerUrl(),
                credentials.getCookies(),
                post
        );
    }

    @Override
    public void displayNews(Post post, final int statusCode) {
        // Keeps the fetched version so later retries and onNewsRequired work with it.
        news = post;
        String str = ThemeUtils.isDarkMode(NewsViewActivity.this) ? "<html><head><style type=\"text/css\">body{color: white;}\ntd {white-space:nowrap; border:1px solid white; color: white;}\ntable {border:1px solid white; color: white;}\n a {color:#f8c90f; text-decoration:none}\n </style></head><body>" + post.getContentHtml() + "</body></html>" : "<html><head><style type=\"text/css\">body{color: black;}\ntd {white-space:nowrap; border:1px solid black; color: black;}\ntable {border:1px solid black; color: black;}\n</style></head><body>" + post.getContentHtml() + "</body></html>";

        boolean showWarning = false;
        if ((post.getContentHtml() != null && containsAllKeywords(ContentDecoder.decode(post.getContentHtml()).getText(), warningKeywords)) || (post.getDescription() != null && containsAllKeywords(post.getDescription().toLowerCase(), warningKeywords)) || (post.getTopic() != null && containsAllKeywords(post.getTopic().toLowerCase(), warningKeywords))) {
            showWarning = true;
        }

        vismaWarning.setVisibility(showWarning ? View.VISIBLE : View.GONE);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Shows the spinner while the page renders and hides it at 100 percent, when the WebView
        // is also made visible.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
        // Each successful fetch saves the post; this replaces the NewsLoadTask reference, which
        // has already finished.
        loadTask = new MarkReadTask(post).execute();
    }

    /**
     * Less intrusive timed retry shown over the content view. It has no dismiss callback, so the
     * screen stays open with the stored copy still visible.
     */
    private void showAuthFragment(HashMap<String, String> server) {
        if (getWindow() == null) {
            return;
        }
        SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), server, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                loadNews(news);
            }

            @Override
            public void onSuccess() {
                reloadNews();
            }

            @Override
            public void onPasswordEntered(String password) {
                wilma.setPassword(password, account);
                reloadNews();
            }

            @Override
            public void onRedirect() {
                startAuthorization(wilma.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {
                        finish();
                    }

                    @Override
                    public void onSuccess() {
                        credentials = wilma.buildProfile(account);
                        loadNews(news);
                    }
                }, account);
            }
        });
    }

    /**
     * Chooses the prompt by whether a copy of the post is stored for the repository's current
     * account. Without one, the blocking dialog appears; with one, the timed retry appears, since
     * content is already on screen.
     */
    @Override
    public void onNewsRequired(HashMap<String, String> server, int statusCode) {
        if (!(newsRepository.hasContent(news, wilma.getCurrentAccount(), credentials))) {
            showAuthDialog(server, statusCode);
        } else {
            showAuthFragment(server);
        }
    }

    /**
     * Slides from the end edge, which getAbsoluteGravity turns into right or left according to the
     * layout direction. The same 400 ms transition serves for both entering and exiting.
     */
    public void setupSlideTransition() {
        Slide slideTransition = new Slide();

        slideTransition.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.END, getResources().getConfiguration().getLayoutDirection()));
        slideTransition.setDuration(400);
        slideTransition.setInterpolator(new AccelerateDecelerateInterpolator());

        getWindow().setExitTransition(slideTransition);
        getWindow().setEnterTransition(slideTransition);
    }

    /**
     * Saves the new authorization state for the account in use, then repeats the session check and
     * fetch through reloadNews.
     */
    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState state) {
        wilma.setAuthState(this.account, state);
        reloadNews();
    }
}
