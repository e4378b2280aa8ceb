/*
 * Shows the schools returned for the current profile in a list that can be refreshed by swiping,
 * and keeps the session behind that list alive. onViewCreated wires the views, repository, client
 * and adapter, then calls loadData, which requests schools with gradeBook's server URL and
 * cookies; replies come back through onSchoolsLoaded or onError. startLogin checks the current
 * account's session behind a blocking progress sheet, stores the returned cookies, refreshes
 * gradeBook and reloads. Its retry dialog and the helper listeners send failures to another
 * attempt, a password prompt or OIDC sign-in. While the fragment lives, a broadcast receiver
 * offers a snackbar link to each new message.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.viewers.SchoolClassStudentsViewer;

import account.AccountRepository;
import account2.SchoolAccount;
import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Quote;
import app.session.SessionDialogs;
import app.student.Student;
import app.sync.MigrationState;
import app.viewholder.MenuViewHolder;
import app.wilma.WilmaClient2;
import app.wilma.adapters.SchoolAdapter;
import com.google.gson.Gson;
import mfa.MfaDialog;
import password.PasswordDialog;
import roles.RoleStore;
import school.School;
import app.model2.SchoolClass;
import wilma.ui.signin.OidcSignInFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthState;

public class GradebookFragment extends OidcSignInFragment
        implements WilmaClient2.ClassListener, MenuViewHolder.OnItemClickListener {

    private RecyclerView recyclerView;
    private SchoolAdapter adapter;
    /**
     * This is the same list instance given to the adapter in onViewCreated; onSchoolsLoaded clears
     * and refills it in place and then notifies the adapter.
     */
    private final List<School> items = new ArrayList<>();

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Package-private so AuthErrorListener and ReloadCallback can use it; it is assigned in
     * onViewCreated, so it is null before the view exists.
     */
    AccountRepository sessionManager;
    private ReceiverRegistry broadcastManager;
    private BroadcastReceiver messageReceiver;
    private View loadingView, contentView, errorView, emptyView;

    /**
     * Profile whose server URL and cookies loadData sends; it is re-read from the repository after
     * a successful login, after the password dialog succeeds, and in ReloadCallback.
     */
    ChildProfile gradeBook;
    private WilmaClient2 dataService;
    private final String tag = getClass().getSimpleName();

    /**
     * Keeps exactly one of the list and the empty layout visible. With 0 items the list is GONE
     * and emptyView is VISIBLE with a newly drawn random quote; with 3 items it is the reverse,
     * and the quote is left as it was.
     */
    private void updateEmptyState(SchoolAdapter adapter) {
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        if (adapter.getItemCount() == 0) {
            bindQuote(emptyView);
        }
    }

    /**
     * An earlier receiver is unregistered through the earlier registry before both are replaced,
     * so a second onViewCreated does not leave two receivers delivering duplicate snackbars.
     */
    private void registerMessageReceiver() {
        if (messageReceiver != null && broadcastManager != null && broadcastManager.isRegistered(messageReceiver)) {
            broadcastManager.unregister(messageReceiver);
        }
        broadcastManager = new ReceiverRegistry(getActivity());
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Only broadcasts carrying a message extra show the snackbar; its action copies
                // every extra of the broadcast into the intent that opens MessageViewer.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(), getString(R.string.wilma_new_message_owc), getString(R.string.wilma_open_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), MessageViewer.class);
                            i.putExtras(intent);
                            startActivity(i);
                        }
                    }, 5600);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        broadcastManager.register(messageReceiver, filter);
    }


    public static GradebookFragment newInstance() {
        return new GradebookFragment();
    }

    /**
     * Package-private so the helper listeners can restart a login. The progress sheet is made
     * non-cancelable, so the user waits for checkSession. Success and error each dismiss it first;
     * onLoginStatus does nothing, so the sheet stays up until one of those two arrives.
     */
    final void startLogin() {
        SheetDialog.Builder builder = new SheetDialog.Builder(getActivity());
        SheetDialog.Builder errorBuilder = new SheetDialog.Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));

        SheetDialog dialog = builder.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        // Checks the repository's current account at the moment of the call, not an account
        // captured earlier.
        sessionManager.checkSession(sessionManager.getCurrentAccount(), new WilmaClient2.LoginListener() {
            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }

            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int code) {

                // Order matters for what loadData sees. Form fields and roles are written and the
                // cookies are stored for the current account. Only then is gradeBook re-read and
                // handed to the adapter, before loadData uses its URL and cookies.
                WilmaFormUtils.writeFormFields(loginResponse, sessionManager, new RoleStore(getContext()));
                dialog.getDialog().dismiss();
                sessionManager.putUserData(AuthenticatorService.allKeys[5], cookies, sessionManager.getCurrentAccount());
                gradeBook = sessionManager.getMergedCurrentProfile();
                adapter.setListener(gradeBook);
                loadData(true);
            }

            @Override
            public void onError(HashMap<String, String> error, int requestId) {

                dialog.getDialog().dismiss();
                // Retry and password entry each start a fresh startLogin with a new progress
                // sheet; a password is stored for the current account first.
                SessionDialogs.showRetryDialog(getActivity(), error, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startLogin();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        sessionManager.setPassword(password, sessionManager.getCurrentAccount());
                        startLogin();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(sessionManager.getSettings(sessionManager.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // After a successful password dialog the data is reloaded directly,
                        // without another startLogin or progress sheet.
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onSuccess() {
                                gradeBook = sessionManager.getMergedCurrentProfile();
                                loadData(true);
                            }
                        }, sessionManager.getCurrentAccount());
                    }
                });
            }
        });
    }


    /**
     * Class and student results are not used on this screen; loadData requests only schools.
     */
    @Override
    public void onClassesLoaded(List<SchoolClass> Classes, int requestId) {

    }

    @Override
    public void onStudentsLoaded(List<Student> observations, int requestId) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gradebook_page, container, false);
    }

    /**
     * Needs gradeBook and dataService, so it may run only after onViewCreated. showLoading is
     * false for swipe refresh, whose own spinner is already showing, and true for the first load
     * and after login. onSchoolsLoaded and onError clear both loadingView and the spinner.
     */
    final void loadData(boolean showLoading) {
        if (showLoading) {
            loadingView.setVisibility(View.VISIBLE);
        }

        dataService.loadSchools(this, gradeBook.getWilmaServerUrl(), gradeBook.getCookies());
    }

    /**
     * view must contain the quote and quotewriter TextViews; the author is formatted into a string
     * resource rather than shown raw.
     */
    private void bindQuote(View view) {
        TextView quoteText = view.findViewById(R.id.quote);
        TextView quoteWriter = view.findViewById(R.id.quotewriter);


        Quote randomQuote = QuoteProvider.randomQuote(getContext());
        quoteText.setText(randomQuote.getText());
        quoteWriter.setText(getString(R.string.wilma_quote_maker, randomQuote.getAuthor()));
    }

    /**
     * Guarded so that a receiver that was never created, or is already unregistered, is not
     * unregistered again.
     */
    @Override
    public void onDestroy() {
        if (messageReceiver != null && broadcastManager != null && broadcastManager.isRegistered(messageReceiver)) {
            broadcastManager.unregister(messageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_students_toolbar_title);
        }

        // These must be assigned before gradeBook and the adapter are built from them. loadData
        // runs last because it touches loadingView, the adapter and gradeBook.
        dataService = WilmaClient2.getInstance(getContext());
        sessionManager = AccountRepository.getInstance(getContext());
        gradeBook = sessionManager.getMergedCurrentProfile();
        recyclerView = view.findViewById(R.id.wilmaObservationsView);
        loadingView = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorView = view.findViewById(R.id.errorLayout);
        contentView = view.findViewById(R.id.content);
        emptyView = view.findViewById(R.id.noLessonsLayout);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        registerMessageReceiver();

        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout bgroot = view.findViewById(R.id.bgroot);
            bgroot.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, requireActivity().getTheme()));
            ThemeUtils.tintImageWhite(view.findViewById(R.id.imageView2));
        }

        // Parsed with Gson from the JSON text the repository returns for user value 6; only its
        // getShown() result is passed on to the adapter.
        MigrationState migrationState = new Gson().fromJson(sessionManager.getCurrentUserValue(6), MigrationState.class);
        adapter = new SchoolAdapter(getContext(), items, migrationState.getShown(), gradeBook, this);
        // Every full change, insertion and removal re-runs updateEmptyState, so callers only need
        // to notify the adapter to keep the empty layout correct.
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

        // Refresh passes false so that loadingView is not shown over the list while the swipe
        // spinner already is.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadData(true);
    }

    @Override
    public void onItemClick(SchoolClass schoolClass) {
        Intent intent = new Intent(getContext(), SchoolClassStudentsViewer.class);
        intent.putExtra("class", schoolClass);
        startActivity(intent);
    }

    @Override
    public void onSchoolsLoaded(List<School> schools, int requestId) {
        // Hides the progress view, shows the content and stops the swipe spinner before the list
        // is replaced, whether or not the result is empty.
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);

        items.clear();
        items.addAll(schools);
        adapter.notifyParentDataSetChanged(false);
    }

    @Override
    public void onError(HashMap<String, String> error, int requestId) {
        // A reply that arrives after the fragment is detached is ignored, since the views and
        // child fragment manager below need an attached activity.
        if (getActivity() == null) return;

        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);

        // Retry in GradebookErrorListener only reloads the data. Its other paths log in again
        // for the current account.
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorView, error, new GradebookErrorListener(this));
    }


    /**
     * New tokens are stored for the current account before startLogin runs.
     */
    @Override
    public void onTokensReady(AuthState auth) {
        sessionManager.setAuthState(sessionManager.getCurrentAccount(), auth);
        startLogin();
    }

    @Override
    public void showAuthError(AuthorizationException error, HashMap<String, String> errorTranslations) {
        super.showAuthError(error, errorTranslations);
        SchoolAccount capturedAccount = sessionManager.getCurrentAccount();
        SessionDialogs.showRetryDialog(
                requireActivity(),
                errorTranslations,
                new AuthErrorListener(this, capturedAccount)
        );

    }


}
