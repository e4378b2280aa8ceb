/*
 * Shows the user's courses grouped by name in a list, with a progress bar, pull-to-refresh, an
 * empty state with a random quote, and a snackbar when a new-message broadcast arrives.
 * onViewCreated wires the views and the adapter over the shared gradeGroups list, then calls
 * loadGrades. loadGrades fetches with userInfo's server URL and cookies, and the result comes back
 * through onGradesLoaded or onError. On failure, SessionDialogs calls back GradesErrorListener,
 * which can reload, rerun the session check in showLoginDialog, or restart OIDC sign-in. A
 * successful session check saves the new cookies, refreshes userInfo and reloads.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import account.AccountRepository;
import account2.SchoolAccount;

import app.chat.Digests;
import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.courses.Course;
import app.courses.CourseGroup;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Quote;
import app.session.SessionDialogs;
import app.sync.MigrationState;
import app.wilma.WilmaClient2;
import app.wilma.adapters.GradeAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mfa.MfaDialog;

import password.PasswordDialog;

import net.openid.appauth.AuthorizationException;

import roles.RoleStore;

import wilma.ui.signin.OidcSignInFragment;

public class GradesFragment extends OidcSignInFragment implements WilmaClient2.GradesCallback {

    /**
     * List passed to GradeAdapter. onGradesLoaded clears and refills it in place, so the adapter
     * keeps the same reference.
     */
    private final List<CourseGroup> gradeGroups = new ArrayList<>();
    private final String tag = this.getClass().getSimpleName();
    /**
     * Package-private so the error listeners can use it. It is assigned in onViewCreated and is
     * null before then.
     */
    AccountRepository sessionManager;
    /**
     * Profile whose server URL and cookies loadGrades sends. It is replaced after every successful
     * session check or password dialog.
     */
    ChildProfile userInfo;
    private RecyclerView recyclerView;
    private WilmaClient2 gradesLoader;
    private View contentView, progressBar;
    private GradeAdapter adapter;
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
     * Switches between the list and the empty layout by item count. For example, a count of 0
     * hides the list, shows noLessonsLayout and draws a fresh quote, so every change notification
     * that leaves the list empty redraws the quote.
     */
    private void updateEmptyState(GradeAdapter adapterO) {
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
                // Only broadcasts carrying a "message" extra trigger the snackbar.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(),
                            getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View viewl) {
                                    Intent messageVewIntent = new Intent(getActivity(),
                                            MessageViewer.class);
                                    // All extras are copied into the viewer intent, so the message
                                    // screen receives the same payload as the broadcast.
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

    public static GradesFragment newInstance() {
        return new GradesFragment();
    }

    /**
     * Runs a session check for the current account behind a progress sheet. On success it writes
     * the login response's form fields, saves the returned cookies, refreshes userInfo and reloads
     * grades with the progress bar. On failure it dismisses the sheet and shows a retry dialog
     * whose callbacks loop back here, restart sign-in or ask for a password.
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
        // Not cancelable, so the sheet stays until one of the login callbacks below dismisses it.
        dialog.setCancelable(false);
        sessionManager.checkSession(sessionManager.getCurrentAccount(), new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int resultCode) {
                WilmaFormUtils.writeFormFields(loginResponse, sessionManager,
                        new RoleStore(getContext()));
                dialog.getDialog().dismiss();
                // Cookies are saved under AuthenticatorService.allKeys[5] before userInfo is
                // re-read and loadGrades sends userInfo's cookies.
                sessionManager.putUserData(AuthenticatorService.allKeys[5], cookies,
                        sessionManager.getCurrentAccount());
                userInfo = sessionManager.getMergedCurrentProfile();
                loadGrades(true);
            }

            @Override
            public void onError(HashMap<String, String> errorStr, int resultCode) {
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(getActivity(), errorStr,
                        new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View view) {
                                // Each retry opens a new progress sheet and repeats the whole
                                // check, and each failure shows a new retry dialog.
                                showLoginDialog();
                            }

                            // A success report from the retry dialog triggers nothing here.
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
                                PasswordDialog.show(getChildFragmentManager(),
                                        new MfaDialog.DialogListener() {
                                            @Override
                                            public void onCancelled() {

                                            }

                                            @Override
                                            public void onSuccess() {
                                                // After the password dialog succeeds, grades reload
                                                // directly with the re-read profile and no further
                                                // session check.
                                                userInfo = sessionManager.getMergedCurrentProfile();
                                                loadGrades(true);
                                            }
                                        }, sessionManager.getCurrentAccount()
                                );
                            }
                        });
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }
        });
    }

    /**
     * Pull-to-refresh passes false because the swipe spinner already shows progress.
     * onGradesLoaded and onError hide both the bar and the spinner. userInfo must be set first,
     * which onViewCreated does before its first call.
     */
    final void loadGrades(boolean showPbar) {
        if (showPbar) {
            progressBar.setVisibility(View.VISIBLE);
        }
        gradesLoader.fetchGrades(this, this.userInfo.getWilmaServerUrl(), userInfo.getCookies());
    }

    /**
     * Fills the quote and author views inside the given layout, formatting the author through a
     * string resource.
     */
    private void showQuote(View v) {
        final TextView quote = v.findViewById(R.id.quote);
        final TextView writer = v.findViewById(R.id.quotewriter);
        final Quote randomQuote = QuoteProvider.randomQuote(getContext());
        quote.setText(randomQuote.getText());
        writer.setText(getString(R.string.wilma_quote_maker, randomQuote.getAuthor()));
    }

    @Override
    public void onError(HashMap<String, String> reason, int resultCode) {
        // The fetch can finish after the fragment is detached. Returning early avoids touching
        // views and the child fragment manager with no activity.
        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        // SessionDialogs decides how errorLayout presents the failure and which
        // GradesErrorListener callback to fire.
        SessionDialogs.handleSessionResult(
                getChildFragmentManager(), errorLayout, reason,
                new GradesErrorListener(this)
        );
    }

    @Override
    public void onGradesLoaded(List<Course> obsGroup, int resultCode) {
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
        gradeGroups.clear();
        // Courses are grouped by a hash of their name
        Map<String, CourseGroup> groupList = new HashMap<>();
        for (Course observationGroup : obsGroup) {
            try {
                // If the name cannot be digested, the course is dropped and only its stack trace
                // is printed.
                final String group = Digests.digest(observationGroup.getName());
                if (groupList.containsKey(group)) {
                    // The course is appended to the existing group's list, and the same entry is
                    // stored back under the same key.
                    CourseGroup entry = groupList.get(group);
                    entry.getCourseList().add(observationGroup);
                    groupList.remove(group);
                    groupList.put(group, entry);
                } else {
                    final List<Course> grades = new ArrayList<>();
                    grades.add(observationGroup);
                    // A new group takes the first course's name as its title.
                    groupList.put(group, new CourseGroup(observationGroup.getName(), grades));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        List<CourseGroup> rList = new ArrayList<>(groupList.values());
        gradeGroups.addAll(rList);
        adapter.notifyParentDataSetChanged(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gradebook_page,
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
            getActivity().setTitle(R.string.wilma_grades);
        gradesLoader = WilmaClient2.getInstance(getContext());
        sessionManager = AccountRepository.getInstance(getContext());
        this.userInfo = sessionManager.getMergedCurrentProfile();
        recyclerView = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorLayout = view.findViewById(R.id.errorLayout);
        contentView = view.findViewById(R.id.content);
        noLessonsLayout = view.findViewById(R.id.noLessonsLayout);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        registerNewMessageReceiver();
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout background = view.findViewById(R.id.bgroot);
            background.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, requireActivity().getTheme()));
            ImageView school = view.findViewById(R.id.imageView2);
            ThemeUtils.tintImageWhite(school);
        }
        // The current user's value at index 6 is parsed from JSON, and its getShown() result
        // configures the adapter.
        MigrationState migrationState = new Gson().fromJson(sessionManager.getCurrentUserValue(6), MigrationState.class);
        adapter = new GradeAdapter(getContext(), gradeGroups, migrationState.getShown());

        // Every change, insert or removal reruns updateEmptyState, so the empty layout follows the
        // data without explicit calls.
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

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshes without the progress bar, and onGradesLoaded or onError stops the
                // swipe spinner.
                loadGrades(false);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadGrades(true);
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
        SessionDialogs.showRetryDialog(requireActivity(), details, new GradesAuthErrorListener(this, account));
    }
}
