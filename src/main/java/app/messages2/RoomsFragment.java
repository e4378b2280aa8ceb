/*
 * Shows the rooms returned by WilmaClient2 in a searchable, pull-to-refresh RecyclerView, with a
 * quote placeholder when the list is empty. onViewCreated must obtain the client, the account
 * repository, the profile and the views before the first loadRooms call, because loading reads
 * userInfo and the result handlers touch the views. allRooms keeps the last server result, and
 * shownRooms is the adapter's own backing list, refilled from allRooms by search. A load reports
 * to onRoomsLoaded or onLoadFailed. Failures go through SessionDialogs to startLogin, a password
 * dialog or an OIDC sign-in, and that sign-in returns through onTokensReady or showAuthError. A
 * broadcast receiver for new-message notifications is also registered while the fragment lives.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import account.AccountRepository;
import account2.SchoolAccount;

import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Quote;
import app.model2.Room;
import app.model2.RoomSchedule2;
import app.session.SessionDialogs;
import app.sync.MigrationState;
import app.wilma.WilmaClient2;
import app.wilma.adapters.RoomAdapter2;

import com.google.gson.Gson;
import mfa.MfaDialog;
import password.PasswordDialog;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInFragment;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.viewers.RoomSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

public class RoomsFragment extends OidcSignInFragment implements WilmaClient2.RoomsListener, RoomAdapter2.RoomListener {

    /**
     * Profile whose server URL and cookies every room request uses; it is re-read after each
     * successful login.
     */
    ChildProfile userInfo;
    AccountRepository session;
    private WilmaClient2 api;
    private RecyclerView roomsList;
    private RoomAdapter2 adapter;
    private View progressBar;
    private View errorLayout;
    private View contentLayout;
    private View noLessonsView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Backing list of the adapter; it is only cleared and refilled, never replaced, so the adapter
     * always sees the current contents.
     */
    private final List<Room> shownRooms = new ArrayList<>();
    /**
     * Full result of the last load, the source that every search filters.
     */
    private final List<Room> allRooms = new ArrayList<>();
    private final String logTag = getClass().getSimpleName();
    private BroadcastReceiver messageReceiver;
    private ReceiverRegistry localBroadcastManager;
    private SearchView searchView = null;

    /**
     * Switches between the list and the placeholder by item count, and puts a new random quote in
     * the placeholder each time the count is zero.
     */
    private void updateEmptyState(RoomAdapter2 adapter) {
        this.roomsList.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        this.noLessonsView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        if (adapter.getItemCount() == 0)
            showQuote(noLessonsView);
    }


    /**
     * Any previous receiver is unregistered before being replaced, so calling this again does not
     * leave an old receiver registered.
     */
    private void registerMessageReceiver() {
        if (messageReceiver != null && localBroadcastManager != null && localBroadcastManager.isRegistered(messageReceiver))
            localBroadcastManager.unregister(messageReceiver);
        localBroadcastManager = new ReceiverRegistry(getActivity());
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents carrying a "message" extra raise the snackbar; its action forwards
                // every extra to MessageViewer.
                if (intent.hasExtra("message")) {
                    app.dialog.AppUtils.showSnackbarWithAction(getView(), getString(R.string.wilma_new_message_owc), getString(R.string.wilma_open_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent1 = new Intent(getActivity(), MessageViewer.class);
                            intent1.putExtras(intent.getExtras());
                            startActivity(intent1);
                        }
                    }, 5600);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        localBroadcastManager.register(messageReceiver, intentFilter);
    }

    public static RoomsFragment newInstance() {
        return new RoomsFragment();
    }


    /**
     * Case-insensitive substring match on caption or long caption; for example "b2" matches the
     * caption "B201". Null rooms and null captions never match, and an empty search keeps every
     * room that has at least one non-null caption.
     */
    private List<Room> filterRooms(List<Room> com, String search) {
        List<Room> filtered = new ArrayList<>();
        for (Room room : com) {
            if (room != null) {
                if ((room.getCaption() != null && room.getCaption().toLowerCase().contains(search.toLowerCase()))
                        || (room.getLongCaption() != null && room.getLongCaption().toLowerCase().contains(search.toLowerCase()))) {
                    filtered.add(room);
                }
            }
        }
        return filtered;
    }

    /**
     * Shows a non-cancelable progress sheet while the session for the current account is checked.
     * Success stores form fields and cookies and reloads rooms. Failure opens a retry dialog whose
     * actions loop back here, start an OIDC sign-in or ask for a password.
     */
    final void startLogin() {
        SheetDialog.Builder builder = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity()).setTitle(getString(R.string.wilma_loginerror)).
                setDoneText(getString(R.string.wilma_tryagain));

        SheetDialog sheetDialog = builder.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        sheetDialog.show();
        sheetDialog.getProgressBar().setIndeterminate(true);
        // The sheet cannot be dismissed by the user and is closed in both onError and
        // onLoginSuccess, whichever answers.
        sheetDialog.setCancelable(false);
        this.session.checkSession(this.session.getCurrentAccount(), new WilmaClient2.LoginListener() {
            @Override
            public void onError(HashMap<String, String> errors, int e) {
                sheetDialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(getActivity(), errors, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startLogin();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // The new password is saved for the current account before the check is
                        // retried with it.
                        session.setPassword(password, session.getCurrentAccount());
                        startLogin();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(session.getSettings(session.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                // After a successful password dialog the profile is re-read and
                                // rooms are loaded directly, without another session check.
                                userInfo = session.getMergedCurrentProfile();
                                loadRooms(true);

                            }
                        }, session.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onLoginSuccess(String cookies, LoginResponse sr, int code) {
                // Form fields are written and the cookies stored before userInfo is re-read, and
                // loadRooms then takes its server URL and cookies from that re-read profile.
                WilmaFormUtils.writeFormFields(sr, session, new RoleStore(getContext()));
                sheetDialog.getDialog().dismiss();
                session.putUserData(AuthenticatorService.allKeys[5], cookies, session.getCurrentAccount());
                userInfo = session.getMergedCurrentProfile();

                loadRooms(true);
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }
        });
    }

    /**
     * Filters allRooms, not the current shownRooms, so typing "a" and then "ab" filters the full
     * set each time rather than narrowing the previous result.
     */
    private void applySearch(String text) {
        shownRooms.clear();
        shownRooms.addAll(filterRooms(allRooms, text));
        adapter.notifyDataSetChanged();
    }

    private void resetSearch() {
        shownRooms.clear();
        shownRooms.addAll(allRooms);
        adapter.notifyDataSetChanged();
    }

    /**
     * The progress bar is shown only on request; pull-to-refresh passes false because the swipe
     * indicator is already visible. This fragment is the listener for the result.
     */
    final void loadRooms(boolean showLoadingDialog) {
        if (showLoadingDialog)
            progressBar.setVisibility(View.VISIBLE);
        api.getRooms(RoomsFragment.this, userInfo.getWilmaServerUrl(), userInfo.getCookies());
    }

    private void showQuote(View parent) {
        TextView quote = parent.findViewById(R.id.quote);
        TextView writer = parent.findViewById(R.id.quotewriter);


        Quote quoteResult = QuoteProvider.randomQuote(getContext());
        quote.setText(quoteResult.getText());
        writer.setText(getString(R.string.wilma_quote_maker, quoteResult.getAuthor()));

    }

    @Override
    public void onLessonClicked(RoomSchedule2 roomSchedule, int in) {

    }

    @Override
    public void onLoadFailed(HashMap<String, String> error, int tag) {
        // The answer may arrive after the fragment has left its activity, and then all view work
        // is skipped.
        if (getActivity() == null)
            return;
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        // Content is hidden and errorLayout is handed to SessionDialogs to show the error; its
        // retry reloads rooms, while the other actions go through login or sign-in.
        contentLayout.setVisibility(View.GONE);

        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorLayout, error, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                loadRooms(true);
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
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onSuccess() {
                        userInfo = session.getMergedCurrentProfile();
                        loadRooms(true);

                    }
                }, session.getCurrentAccount());
            }
        });
    }

    @Override
    public void onRoomClick(int position, Room room) {
        Intent intent = new Intent(getContext(), RoomSchedule.class);
        intent.putExtra("room", room);
        startActivity(intent);
    }

    @Override
    public void onRoomsLoaded(List<Room> rooms, int requestTag) {
        // Same detached-fragment guard as in onLoadFailed.
        if (getActivity() == null)
            return;
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        contentLayout.setVisibility(View.VISIBLE);
        // Both lists get the full result, so the shown list is unfiltered after each load until
        // the search text changes again.
        shownRooms.clear();
        allRooms.clear();
        shownRooms.addAll(rooms);
        allRooms.addAll(rooms);
        // Triggers the observer's onChanged, which updates the empty state.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the search view would never be
        // set up.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rooms_search, menu);
        MenuItem menuItem = menu.findItem(R.id.rooms_search);

        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

        if (menuItem != null) {
            searchView = (SearchView) menuItem.getActionView();

        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        // The hint and the listeners below go on the search view from the rooms_search menu item.
        searchView.setQueryHint(getString(R.string.wilma_search_rooms));

        // Closing the search restores the full list; returning false keeps the default close
        // behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                resetSearch();

                return false;
            }
        });

        // Both typing and submitting filter immediately; returning false leaves the default
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                applySearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearch(query);
                return false;
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rooms_page, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregisters only a receiver that is still registered.
        if (messageReceiver != null && localBroadcastManager != null)
            if (localBroadcastManager.isRegistered(messageReceiver)) {
                localBroadcastManager.unregister(messageReceiver);
            }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_rooms);
        }


        // Client, repository and profile are set up before anything that loads rooms or reads the
        // session.
        api = WilmaClient2.getInstance(getContext());
        session = AccountRepository.getInstance(getContext());
        userInfo = session.getMergedCurrentProfile();

        roomsList = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorLayout = view.findViewById(R.id.errorLayout);
        contentLayout = view.findViewById(R.id.content);
        noLessonsView = view.findViewById(R.id.noLessonsLayout);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);

        registerMessageReceiver();
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout linearLayout = view.findViewById(R.id.bgroot);
            linearLayout.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, requireActivity().getTheme()));
            app.chat.ThemeUtils.tintImageWhite((ImageView) view.findViewById(R.id.imageView2));
        }

        // MigrationState is parsed from JSON in the current user's stored values, and its shown
        // value is passed to the adapter.
        Gson mapper = new Gson();
        MigrationState state = mapper.fromJson(session.getCurrentUserValue(6), MigrationState.class);

        // The adapter is given shownRooms itself, so search and load results reach it by changing
        // that list and notifying.
        adapter = new RoomAdapter2(getContext(), shownRooms, this, state.getShown());
        // Updates the empty state on full changes, insertions and removals; other notifications,
        // such as single item changes, do not.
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
                loadRooms(false);
            }
        });

        roomsList.setAdapter(adapter);
        roomsList.setLayoutManager(new LinearLayoutManager(getContext()));

        // First load, with the progress bar shown.
        loadRooms(true);


    }

    /**
     * Tokens from the OIDC sign-in are saved as the current account's auth state, and the session
     * check then runs again with them.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState ts) {
        this.session.setAuthState(session.getCurrentAccount(), ts);
        startLogin();
    }

    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> extra) {
        super.showAuthError(ex, extra);
        // The account is captured once, so every dialog action below works on this same account.
        SchoolAccount account = session.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), extra, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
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
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onSuccess() {
                        // Here a successful password dialog rebuilds the profile for the account
                        // and restarts sign-in, rather than loading rooms.
                        userInfo = session.buildProfile(account);
                        startSignIn(session.getSettings(account));
                    }
                }, account);
            }
        });
    }

}
