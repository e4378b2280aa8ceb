/*
 * Shows a searchable list of teachers for the current account and recovers the session when
 * loading fails. onViewCreated wires the views, binds the adapter to visibleTeachers, registers a
 * new-message receiver and starts loadTeachers. WilmaClient2 answers through onTeachersLoaded or
 * onLoadError. Loaded results fill both teacher lists, and search text narrows allTeachers into
 * visibleTeachers. Load and auth errors go through SessionDialogs callbacks into startLogin, a
 * stored password, a PasswordDialog prompt or OIDC startSignIn, and onTokensReady saves the new
 * auth state before logging in again.
 */
package app.messages2;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.viewers.TeacherSchedule;

import app.chat.WilmaFormUtils;
import app.chat.ThemeUtils;
import app.chat.QuoteProvider;

import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;

import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Quote;

import app.model5.Info;

import app.session.SessionDialogs;

import app.sync.MigrationState;

import app.teacher.TeacherResponse;

import app.wilma.WilmaClient2;
import app.wilma.adapters.TeacherAdapter;

import account.AccountRepository;
import account2.SchoolAccount;

import roles.RoleStore;

import mfa.MfaDialog;

import password.PasswordDialog;

import wilma.ui.signin.OidcSignInFragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

/**
 * Serves as the fetch callback passed to WilmaClient2 and as the row click listener passed to
 * TeacherAdapter.
 */
public class TeachersFragment extends OidcSignInFragment implements WilmaClient2.TeachersCallback, TeacherAdapter.OnTeacherClickListener {

    /**
     * Passed to the TeacherAdapter constructor. Its contents are replaced in place rather than the
     * field being reassigned, so the adapter keeps reading the same list.
     */
    private final List<Info> visibleTeachers = new ArrayList<>();
    /**
     * Holds the full last-loaded result, which filtering always reads from, so a cleared or
     * shortened query can restore entries without a new fetch.
     */
    private final List<Info> allTeachers = new ArrayList<>();
    private final String tag = getClass().getSimpleName();
    AccountRepository session;
    /**
     * Supplies the server URL and cookies that loadTeachers sends. It is re-read after each
     * successful login or password prompt so later loads use the refreshed session.
     */
    ChildProfile userInfo;
    private SearchView searchView = null;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private WilmaClient2 observationsLoader;
    private View progressView;
    private View contentView;
    private View errorView;
    private TeacherAdapter teachersAdapter;
    private View emptyView;
    /**
     * Kept in fields so registerMessageReceiver and onDestroy can unregister the same receiver
     * instance they registered.
     */
    private ReceiverRegistry localBroadcastManager;
    private BroadcastReceiver messageReceiver;

    public static TeachersFragment newInstance() {
        return new TeachersFragment();
    }

    /**
     * Called by the adapter data observer after every change, including filtering, so a search
     * with no matches also swaps the list for the empty layout and shows a fresh random quote
     * there.
     */
    private void updateEmptyState(TeacherAdapter teachersAdapter) {
        recyclerView.setVisibility(teachersAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(teachersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        if (teachersAdapter.getItemCount() == 0) {
            bindQuote(emptyView);
        }
    }

    /**
     * Unregisters any receiver from an earlier call before creating a new one, so a recreated view
     * does not leave a second receiver listening for the same action.
     */
    private void registerMessageReceiver() {
        if (messageReceiver != null && localBroadcastManager != null && localBroadcastManager.isRegistered(messageReceiver)) {
            localBroadcastManager.unregister(messageReceiver);
        }
        localBroadcastManager = new ReceiverRegistry(getActivity());
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a "message" extra are ignored. Those with it show a snackbar
                // whose action opens MessageViewer.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(), getString(R.string.wilma_new_message_owc), getString(R.string.wilma_open_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent viewerIntent = new Intent(getActivity(), MessageViewer.class);
                            // Copies every extra of the received broadcast into the viewer intent,
                            // so MessageViewer gets the same message data the broadcaster sent.
                            viewerIntent.putExtras(intent);
                            startActivity(viewerIntent);
                        }
                    }, 5600);
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");

