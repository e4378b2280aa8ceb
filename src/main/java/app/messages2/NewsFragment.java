/*
 * Shows the news list for the current account's merged profile, cached posts first and then a
 * server refresh. onViewCreated wires the views and calls startLoading, whose background task
 * reads the cache: cached posts are shown and refreshed quietly when online, otherwise a refresh
 * runs behind the progress view. Results arrive in onNewsListLoaded, which sorts, shows and saves
 * the posts, or in onNewsRequired, which picks an error dialog or an inline error layout. Sign-in
 * failures go through signIn and the package's callback classes, which reload the profile and
 * retry. A broadcast receiver offers to open newly arrived messages.
 */
package app.messages2;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.wilma.adapters.NewsAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.viewers.NewsViewActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.chat.NetworkUtils;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Post;

import net.openid.appauth.AuthorizationException;

import actions.NewsAction;
import app.wilma.WilmaClient2;
import account.AccountRepository;
import account2.SchoolAccount;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.session.SessionDialogs;
import com.google.gson.Gson;
import mfa.MfaDialog;
import news.NewsDao;
import password.PasswordDialog;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInFragment;

/**
 * Extends the OIDC sign-in fragment so that startSignIn, onTokensReady and showAuthError join
 * sign-in to the news flow; it also serves as the loader's news callback and the adapter's click
 * listener.
 */
public class NewsFragment extends OidcSignInFragment implements WilmaClient2.NewsCallback, NewsAdapter.NewsListener {

    /**
     * Same list object the adapter was given, so it is always cleared and refilled in place, never
     * reassigned, and then notifyDataSetChanged is called.
     */
    private final List<Post> newsItems = new ArrayList<>();
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Package-private because the callback and listener classes in this package read it directly;
     * set in onViewCreated.
     */
    AccountRepository session;
    /**
     * Profile whose server URL and cookies refreshNews sends, and a key of the cache; reassigned
     * after each successful sign-in and by the reload listeners.
     */
    ChildProfile account;
    private WilmaClient2 observationLoader;
    private NewsDao newsCache;
    private NewsAdapter newsAdapter;
    private RecyclerView newsList;
    private View progressView;
    private View errorView;
    private View contentView;
    private SwipeRefreshLayout refreshLayout;
    private BroadcastReceiver messageReceiver;
    private ReceiverRegistry broadcastManager;
    /**
     * Holds only the most recently started task, either the cache read or the cache save.
     */
    private AsyncTask loadTask;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; newInstance
     * also uses it.
     */
    public NewsFragment() {

    }


