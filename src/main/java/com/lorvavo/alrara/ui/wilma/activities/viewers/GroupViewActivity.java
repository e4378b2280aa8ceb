/*
 * Shows one course group as a set of tabbed pages, with the group's content fetched from the Wilma
 * server using the current merged profile's server URL and cookies. onCreate reads the group from
 * the intent and starts the first fetch. onCourseLoaded stores the returned course and builds the
 * pages. Failures go through session dialogs that can re-run the login check (startAuthFlow),
 * start an external authorization, or retry the fetch. Each login path reloads the shared account
 * field before fetching again, so the next request reads the refreshed profile.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import account.AccountRepository;

import account2.SchoolAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.wilma.adapters.FragmentTabAdapter;

import app.base.SignInActivity2;

import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.exams2.CourseObservationsFragment;
import app.exams2.CourseObservationsFragment2;
import app.exams2.ExamListFragment;
import app.exams2.HomeworkListFragment;
import app.exams2.ObservationListFragment;

import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.LoginResponse;

import app.session.SessionDialogs;

import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.HashMap;
import java.util.List;

import mfa.MfaDialog;

import password.PasswordDialog;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthState;

import roles.RoleStore;

public class GroupViewActivity extends SignInActivity2 implements WilmaClient2.CourseCallback {
    /**
     * Key of the intent extra in which callers pass a Serializable Course; if the extra is absent,
     * onCreate finishes the activity at once.
     */
    public static String GROUP_EXTRA = "gvwa_group";

    /**
     * Starts as the course from the intent and is replaced by the course returned in
     * onCourseLoaded, so the pages are built from the loaded data.
     */
    private Course group;
    //Views
    private View errorLayout;
    private ProgressBar loadingProgress;
    private ViewPager2 viewPager;
    private FragmentTabAdapter pagerAdapter;

    //API
    private AccountRepository sessionManager;
    private WilmaClient2 wilmaClient;
    /**
     * Supplies the server URL and cookies for every fetch; it is reloaded from sessionManager
     * after each successful login so that an older profile is not reused.
     */
    private ChildProfile account;

    /**
     * Passes this activity as the callback, so the result comes back through onCourseLoaded or
     * onError rather than as a return value.
     */
    private void fetchGroupData() {
        wilmaClient.loadGroupContent(this, account.getWilmaServerUrl(), account.getCookies(), group);
    }

    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * The mediator calls this once per page. Positions from 5 upward fail the length check and get
     * no icon, so a sixth page added to the adapter would show a blank tab.
     */
    private void onConfigureTab(TabLayout.Tab tab, int position) {
        // Icons follow page order: exams, observations, homework, people, diary.
        int[] icons = {R.drawable.ic_exams_toolbar, R.drawable.ic_observations_toolbar,
                R.drawable.ic_wilma_homework_toolbar, R.drawable.ic_people_toolbar, R.drawable.ic_diary_toolbar};
        if (position < icons.length) {
            tab.setIcon(icons[position]);
            if (ThemeUtils.isDarkMode(this)) ThemeUtils.tintTabWhite(tab);
        }
    }

    /**
     * Checks the current account's session. On success it saves the login form fields and the
     * session token, reloads the profile and fetches again. On failure the password and retry
     * choices re-enter this method, redirect starts external authorization, and dismissing closes
     * the activity.
     */
    private void startAuthFlow() {
        SchoolAccount currentAccount = sessionManager.getCurrentAccount();
        sessionManager.checkSession(currentAccount, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int requestCode) {

            }

            @Override
            public void onLoginSuccess(String sessionToken, LoginResponse response, int requestCode) {
                WilmaFormUtils.writeFormFields(response, sessionManager, new RoleStore(GroupViewActivity.this));
                // The token is saved before the profile reload below, so the reload runs after the
                // new token has been stored.
                sessionManager.putUserData(AuthenticatorService.allKeys[5], sessionToken, currentAccount);
                account = sessionManager.getMergedCurrentProfile();
                showLoading();
                fetchGroupData();
            }

            @Override
            public void onError(HashMap<String, String> message, int requestCode) {
                // A dialog has to be shown on the UI thread, so the error callback switches there
                // with runOnUiThread.
                runOnUiThread(() -> SessionDialogs.showCancelableRetryDialog(GroupViewActivity.this, message, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        sessionManager.setPassword(password, currentAccount);
                        // Recursion through the dialog: each wrong password leads to another
                        // session check and, on failure, another dialog, until the user succeeds
                        // or dismisses it.
                        startAuthFlow();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(sessionManager.getSettings(currentAccount));
                    }

                    @Override
                    public void onRetry(View view1) {
                        startAuthFlow();
                    }

                    @Override
                    public void onDismiss() {
                        finish();
                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                }));
            }
        });
    }

    /**
     * Runs after each successful load. The order of the addFragment calls sets the page positions
     * 0 to 4, and onConfigureTab's icon array must keep the same order or the tabs will show the
     * wrong icons.
     */
    private void setupTabs() {
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        // The mediator pairs tab position i with page i. The configure step gives each
        // mediator-made tab the icon of its page.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> onConfigureTab(tab, position)).attach();
        // Clearing before adding means a second load, for example after a retry, replaces the five
        // pages instead of appending five more.
        pagerAdapter.clearFragments();
        pagerAdapter.refresh();

        TabLayout.Tab homeworkTab = tabLayout.newTab();
        TabLayout.Tab observationsPage = tabLayout.newTab();
        TabLayout.Tab examsTab = tabLayout.newTab();
        TabLayout.Tab peopleTab = tabLayout.newTab();
        TabLayout.Tab diaryTab = tabLayout.newTab();

        ExamListFragment examListFragment = ExamListFragment.newInstance(group);
        ObservationListFragment observationListFragment = ObservationListFragment.newInstance(group);
        HomeworkListFragment homeworkListFragment = HomeworkListFragment.newInstance(group);
        CourseObservationsFragment2 courseObservationsFragment2 = CourseObservationsFragment2.newInstance(group);
        CourseObservationsFragment courseObservationsFragment = CourseObservationsFragment.newInstance(group);
        pagerAdapter.addFragment(examListFragment);
        pagerAdapter.addFragment(observationListFragment);
        pagerAdapter.addFragment(homeworkListFragment);
        pagerAdapter.addFragment(courseObservationsFragment2);
        pagerAdapter.addFragment(courseObservationsFragment);
        // Tabs are built by the mediator, one per page. A tab's position, not its name,
        // decides which page it shows.
        pagerAdapter.refresh();

        if (ThemeUtils.isDarkMode(this)) {
            ThemeUtils.tintTabWhite(diaryTab.setIcon(R.drawable.ic_diary_toolbar));
            ThemeUtils.tintTabWhite(peopleTab.setIcon(R.drawable.ic_people_toolbar));
            ThemeUtils.tintTabWhite(homeworkTab.setIcon(R.drawable.ic_wilma_homework_toolbar));
            ThemeUtils.tintTabWhite(observationsPage.setIcon(R.drawable.ic_observations_toolbar));
            ThemeUtils.tintTabWhite(examsTab.setIcon(R.drawable.ic_exams_toolbar));
        } else {
            diaryTab.setIcon(R.drawable.ic_diary_toolbar);
            peopleTab.setIcon(R.drawable.ic_people_toolbar);
            homeworkTab.setIcon(R.drawable.ic_wilma_homework_toolbar);
            observationsPage.setIcon(R.drawable.ic_observations_toolbar);
            examsTab.setIcon(R.drawable.ic_exams_toolbar);
        }

    }

    /**
     * Used before every fetch, so the previous error view and pages are hidden while the spinner
     * runs.
     */
    private void showLoading() {
        errorLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCoursesLoaded(List<Course> courses, int requestCode) {

    }

    /**
     * Saves the new authorization state on the current account before re-running the session
     * check, so that the check runs after the new state is stored.
     */
    @Override
    public void onAuthSuccess(AuthState authState) {
        sessionManager.setAuthState(sessionManager.getCurrentAccount(), authState);
        startAuthFlow();
    }

    @Override
    public void onAuthError(AuthorizationException authException, HashMap<String, String> message) {
        // The superclass handler runs first, and then the retry dialog is shown on the UI thread.
        super.onAuthError(authException, message);
        runOnUiThread(() -> SessionDialogs.showRetryDialog(GroupViewActivity.this, message, new SessionDialogs.SessionCallback() {
            @Override
            public void onSuccess() {
                startAuthFlow();
            }

            @Override
            public void onPasswordEntered(String password) {
                sessionManager.setPassword(password, sessionManager.getCurrentAccount());
                startAuthFlow();
            }

            @Override
            public void onRedirect() {
                startAuthorization(sessionManager.getSettings(sessionManager.getCurrentAccount()));
            }

            // Unlike onSuccess and onPasswordEntered, which repeat only the session check, retry
            // restarts the whole external authorization, just as redirect does.
            @Override
            public void onRetry(View view1) {
                startAuthorization(sessionManager.getSettings(sessionManager.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {

            }
        }));
    }

    /**
     * Handles a failed fetch by hiding the pager and spinner and letting handleSessionResult show
     * the error in errorLayout. Retry only fetches again with the same profile, while success and
     * password entry go through a fresh session check first.
     */
    @Override
    public void onError(HashMap<String, String> message, int requestCode) {
        viewPager.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        SessionDialogs.handleSessionResult(getSupportFragmentManager(), errorLayout, message, new SessionDialogs.SessionCallback() {
            @Override
            public void onSuccess() {
                startAuthFlow();
            }

            @Override
            public void onPasswordEntered(String password) {
                sessionManager.setPassword(password, sessionManager.getCurrentAccount());
                startAuthFlow();
            }

            @Override
            public void onRedirect() {
                startAuthorization(sessionManager.getSettings(sessionManager.getCurrentAccount()));
            }

            @Override
            public void onRetry(View view) {
                showLoading();
                fetchGroupData();
            }

            @Override
            public void onScheduleMissing() {
                // A missing schedule opens the password dialog. Only its success path reloads the
                // profile and fetches again; cancelling leaves the error state on screen.
                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onSuccess() {
                        account = sessionManager.getMergedCurrentProfile();
                        showLoading();
                        fetchGroupData();
                    }
                }, sessionManager.getCurrentAccount());
            }
        });
    }

    /**
     * Switches from the loading view to the pager and rebuilds every page from the returned
     * course.
     */
    @Override
    public void onCourseLoaded(Course course, int requestCode) {
        loadingProgress.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        this.group = course;
        setupTabs();
    }

    /**
     * The views, the client and the account must all be set before fetchGroupData runs, because
     * the fetch reads the account and its callbacks change those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_group_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        wilmaClient = WilmaClient2.getInstance(this);
        loadingProgress = findViewById(R.id.groupViewProgress);
        errorLayout = findViewById(R.id.errorLayout);
        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new FragmentTabAdapter(this);
        // Loaded before the fetch below, which reads the server URL and cookies from it.
        account = sessionManager.getMergedCurrentProfile();
        Intent intent = getIntent();
        // Without the group extra there is nothing to show, so the activity closes and no fetch is
        // made.
        if (intent.getExtras() != null && intent.getExtras().containsKey(GROUP_EXTRA)) {
            this.group = (Course) intent.getExtras().getSerializable(GROUP_EXTRA);
            setTitle(group.getCourseName());
            toolbar.setSubtitle(group.getCaption());
            fetchGroupData();
        } else finish();
    }
}