        localBroadcastManager.register(messageReceiver, filter);
    }

    /**
     * Case-insensitive substring match on label or detail, with null entries skipped. For example,
     * query "Math" keeps an entry whose detail is "mathematics" even if its label does not match.
     */
    private List<Info> filterTeachers(List<Info> teachers, String query) {
        List<Info> filtered = new ArrayList<>();
        for (Info t : teachers) {
            if (t == null) continue;
            if ((t.getLabel() != null && t.getLabel().toLowerCase().contains(query.toLowerCase())) ||
                    (t.getDetail() != null && t.getDetail().toLowerCase().contains(query.toLowerCase()))) {
                filtered.add(t);
            }
        }
        return filtered;
    }


    /**
     * Shows a progress sheet, then checks the current account's session. On success it writes the
     * form fields, stores the cookies, re-reads the profile and reloads the list. On error it
     * dismisses the sheet and lets the retry dialog choose the next step.
     */
    final void startLogin() {
        SheetDialog.Builder dialog = new SheetDialog.Builder(getActivity());
        SheetDialog.Builder dialogError = new SheetDialog
                .Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog finalDialog = dialog
                .setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        finalDialog.show();
        finalDialog.getProgressBar().setIndeterminate(true);
        // The sheet cannot be dismissed by the user. Both the success and error paths dismiss it
        // themselves before moving on.
        finalDialog.setCancelable(false);
        session.checkSession(session.getCurrentAccount(), new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse sessionResponse, int responseCode) {
                WilmaFormUtils.writeFormFields(sessionResponse, session, new RoleStore(getContext()));
                finalDialog.getDialog().dismiss();
                // Cookies are stored before the profile is re-read, and loadTeachers then takes
                // its server URL and cookies from that profile.
                session.putUserData(AuthenticatorService.allKeys[5], cookies, session.getCurrentAccount());
                userInfo = session.getMergedCurrentProfile();
                loadTeachers(true);
            }

            @Override
            public void onError(HashMap<String, String> stringStringHashMap, int responseCode) {
                finalDialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(getActivity(), stringStringHashMap, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View button) {
                        // Retrying runs the whole login again, which opens a new progress sheet.
                        startLogin();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // The password is saved for the current account before the login repeats,
                        // so the next session check can use it.
                        session.setPassword(password, session.getCurrentAccount());
                        startLogin();
                    }

                    @Override
                    public void onRedirect() {
                        // Hands over to OIDC sign-in with this account's settings. onTokensReady,
                        // when called, stores the resulting auth state and runs startLogin again.
                        startSignIn(session.getSettings(session.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onSuccess() {
                                userInfo = session.getMergedCurrentProfile();
                                loadTeachers(true);
                            }

                            @Override
                            public void onCancelled() {

                            }
                        }, session.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }
        });
    }

    /**
     * Always rebuilds from allTeachers, not from the current visible list, so deleting characters
     * from the query widens the results again.
     */
    private void applySearchFilter(String query) {
        visibleTeachers.clear();
        visibleTeachers.addAll(filterTeachers(allTeachers, query));
        teachersAdapter.notifyDataSetChanged();
    }


    /**
     * Restores the full loaded list when the search view closes.
     */
    private void clearSearchFilter() {
        visibleTeachers.clear();
        visibleTeachers.addAll(allTeachers);
        teachersAdapter.notifyDataSetChanged();
    }

    /**
     * The flag only controls the full-screen progress view. A swipe refresh passes false because
     * the swipe layout shows its own spinner. Both result callbacks hide both indicators.
     */
    final void loadTeachers(boolean refreshPage) {
        if (refreshPage) {
            progressView.setVisibility(View.VISIBLE);
        }
        // Asynchronous: the answer arrives in onTeachersLoaded or onLoadError, since this fragment
        // is passed as the callback. userInfo must already be set.
        observationsLoader.fetchTeachers(this, userInfo.getWilmaServerUrl(), userInfo.getCookies());
    }

    private void bindQuote(View loginForm) {
        TextView quoteText = loginForm.findViewById(R.id.quote);
        TextView quoteWriter = loginForm.findViewById(R.id.quotewriter);
        Quote quote = QuoteProvider.randomQuote(getContext());
        quoteText.setText(quote.getText());
        quoteWriter.setText(getString(R.string.wilma_quote_maker, quote.getAuthor()));
    }

    /**
     * Returns early when the fragment has no activity, since the dialogs and views below need one.
     * Otherwise it hides the content and lets SessionDialogs fill errorView.
     */
    @Override
    public void onLoadError(HashMap<String, String> stringStringHashMap, int responseCode) {
        if (getActivity() == null) return;
        progressView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        contentView.setVisibility(View.GONE);
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorView, stringStringHashMap, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View button) {
                // Retrying here reloads with the existing session. onSuccess and onPasswordEntered
                // instead run a full startLogin first.
                loadTeachers(true);
            }

            @Override
            public void onSuccess() {
                startLogin();
            }

            @Override
            public void onPasswordEntered(String password) {
                session.setPassword(password, session.getCurrentAccount());
                startLogin();
            }

            @Override
            public void onRedirect() {
                startSignIn(session.getSettings(session.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {
                // After the password prompt succeeds, the profile is re-read and the list is
                // reloaded directly, without startLogin.
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onSuccess() {
                        userInfo = session.getMergedCurrentProfile();
                        loadTeachers(true);
                    }

                    @Override
                    public void onCancelled() {

                    }
                }, session.getCurrentAccount());
            }
        });
    }

    @Override
    public void onTeacherClick(int position, Info info) {
        Intent temp = new Intent(getContext(), TeacherSchedule.class);
        // putExtra takes the Info object itself, which TeacherSchedule reads back under the key
        // "teacher".
        temp.putExtra("teacher", info);
        startActivity(temp);
    }

    @Override
    public void onTeachersLoaded(List<Info> teachers, int responseCode) {
        progressView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        contentView.setVisibility(View.VISIBLE);
        // Both lists are cleared before adding, so a refresh does not append duplicates to the
        // previous result.
        visibleTeachers.clear();
        allTeachers.clear();
        visibleTeachers.addAll(teachers);
        allTeachers.addAll(teachers);
        teachersAdapter.notifyDataSetChanged();
        // Called after notifyDataSetChanged, so the adapter works against rows already bound to
        // the new data.
        teachersAdapter.reloadProfileImages(recyclerView);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu is not called and no search item
        // appears.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the search menu item and links it to the activity's searchable configuration. Both
     * typing and submitting filter through applySearchFilter.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.teachers_search, menu);
        MenuItem searchItem = menu.findItem(R.id.teachers_search);
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setQueryHint(getString(R.string.wilma_search_teachers));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                clearSearchFilter();
                // Returning false lets SearchView carry out its usual clear-and-collapse behaviour
                // after the list is restored.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                applySearchFilter(newText);
                // Filtering runs on every keystroke. Returning false leaves any further handling
                // to SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchFilter(query);
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teachers_page, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregisters only when both objects exist and the receiver is still registered.
        if (messageReceiver != null && localBroadcastManager != null) {
            if (localBroadcastManager.isRegistered(messageReceiver)) {
                localBroadcastManager.unregister(messageReceiver);
            }
        }
        super.onDestroy();
    }

    /**
     * Order matters here: session and userInfo are loaded before the adapter and loadTeachers,
     * since both read userInfo. The data observer is registered before the first load, so the
     * first result already updates the empty view.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_teachers);
        }
        observationsLoader = WilmaClient2.getInstance(getContext());
        session = AccountRepository.getInstance(getContext());
        userInfo = session.getMergedCurrentProfile();
        recyclerView = view.findViewById(R.id.wilmaObservationsView);
        progressView = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorView = view.findViewById(R.id.errorLayout);
        contentView = view.findViewById(R.id.content);
        emptyView = view.findViewById(R.id.noLessonsLayout);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        registerMessageReceiver();
        // Dark mode swaps the root background for the dark gradient and tints the image white.
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout bgRoot = view.findViewById(R.id.bgroot);
            bgRoot.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, requireActivity().getTheme()));
            ThemeUtils.tintImageWhite(view.findViewById(R.id.imageView2));

        }
        // Reads a JSON value for the current user and parses it with Gson. Its getShown value is
        // handed to the adapter.
        String migrationStateStr = session.getCurrentUserValue(6);
        MigrationState state = new Gson().fromJson(migrationStateStr, MigrationState.class);
        teachersAdapter = new TeacherAdapter(getContext(), visibleTeachers, this, state.getShown(), userInfo, observationsLoader);
        // Each of these change kinds recomputes the empty state from the adapter's current item
        // count.
        teachersAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState(teachersAdapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState(teachersAdapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState(teachersAdapter);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes false so only the swipe spinner shows during a pull-to-refresh.
                loadTeachers(false);
            }
        });
        recyclerView.setAdapter(teachersAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadTeachers(true);
    }

    @Override
    public void onTeacherResponse(TeacherResponse response, int responseCode) {
    }

    /**
     * Stores the new auth state for the current account first, so the session check that
     * startLogin runs sees these tokens.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState state) {
        session.setAuthState(session.getCurrentAccount(), state);
        startLogin();
    }

    /**
     * Reads the account once, so every callback below acts on that same account. Unlike the
     * load-error dialog, retry here restarts OIDC sign-in instead of reloading.
     */
    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> errors) {
        super.showAuthError(ex, errors);
        SchoolAccount account = session.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), errors, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View button) {
                startSignIn(session.getSettings(account));
            }

            @Override
            public void onSuccess() {
                startLogin();
            }

            @Override
            public void onPasswordEntered(String password) {
                session.setPassword(password, account);
                startLogin();
            }

            @Override
            public void onRedirect() {
                startSignIn(session.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {
                // After the password prompt succeeds, userInfo is rebuilt for the captured account
                // and sign-in is restarted rather than reloading the list.
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onSuccess() {
                        userInfo = session.buildProfile(account);
                        startSignIn(session.getSettings(account));
                    }

                    @Override
                    public void onCancelled() {

                    }
                }, account);
            }
        });
    }
}
