/*
 * A fragment that lists the user's exams in three tabs (upcoming, past and graded), built on a
 * ViewPager2 and a TabLayout. When the view is created, a background task first reads cached exams
 * and the saved schedule and shows them. It then fetches from the network: quietly if a cache
 * exists and the device is online, or with the progress bar if no cache exists. Fresh results
 * replace the list, are sorted by date and are written back to the cache. Failures lead to retry,
 * password, MFA or OIDC sign-in dialogs, and these re-enter login() to rebuild the session and
 * load again. A broadcast receiver offers to open newly arrived messages while the fragment is
 * attached.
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

import androidx.viewpager2.widget.ViewPager2;

import account.AccountRepository;
import app.wilma.adapters.ExamListAdapter;
import app.wilma.WilmaClient2;
import wilma.ui.signin.OidcSignInFragment;
import app.schedule3.ScheduleRepository;
import password.PasswordDialog;
import app.session.SessionDialogs;
import app.model2.Exam;
import app.model2.LoginResponse;
import app.model2.SchoolSchedule;
import app.model2.ChildProfile;
import app.tabs.TabPagerAdapter;
import roles.RoleStore;
import account2.SchoolAccount;
import tabs.TimetableData;
import mfa.MfaDialog;
import exams.ExamStore;
import app.chat.WilmaFormUtils;
import app.chat.NetworkUtils;
import app.chat.ThemeUtils;
import app.dialog.SheetDialog;
import app.dialog.ReceiverRegistry;
import app.dialog.AppUtils;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ExamViewActivity;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import net.openid.appauth.AuthorizationException;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ExamsFragment2 extends OidcSignInFragment implements WilmaClient2.ExamSelectListener, ExamListAdapter.ExamClickListener {
    private View progressBar;
    private View contentView;
    private View errorLayout;
    private WilmaClient2 apiClient;
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    AccountRepository accountStore;
    private ExamStore examCache;
    private ScheduleRepository cacheManager;
    /**
     * Holds the most recent background task, either a cache load or a cache save, so that
     * onDestroy can cancel it; each new task overwrites the reference.
     */
    private AsyncTask task;
    /**
     * The merged profile of the current account; loadExams reads its server URL and cookies, and
     * the caches are keyed by it. It is rebuilt after every successful login or password entry.
     */
    ChildProfile user;
    private BroadcastReceiver messageReceiver;
    private ReceiverRegistry receiverManager;
    private final String tag = getClass().getSimpleName();

    /**
     * Used when no cached exams exist, so the error replaces the whole screen. Retry goes back
     * through loadCachedExams, which falls through to a network load when the cache is still
     * empty; a successful password or session step calls login(). Redirect does nothing here,
     * unlike in the snackbar variant.
     */
    private void showErrorLayout(HashMap<String, String> map, int code) {
        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorLayout, map, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                loadCachedExams();
            }

            @Override
            public void onSuccess() {
                login();
            }

            @Override
            public void onPasswordEntered(String password) {
                accountStore.setPassword(password, accountStore.getCurrentAccount());
                login();
            }

            @Override
            public void onRedirect() {}

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {}

                    @Override
                    public void onSuccess() {
                        // The profile is rebuilt before retrying so the next request uses the
                        // account data as it stands after the password dialog.
                        user = accountStore.getMergedCurrentProfile();
                        onRetry(null);
                    }
                }, accountStore.getCurrentAccount());
            }
        });
    }

    /**
     * Used when cached exams are already visible, so the content stays on screen and only a timed
     * retry prompt appears. Its callbacks behave like those in showErrorLayout, except that
     * redirect starts OIDC sign-in with the current account's settings.
     */
    private void showErrorSnackbar(HashMap<String, String> map) {
        if (getActivity() == null) {
            return;
        }
        SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), map, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                loadCachedExams();
            }

            @Override
            public void onSuccess() {
                login();
            }

            @Override
            public void onPasswordEntered(String password) {
                accountStore.setPassword(password, accountStore.getCurrentAccount());
                login();
            }

            @Override
            public void onRedirect() {
                startSignIn(accountStore.getSettings(accountStore.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {}

                    @Override
                    public void onSuccess() {
                        user = accountStore.getMergedCurrentProfile();
                        onRetry(null);
                    }
                }, accountStore.getCurrentAccount());
            }
        });
    }

    /**
     * Any receiver registered by an earlier call is removed first, so recreating the view does not
     * leave two listeners. Only broadcasts for the new-message action that carry a "message" extra
     * produce the snackbar.
     */
    private void registerMessageReceiver() {
        if (messageReceiver != null && receiverManager != null && receiverManager.isRegistered(messageReceiver)) {
            receiverManager.unregister(messageReceiver);
        }
        receiverManager = new ReceiverRegistry(getActivity());
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(ExamsFragment2.this.getView(), ExamsFragment2.this.getString(R.string.wilma_new_message_owc),
                            ExamsFragment2.this.getString(R.string.wilma_open_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent viewerIntent = new Intent(ExamsFragment2.this.getActivity(), MessageViewer.class);
                            // Copies all extras of the broadcast into the viewer intent, so
                            // MessageViewer receives the same message data the broadcast carried.
                            viewerIntent.putExtras(intent);
                            ExamsFragment2.this.startActivity(viewerIntent);
                        }
                    }, 5600);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        receiverManager.register(messageReceiver, filter);
    }

    /**
     * Positions 0, 1 and 2 map to upcoming, past and graded, which are the same indexes chosen
     * from setting 26; any other position returns early and leaves the tab without text.
     */
    private static void setTabText(TabLayout.Tab tab, int position) {
        int textRes;
        if (position != 0) {
            if (position != 1) {
                if (position != 2) {
                    return;
                }
                textRes = R.string.wilma_with_grade;
            } else {
                textRes = R.string.wilma_past_exams;
            }
        } else {
            textRes = R.string.wilma_future_exams;
        }
        tab.setText(textRes);
    }

    public static ExamsFragment2 newInstance() {
        return new ExamsFragment2();
    }

    /**
     * Shows a blocking progress sheet and asks the account store to check the current account's
     * session. On success it saves the form fields and cookies, rebuilds user and loads exams with
     * the progress bar shown. On error a retry dialog can loop back into login(), store a new
     * password, start OIDC sign-in or open the password dialog.
     */
    final void login() {
        SheetDialog.Builder builder = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity()).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog dialog = builder.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        // The sheet cannot be dismissed by the user; each outcome of checkSession dismisses it in
        // its own callback.
        dialog.setCancelable(false);
        AccountRepository store = accountStore;
        store.checkSession(store.getCurrentAccount(), new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int code) {
                dialog.getDialog().dismiss();
                WilmaFormUtils.writeFormFields(response, ExamsFragment2.this.accountStore, new RoleStore(ExamsFragment2.this.getContext()));
                dialog.getDialog().dismiss();
                // Stores the raw login cookies for the current profile under the fixed key at index
                // 5.
                ExamsFragment2.this.accountStore.putUserData(AuthenticatorService.allKeys[5], cookies, ExamsFragment2.this.accountStore.getCurrentAccount());
                ExamsFragment2 fragment = ExamsFragment2.this;
                // Rebuilding user after the writes above lets loadExams(true) use the profile as
                // it stands after this login.
                fragment.user = fragment.accountStore.getMergedCurrentProfile();
                ExamsFragment2.this.loadExams(true);
            }

            @Override
            public void onError(HashMap<String, String> map, int code) {
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(ExamsFragment2.this.getActivity(), map, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        ExamsFragment2.this.login();
                    }

                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onPasswordEntered(String password) {
                        ExamsFragment2.this.accountStore.setPassword(password, ExamsFragment2.this.accountStore.getCurrentAccount());
                        ExamsFragment2.this.login();
                    }

                    @Override
                    public void onRedirect() {
                        ExamsFragment2 fragment = ExamsFragment2.this;
                        fragment.startSignIn(fragment.accountStore.getSettings(ExamsFragment2.this.accountStore.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(ExamsFragment2.this.getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {}

                            @Override
                            public void onSuccess() {
                                ExamsFragment2 fragment = ExamsFragment2.this;
                                fragment.user = fragment.accountStore.getMergedCurrentProfile();
                                ExamsFragment2.this.loadExams(true);
                            }
                        }, ExamsFragment2.this.accountStore.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {}
        });
    }

    /**
     * Resets the screen to the progress state before the cache task starts; LoadCachedExamsTask
     * later decides whether content is shown and whether a network load follows.
     */
    final void loadCachedExams() {
        errorLayout.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        task = new LoadCachedExamsTask().execute(new String[0]);
    }

    /**
     * Results come back through onExamsLoaded or onError on this fragment. Passing false is used
     * for a background refresh while cached exams are already on screen, so the progress bar is
     * not brought back.
     */
    private void loadExams(boolean showProgress) {
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }
        apiClient.getExams(this, user.getWilmaServerUrl(), user.getCookies());
    }

    @Override
    public void onError(HashMap<String, String> map, int code) {
        // Without cached exams the error replaces the content, otherwise it is only shown as a snackbar
        if (!examCache.hasExams(accountStore.getCurrentAccount(), user)) {
            showErrorLayout(map, code);
        } else {
            showErrorSnackbar(map);
        }
    }

    @Override
    public void onExamClick(int position, Exam exam) {
        if (getActivity() != null) {
            // The Exam object travels as an intent extra, so ExamViewActivity gets the clicked
            // item itself rather than a position in this list.
            Intent intent = new Intent(getActivity(), ExamViewActivity.class);
            intent.putExtra("exam", exam);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            getActivity().startActivity(intent, options.toBundle());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_exams_wstyle, container, false);
    }

    @Override
    public void onDestroy() {
        // cancel(true) stops a pending cache load or save; a cancelled AsyncTask does not run
        // onPostExecute, so no UI update reaches a destroyed fragment.
        AsyncTask runningTask = task;
        if (runningTask != null) {
            runningTask.cancel(true);
        }
        BroadcastReceiver receiver = messageReceiver;
        if (receiver != null) {
            ReceiverRegistry manager = receiverManager;
            // The isRegistered check is needed because onDetach performs the same unregistration.
            // Whichever of the two runs first removes the receiver, and the other then skips it.
            if (manager != null && manager.isRegistered(receiver)) {
                receiverManager.unregister(messageReceiver);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        BroadcastReceiver receiver = messageReceiver;
        if (receiver != null) {
            ReceiverRegistry manager = receiverManager;
            if (manager != null && manager.isRegistered(receiver)) {
                receiverManager.unregister(messageReceiver);
            }
        }
        super.onDetach();
    }

    /**
     * The stores, user, caches and adapter must all be set before loadCachedExams, because the
     * background task and its onPostExecute read these fields. The mediator is attached only after
     * the adapter is set on the pager.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_exams);
        }
        apiClient = WilmaClient2.getInstance(getContext());
        progressBar = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorLayout = view.findViewById(R.id.errorLayout);
        contentView = view.findViewById(R.id.content);
        user = (accountStore = AccountRepository.getInstance(getContext())).getMergedCurrentProfile();
        pagerAdapter = new TabPagerAdapter(this);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = (ViewPager2) view.findViewById(R.id.viewPager);
        examCache = new ExamStore(getContext());
        cacheManager = new ScheduleRepository(getContext());
        viewPager.setAdapter(pagerAdapter);
        // Tab labels come from setTabText, so the tab order must match the index mapping used for
        // setting 26.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabText(tab, position)).attach();
        loadCachedExams();
        registerMessageReceiver();
        if (ThemeUtils.isDarkMode(requireContext())) {
            ((LinearLayout) view.findViewById(R.id.bgroot))
                    .setBackground(getResources()
                    .getDrawable(R.drawable.wilma_gradient_dark, requireContext().getTheme()));
        }
        // Setting 26 remembers the selected exam tab
        String selectedTab = accountStore.getCurrentUserValue(26);
        if (selectedTab == null || selectedTab.isEmpty()) {
            accountStore.setKeyValueByIndex(26, "old");
        }
    }

    /**
     * Network results arrive here. The progress bar is hidden only if it is showing, because a
     * background refresh leaves it hidden. The adapter's list is replaced and sorted by ascending
     * date, the tab from setting 26 is selected, and the list as received is handed to
     * SaveExamsTask for caching.
     */
    @Override
    public void onExamsLoaded(List<Exam> exams, int code) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
        pagerAdapter.getMenus().clear();
        pagerAdapter.getMenus().addAll(exams);
        Collections.sort(pagerAdapter.getMenus(), new Comparator<Exam>() {
            @Override
            public int compare(Exam first, Exam second) {
                return first.getDate().compareTo(second.getDate());
            }
        });
        pagerAdapter.notifyDataSetChanged();
        String selectedTab = accountStore.getCurrentUserValue(26);
        // For example, "withgrade" gives 2, "upcoming" gives 0, and any other value, including the
        // default "old", gives 1.
        int tabIndex = selectedTab.equals("upcoming") ? 0 : selectedTab.equals("withgrade") ? 2 : 1;
        tabLayout.getTabAt(tabIndex).select();
        int currentItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentItem, true);
        // Replacing task here means onDestroy cancels the save rather than the cache load that has
        // already finished.
        task = new SaveExamsTask(exams).execute(new String[0]);
    }

    /**
     * Called once OIDC sign-in returns tokens; the auth state is stored for the current account
     * before login() establishes the session with it.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState response) {
        AccountRepository store = accountStore;
        store.setAuthState(store.getCurrentAccount(), response);
        login();
    }

    @Override
    public void showAuthError(AuthorizationException exception, HashMap<String, String> map) {
        super.showAuthError(exception, map);
        // The account is captured once, so every callback below acts on the account that failed
        // even if the current account changes while the dialog is open.
        SchoolAccount profile = accountStore.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), map, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                startSignIn(accountStore.getSettings(profile));
            }

            @Override
            public void onSuccess() {
                login();
            }

            @Override
            public void onPasswordEntered(String password) {
                accountStore.setPassword(password, profile);
                login();
            }

            @Override
            public void onRedirect() {
                startSignIn(accountStore.getSettings(profile));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {}

                    @Override
                    public void onSuccess() {
                        // Here the profile is built from the captured account, not from the merged
                        // current profile used elsewhere.
                        user = accountStore.buildProfile(profile);
                        onRetry(null);
                    }
                }, profile);
            }
        });
    }

    /**
     * Reads the exam cache and the saved schedule off the main thread for the current account and
     * user; each part is null when nothing is stored. It then either shows the cached exams and
     * starts a quiet refresh, or starts a full load when no exams are cached.
     */
    private class LoadCachedExamsTask extends AsyncTask<String, Void, TimetableData> {
        private int compareExams(Exam first, Exam second) {
            return first.getDate().compareTo(second.getDate());
        }

        private void selectPage(int position) {
            ExamsFragment2.this.viewPager.setCurrentItem(position, false);
        }

        @Override
        protected TimetableData doInBackground(String... params) {
            List<Exam> exams = ExamsFragment2.this.examCache.hasExams(ExamsFragment2.this.accountStore.getCurrentAccount(), ExamsFragment2.this.user)
                    ? ExamsFragment2.this.examCache.loadExams(ExamsFragment2.this.accountStore.getCurrentAccount(), ExamsFragment2.this.user)
                    : null;
            SchoolSchedule overview = ExamsFragment2.this.cacheManager.hasSavedData(ExamsFragment2.this.accountStore.getCurrentAccount(), ExamsFragment2.this.user)
                    ? ExamsFragment2.this.cacheManager.load(ExamsFragment2.this.accountStore.getCurrentAccount(), ExamsFragment2.this.user)
                    : null;
            return new TimetableData(exams, overview);
        }

        @Override
        protected void onPostExecute(TimetableData cached) {
            // A null context means the fragment was detached while the task ran, so the UI is left
            // untouched.
            if (ExamsFragment2.this.getContext() == null) {
                return;
            }
            // The schedule is handed to the adapter even when it is null, that is, when nothing
            // was saved.
            ExamsFragment2.this.pagerAdapter.setMenuSource(cached.getSchedule());
            List<Exam> exams = cached.getCourses();
            // The default is tab 1 (past exams), which is kept unless setting 26 reads "upcoming"
            // or "withgrade".
            int tabIndex = 1;
            if (exams != null) {
                if (ExamsFragment2.this.progressBar.getVisibility() == View.VISIBLE) {
                    ExamsFragment2.this.progressBar.setVisibility(View.GONE);
                    ExamsFragment2.this.contentView.setVisibility(View.VISIBLE);
                }
                ExamsFragment2.this.pagerAdapter.getMenus().clear();
                ExamsFragment2.this.pagerAdapter.getMenus().addAll(cached.getCourses());
                Collections.sort(ExamsFragment2.this.pagerAdapter.getMenus(), (first, second) -> compareExams(first, second));
                ExamsFragment2.this.pagerAdapter.notifyDataSetChanged();
                String selectedTab = ExamsFragment2.this.accountStore.getCurrentUserValue(26);
                if (selectedTab.equals("upcoming")) {
                    tabIndex = 0;
                } else if (selectedTab.equals("withgrade")) {
                    tabIndex = 2;
                }
                ExamsFragment2.this.tabLayout.getTabAt(tabIndex).select();
                LoadCachedExamsTask currentTask = this;
                // A separate copy is needed because tabIndex is reassigned above and a lambda may
                // capture only effectively final locals.
                int page = tabIndex;
                // The page change is posted to the pager's message queue, so it runs after the
                // adapter update has been handled, and it jumps without animation.
                ExamsFragment2.this.viewPager.post(() -> currentTask.selectPage(page));
                // Refresh from the network only when online, cached exams stay visible otherwise
                if (NetworkUtils.isOnline(ExamsFragment2.this.getContext())) {
                    ExamsFragment2.this.loadExams(false);
                }
            } else {
                // No cached exams exist, so the progress bar stays in place and the network load
                // fills the screen.
                ExamsFragment2.this.loadExams(true);
            }
        }
    }

    /**
     * Writes the freshly loaded exams to the cache off the main thread, replacing what was stored
     * for the current account and user, and then syncs notifications while the fragment still has
     * a context.
     */
    private class SaveExamsTask extends AsyncTask<String, Void, String> {
        private final List<Exam> exams;

        public SaveExamsTask(List<Exam> exams) {
            this.exams = exams;
        }

        @Override
        protected String doInBackground(String... params) {
            // The list passed in is the one received from the network, not the adapter's sorted
            // copy; user is read when the task runs.
            ExamsFragment2.this.examCache.replaceExams(exams, ExamsFragment2.this.accountStore.getCurrentAccount(), ExamsFragment2.this.user);
            // A detached fragment has no context, so the notification sync is skipped while the
            // cache write still happens.
            if (ExamsFragment2.this.getContext() != null) {
                WilmaFirebaseMessagingService.syncNotifications(ExamsFragment2.this.getContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