    /**
     * Used when no cached news exists: stops the swipe spinner, hides the content and lets
     * SessionDialogs fill errorView from result. The layout's actions come back through
     * ErrorLayoutCallback. It returns early when the fragment is detached.
     */
    private void showErrorState(HashMap<String, String> result, final int responseCode) {
        if (getActivity() == null) return;

        new Gson().toJson(result);

        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        contentView.setVisibility(View.GONE);
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorView, result,
                new ErrorLayoutCallback(this));
    } //showErrorState


    /**
     * Used when cached news is still shown: the content stays visible and a timed retry appears
     * over the fragment's view, with ErrorDialogCallback receiving its actions.
     */
    private void showErrorDialog(HashMap<String, String> result) {
        if (getActivity() == null) return;

        new Gson().toJson(result);
        new StringBuilder().append("KeySet: ").append(new Gson().toJson(result.keySet()));

        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), result,
                new ErrorDialogCallback(this));
    } //showErrorDialog


    /**
     * Each broadcast with a message extra shows a snackbar for 5600 ms. Its action opens
     * MessageViewer with the message, position, me, cookie and server extras copied from that
     * broadcast. The receiver is removed again in onDestroyView or onDestroy.
     */
    private void registerMessageReceiver() {
        broadcastManager = new ReceiverRegistry(getActivity());

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent received) {
                // Broadcasts without a message extra are ignored.
                if (received.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(), getString(R.string.wilma_new_message_owc), getString(R.string.wilma_open_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            final Intent intent = new Intent(getActivity(), MessageViewer.class);
                            intent.putExtra("message", (Serializable) received.getSerializableExtra("message"));
                            intent.putExtra("position", received.getStringExtra("position"));
                            intent.putExtra("wilmaCookies", received.getStringExtra("wilmaCookies"));
                            intent.putExtra("wilmaServer", received.getStringExtra("wilmaServer"));
                            intent.putExtra("me", (Serializable) received.getSerializableExtra("me"));
                            startActivity(intent);
                        }
                    }, 5600);
                }
            }
        };

        IntentFilter messageFilter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        broadcastManager.register(messageReceiver, messageFilter);
    }


    public static NewsFragment newInstance() {
        return new NewsFragment();
    }


    /**
     * Checks the current account's session behind a progress sheet. On success it saves the
     * returned form fields and cookies, re-reads the merged profile and refreshes with the
     * progress view. On error it shows a retry snackbar whose actions lead back into signIn, the
     * OIDC sign-in, or the password dialog.
     */
    final void signIn() {
        final SheetDialog.Builder wilmaProgress = new SheetDialog.Builder(getActivity());
        SheetDialog.Builder builder = new SheetDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));

        final SheetDialog dialog = wilmaProgress.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        // The user cannot dismiss the sheet; only the login callbacks below close it.
        dialog.setCancelable(false);

        session.checkSession(session.getCurrentAccount(),
                new WilmaClient2.LoginListener() {
                    @Override
                    public void onLoginSuccess(String cookies, LoginResponse sessionResponse,
                                         int responseCode) {
                        WilmaFormUtils.writeFormFields(sessionResponse, session,
                                new RoleStore(getContext()));
                        dialog.getDialog().dismiss();

                        // Stores the new cookies for the current account under the key at index 5
                        // of AuthenticatorService.allKeys, before the profile is re-read on the
                        // next statement.
                        session.putUserData(AuthenticatorService.allKeys[5], cookies,
                                session.getCurrentAccount());

                        // refreshNews reads the server URL and cookies from this field, so it is
                        // replaced before the refresh starts.
                        account = session.getMergedCurrentProfile();
                        refreshNews(true);
                    }

                    @Override
                    public void onError(HashMap<String, String> error,
                                         final int responseCode) {
                        dialog.getDialog().dismiss();
                        SessionDialogs.showRetrySnackbar(getActivity(), error,
                                new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View button) {
                                signIn();
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                // The password is saved for the current account first, so the
                                // repeated session check runs after it is stored.
                                session.setPassword(password, session.getCurrentAccount());
                                signIn();
                            }

                            @Override
                            public void onRedirect() {
                                startSignIn(session.getSettings(session.getCurrentAccount()));
                            }

                            @Override
                            public void onScheduleMissing() {
                                // Once the password dialog succeeds, this path reloads the profile
                                // and refreshes directly instead of calling signIn again.
                                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                                            @Override
                                            public void onCancelled() {

                                            }

                                            @Override
                                            public void onSuccess() {
                                                account = session.getMergedCurrentProfile();
                                                refreshNews(true);
                                            }
                                        }, session.getCurrentAccount());
                            }
                        }
                        );
                    }

                    @Override
                    public void onLoginStatus(String status, String detail,
                                               int code) {

                    }
                });
    } //signIn


    /**
     * Resets the screen to the progress state and reads the cache on a background thread;
     * LoadCachedNewsTask.onPostExecute picks the next step. It is also the retry action of both
     * error callbacks.
     */
    final void startLoading() {
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        loadTask = new LoadCachedNewsTask()
                .execute(new String[0]);
    }


    /**
     * With displayProgressbar true the full progress view is shown, as on a first load or after
     * sign-in. Otherwise the swipe spinner is switched on unless a pull already started it. The
     * loader answers through onNewsListLoaded or onNewsRequired.
     */
    private void refreshNews(boolean displayProgressbar) {
        if (displayProgressbar) {
            progressView.setVisibility(View.VISIBLE);
        } else if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }

        observationLoader.loadNews(this, account.getWilmaServerUrl(),
                account.getCookies());
    } //refreshNews


    @Override
    public void displayNews(Post news, int checksum) {
    }


    /**
     * Failure path of loadNews. If the cache holds news for this account and profile, the list
     * stays and a timed retry dialog appears. Otherwise the content is hidden and the inline error
     * layout is shown.
     */
    @Override
    public void onNewsRequired(HashMap<String, String> errors, int responseCode) {
        refreshLayout.setRefreshing(false);
        if (newsCache.hasNews(session.getCurrentAccount(), account)) {
            showErrorDialog(errors);
        } else {
            showErrorState(errors, responseCode);
        }
    }


    @Override
    public void onNewsChanged(Post post, int position, NewsAction action) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exams, container, false);
    }


    /**
     * The isRegistered check lets this method and onDestroy both attempt the removal without
     * unregistering the same receiver twice.
     */
    @Override
    public void onDestroyView() {
        if (messageReceiver != null && broadcastManager != null
                && broadcastManager.isRegistered(messageReceiver)) {
            broadcastManager.unregister(messageReceiver);
        }
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the task last stored in loadTask is cancelled; true allows its thread to be
        // interrupted.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (messageReceiver != null && broadcastManager != null) {
            if (broadcastManager.isRegistered(messageReceiver))
                broadcastManager.unregister(messageReceiver);
        }
    }


    /**
     * Order matters: session and account must be set, and the views found, before startLoading,
     * because the load task and refreshNews read them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_news);
        }

        observationLoader = WilmaClient2.getInstance(getContext());
        session = AccountRepository.getInstance(getContext());
        account = session.getMergedCurrentProfile();

        refreshLayout = view.findViewById(R.id.swipeRefresh);
        newsList = view.findViewById(R.id.wilmaObservationsView);
        progressView = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorView = view.findViewById(R.id.errorLayout);
        contentView = view.findViewById(R.id.content);

        newsAdapter = new NewsAdapter(getContext(), newsItems, this);
        newsList.setAdapter(newsAdapter);
        newsList.setLayoutManager(new LinearLayoutManager(getContext()));
        newsCache = new NewsDao(getContext());

        // A pull refresh goes to the server with only the swipe spinner and does not read the
        // cache first.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNews(false);
            }
        });

        startLoading();
        registerMessageReceiver();

        // In dark mode the root layout's background is swapped for the dark gradient drawable.
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout bgroot = view.findViewById(R.id.bgroot);
            bgroot.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, getContext().getTheme()));
        }
    } //onViewCreated


    /**
     * Opens the tapped post in NewsViewActivity with a scene transition; nothing happens when the
     * fragment is detached.
     */
    @Override
    public void onNewsClick(int position, Post newsItem) {
        if (getActivity() != null) {
            Intent newsIntent = new Intent(getActivity(), NewsViewActivity.class);
            newsIntent.putExtra("news", newsItem);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            getActivity().startActivity(newsIntent, options.toBundle());
        }
    } //onNewsClick


    /**
     * Success path of loadNews: leaves the progress state, replaces the list with the sorted
     * posts, then writes them to the cache in the background.
     */
    @Override
    public void onNewsListLoaded(List<Post> news, int checksum) {
        // The content is made visible only when coming from the progress view; during a swipe
        // refresh it is already shown.
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }

        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        newsItems.clear();
        newsItems.addAll(news);
        // Newest first; a start date later than the creation date takes its place
        Collections.sort(newsItems, new Comparator<Post>() {
            @Override
            public int compare(Post o1, Post o2) {
                // Each post ranks by its start date when that is later than its creation date,
                // else by its creation date. For example, a post created on day 1 that starts on
                // day 10 sorts above one created on day 5. A post without a creation date sorts
                // after every post that has one.
                if (o2.getCreated() != null && o1.getCreated() != null) {
                    Date date2 = o2.getCreated();
                    Date date1 = o1.getCreated();

                    if (o2.getStartDate() != null && o2.getStartDate().getTime() > o2.getCreated().getTime()) {
                        date2 = o2.getStartDate();
                    }

                    if (o1.getStartDate() != null && o1.getStartDate().getTime() > o1.getCreated().getTime()) {
                        date1 = o1.getStartDate();
                    }

                    return date2.compareTo(date1);
                }
                if (o1.getCreated() != null) return -1;
                if (o2.getCreated() != null) return 1;
                return 0;
            }
        });

        newsAdapter.notifyDataSetChanged();
        // The save task copies newsItems when it is built, so later changes to the list do not
        // alter what it writes.
        loadTask = new SaveNewsTask(newsItems)
                .execute(new String[0]);
    } //onNewsListLoaded


    /**
     * Stores the tokens from the sign-in flow on the current account, then runs the session check
     * in signIn.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState tokens) {
        session.setAuthState(session.getCurrentAccount(), tokens);
        signIn();
    } //onTokensReady


    /**
     * The base class handles the failure first. The retry dialog is then tied to the account
     * current at this moment, which AuthErrorCallback keeps. requireActivity throws
     * IllegalStateException when the fragment is detached.
     */
    @Override
    public void showAuthError(AuthorizationException exception,
                              HashMap<String, String> data) {
        super.showAuthError(exception, data);
        final SchoolAccount account = session.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), data, new AuthErrorCallback(this, account));
    } //showAuthError


    /**
     * Reads cached posts for the current account and profile off the main thread; a null result
     * means nothing is cached.
     */
    private class LoadCachedNewsTask extends AsyncTask<String, Void, List<Post>> {
        @Override
        protected List<Post> doInBackground(String... strings) {
            if (newsCache.hasNews(session.getCurrentAccount(),
                    account)) {
                return newsCache.getNews(session.getCurrentAccount(), account);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Post> news) {
            // Stops if the fragment was detached while the read ran.
            if (getContext() == null) return;

            try {
                if (news != null) { //has cached
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                        contentView.setVisibility(View.VISIBLE);
                    }

                    newsItems.clear();
                    newsItems.addAll(news);

                    // Same order as in onNewsListLoaded. For example, a post created on day 3 with
                    // a start date on day 1 ranks by day 3, because its start date is not later.
                    Collections.sort(newsItems, new Comparator<Post>() {
                        @Override
                        public int compare(Post o1, Post o2) {
                            if (o2.getCreated() != null && o1.getCreated() != null) {
                                Date date2 = o2.getCreated();
                                Date date1 = o1.getCreated();

                                if (o2.getStartDate() != null && o2.getStartDate().getTime() > o2.getCreated().getTime()) {
                                    date2 = o2.getStartDate();
                                }

                                if (o1.getStartDate() != null && o1.getStartDate().getTime() > o1.getCreated().getTime()) {
                                    date1 = o1.getStartDate();
                                }

                                return date2.compareTo(date1);
                            }
                            if (o1.getCreated() != null) return -1;
                            if (o2.getCreated() != null) return 1;
                            return 0;
                        }
                    });

                    newsAdapter.notifyDataSetChanged();

                    // Cached posts stay on screen while the server refresh runs under the swipe
                    // spinner; when offline, only the cache is shown.
                    if (NetworkUtils.isOnline(getContext())) {
                        refreshNews(false);
                    }
                } else {
                    // Nothing cached: refresh behind the full progress view; if that fails,
                    // onNewsRequired shows the inline error layout.
                    refreshNews(true);
                }
            } catch (Exception e) {
                // Any exception while updating the screen is recorded with Crashlytics and not
                // rethrown.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } //onPostExecute
    } //LoadCachedNewsTask


    /**
     * Replaces the cached news for the current account and profile. It holds a copy of the list
     * it is given.
     */
    private class SaveNewsTask extends AsyncTask<String, Void, String> {
        private final List<Post> items;
        public SaveNewsTask(List<Post> items) {
            this.items = new ArrayList<>(items);
        }

        @Override
        protected String doInBackground(String... params) {
            // The account and profile are read when the task runs, not when it was created, so the
            // save uses the values current at that time.
            newsCache.replaceNews(items, session.getCurrentAccount(),
                    account);
            return null;
        }
    } //SaveNewsTask
}
