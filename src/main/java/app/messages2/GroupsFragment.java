/*
 * Lists the user's course groups sorted by caption and opens a viewer when one is tapped, with a
 * progress bar, pull-to-refresh, a quote in the empty state and a new-message snackbar.
 * onViewCreated finds the views, sets sessionManager and userInfo, and calls loadGroups, which
 * fetches with userInfo's server URL and cookies. onCoursesLoaded builds a new CourseAdapter for
 * each result. onError hands recovery to SessionDialogs and GroupsErrorListener, which can reload,
 * rerun the session check in showLoginDialog, or restart OIDC sign-in.
 */
package app.messages2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import account.AccountRepository;
import account2.SchoolAccount;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.LoginResponse;
import app.model2.Quote;
import app.session.SessionDialogs;
import app.sync.MigrationState;
import app.wilma.WilmaClient2;
import app.wilma.adapters.CourseAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.viewers.GroupViewActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import mfa.MfaDialog;

import password.PasswordDialog;

import net.openid.appauth.AuthorizationException;

import roles.RoleStore;

import wilma.ui.signin.OidcSignInFragment;

public class GroupsFragment extends OidcSignInFragment
        implements WilmaClient2.CourseCallback,
        CourseAdapter.OnCourseClickListener {

    /**
     * Package-private so the error listeners can use it. It is assigned in onViewCreated and is
     * null before then.
     */
    AccountRepository sessionManager;
    /**
     * Profile whose server URL and cookies loadGroups sends. It is replaced after every successful
     * session check or password dialog.
     */
    ChildProfile userInfo;
    private final List<Course> groups = new ArrayList<>();
    private final String tag = this.getClass().getSimpleName();
    private RecyclerView recyclerView;
    private WilmaClient2 groupsLoader;
    private View contentView, progressBar;
    private CourseAdapter adapter;
    private View noLessonsLayout;
    private SwipeRefreshLayout swipeRefresh;
    private View errorLayout;
    /**
     * Replaced together with receiverManager in registerNewMessageReceiver, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver messageReceiver;
    private ReceiverRegistry receiverManager;

    /**
     * Switches between the list and the empty layout by item count. A count of 0 hides the list,
     * shows noLessonsLayout and draws a new quote each time it runs.
     */
    private void updateEmptyState(CourseAdapter adapterO) {
        recyclerView.setVisibility(adapterO.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        noLessonsLayout.setVisibility(adapterO.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        if (adapterO.getItemCount() == 0) {
            showQuote(noLessonsLayout);
        }
    }

    private void registerNewMessageReceiver() {
        // Any earlier receiver is removed first, so repeated calls leave only one registered.
        if (messageReceiver != null && receiverManager != null && receiverManager.isRegistered(messageReceiver)) {
            receiverManager.unregister(messageReceiver);
        }
        receiverManager = new ReceiverRegistry(getActivity());
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts with a "message" extra show the snackbar, and tapping it passes
                // all the broadcast's extras to the message viewer.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(),
                            getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View viewl) {
                                    Intent messageVewIntent = new Intent(getActivity(),
                                            MessageViewer.class);
                                    messageVewIntent.putExtras(intent.getExtras());
                                    startActivity(messageVewIntent);
                                }
                            }, 5600);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        receiverManager.register(messageReceiver, filter);
    }

    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }

    /**
     * Runs a session check behind a progress sheet that cannot be cancelled. On success it writes
     * the form fields, saves the cookies under AuthenticatorService.allKeys[5], refreshes userInfo
     * and reloads groups. On failure it shows a retry dialog whose callbacks loop back here,
     * restart sign-in or ask for a password.
     */
    final void showLoginDialog() {
        final SheetDialog.Builder warnThemeBuilder = new SheetDialog.Builder(getActivity());
        final SheetDialog.Builder errorThemeBuilder = new SheetDialog.Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        final SheetDialog dialog = warnThemeBuilder.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        // Captured once for the check and reused by the password dialog, even if the current
        // account changes later.
        final SchoolAccount account = sessionManager.getCurrentAccount();
        sessionManager.checkSession(account, new WilmaClient2.LoginListener() {

            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int resultCode) {
                WilmaFormUtils.writeFormFields(loginResponse, sessionManager,
                        new RoleStore(getContext()));
                dialog.getDialog().dismiss();
                sessionManager.putUserData(AuthenticatorService.allKeys[5], cookies,
                        sessionManager.getCurrentAccount());
                userInfo = sessionManager.getMergedCurrentProfile();
                loadGroups(true);
            }

            @Override
            public void onError(HashMap<String, String> errorStr, int resultCode) {
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(getActivity(), errorStr,
                        new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View view) {
                                // Each retry repeats the whole check with a new progress sheet.
                                showLoginDialog();
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                sessionManager.setPassword(password,
                                        sessionManager.getCurrentAccount());
                                showLoginDialog();
                            }

                            @Override
                            public void onRedirect() {
                                startSignIn(sessionManager.getSettings(sessionManager.getCurrentAccount()));
                            }

                            @Override
                            public void onScheduleMissing() {
                                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                                    @Override
                                    public void onCancelled() {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        // After the password dialog succeeds, groups reload
                                        // directly with no further session check.
                                        userInfo = sessionManager.getMergedCurrentProfile();
                                        loadGroups(true);
                                    }
                                }, account);
                            }
                        });
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }
        });
    }

    /**
     * Pull-to-refresh passes false because the swipe spinner already shows progress. userInfo must
     * already be set.
     */
    final void loadGroups(boolean showPbar) {
        if (showPbar) {
            progressBar.setVisibility(View.VISIBLE);
        }
        groupsLoader.fetchGroups(this, this.userInfo.getWilmaServerUrl(), userInfo.getCookies());
    }

    private void showQuote(View v) {
        final TextView quote = v.findViewById(R.id.quote);
        final TextView writer = v.findViewById(R.id.quotewriter);
        final Quote randomQuote = QuoteProvider.randomQuote(getContext());
        quote.setText(randomQuote.getText());
        writer.setText(getString(R.string.wilma_quote_maker, randomQuote.getAuthor()));
    }

    @Override
    public void onCourseClick(int position, Course course) {
        if (getActivity() != null) {
            final Intent groupsViewer = new Intent(getContext(),
                    GroupViewActivity.class);
            groupsViewer.putExtra(GroupViewActivity.GROUP_EXTRA, course);

            startActivity(groupsViewer);
        }
    }

    @Override
    public void onCoursesLoaded(List<Course> courses, int resultCode) {
        // contentView is revealed only when the progress bar was showing, so a swipe-triggered
        // result leaves content visibility unchanged.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
        swipeRefresh.setRefreshing(false);
        SchoolAccount account = sessionManager.getCurrentAccount();
        // The current account's value at index 6 is parsed from JSON, and its getShown() result
        // configures the new adapter.
        MigrationState migrationState = new Gson().fromJson(sessionManager.getUserValue(account, 6), MigrationState.class);
        // Each result builds a new adapter that replaces the one in the list and gets its own
        // empty-state observer.
        adapter = new CourseAdapter(getContext(), courses, this, migrationState.getShown());
        recyclerView.setAdapter(adapter);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState(adapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState(adapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState(adapter);
            }
        });
        // Sorts courses in place with String.compareTo on captions, so "Biology" comes before
        // "Chemistry" and uppercase sorts before lowercase. notifyDataSetChanged runs after the
        // sort.
        Collections.sort(courses, new Comparator<Course>() {
            @Override
            public int compare(Course o1, Course o2) {
                return o1.getCaption().compareTo(o2.getCaption());
            }
        });
        groups.addAll(courses);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onError(HashMap<String, String> reason, int resultCode) {
        // Returning early when detached avoids touching views or the child fragment manager
        // without an activity.
        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        // SessionDialogs decides how errorLayout presents the failure and which
        // GroupsErrorListener callback to fire.
        SessionDialogs.handleSessionResult(
                getChildFragmentManager(), errorLayout, reason,
                new GroupsErrorListener(this)
        );
    }

    @Override
    public void onCourseLoaded(Course course, int resultCode) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups_page,
                container, false);
    }

    @Override
    public void onDestroy() {
        // Unregisters only while still registered, so a fragment destroyed before any receiver
        // existed skips this step.
        if (messageReceiver != null && receiverManager != null && receiverManager.isRegistered(messageReceiver)) {
            receiverManager.unregister(messageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null)
            getActivity().setTitle(R.string.wilma_groups);
        groupsLoader = WilmaClient2.getInstance(getContext());
        sessionManager = AccountRepository.getInstance(getContext());
        this.userInfo = sessionManager.getMergedCurrentProfile();
        recyclerView = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorLayout = view.findViewById(R.id.errorLayout);
        contentView = view.findViewById(R.id.content);
        noLessonsLayout = view.findViewById(R.id.noLessonsLayout);
        recyclerView.setAdapter(adapter);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshes without the progress bar, and onCoursesLoaded or onError stops the
                // spinner.
                loadGroups(false);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadGroups(true);
        registerNewMessageReceiver();
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout background = view.findViewById(R.id.bgroot);
            background.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, getContext().getTheme()));
            ImageView school = view.findViewById(R.id.imageView2);
            ThemeUtils.tintImageWhite(school);
        }
    }

    @Override
    public void onTokensReady(@NonNull net.openid.appauth.AuthState newState) {
        sessionManager.setAuthState(sessionManager.getCurrentAccount(), newState);
        showLoginDialog();
    }

    @Override
    public void showAuthError(@Nullable AuthorizationException error, @Nullable HashMap<String, String> details) {
        super.showAuthError(error, details);
        SchoolAccount account = sessionManager.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), details, new GroupsAuthErrorListener(this, account));
    }
}
