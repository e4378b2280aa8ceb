/*
 * Shows the current account's course trays in a list, with pull-to-refresh, an empty state with a
 * random quote, and error and sign-in recovery. onViewCreated finds the views, builds the adapter
 * around the courseTrays list, registers a broadcast receiver for new messages and then calls
 * loadTrays. loader.fetchTrays reports back asynchronously through onPairsLoaded or onError on
 * this fragment. Failures open session dialogs, and their callbacks (inline listeners,
 * ErrorDialogListener, RetryListener) lead back to signIn, startSignIn or loadTrays. The
 * package-private wilmaSession and account fields are read and replaced by those helper listeners,
 * so loadTrays always uses the most recently assigned profile.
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
import com.lorvavo.alrara.ui.wilma.activities.viewers.CourseTrayViewer;

import account.AccountRepository;
import account2.SchoolAccount;
import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import traydetail.TrayDetail;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import com.google.gson.Gson;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Quote;
import app.model3.Pair;
import password.PasswordDialog;
import app.session.SessionDialogs;
import app.sync.MigrationState;
import coursetray.CourseTray;
import app.wilma.WilmaClient2;
import app.wilma.adapters.CourseTrayAdapter2;
import mfa.MfaDialog;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

public class CourseTrayFragment extends OidcSignInFragment implements WilmaClient2.LoginCallback, CourseTrayAdapter2.CourseTrayListener {
    private final String tag = getClass().getSimpleName();
    /**
     * The same list instance is passed to the adapter's constructor; onPairsLoaded clears and
     * refills this instance before notifying the adapter.
     */
    private final List<Pair> courseTrays = new ArrayList<>();
    private WilmaClient2 loader;
    private RecyclerView observationsView;
    private View contentView;
    AccountRepository wilmaSession;
    /**
     * Supplies the server URL and cookies for loadTrays; it is reassigned after a successful
     * session check or password dialog, so the next load uses the refreshed profile.
     */
    ChildProfile account;
    private View progressBar, errorLayout, noLessonsLayout;
    private CourseTrayAdapter2 adapter;
    /**
     * The receiver and its registry are kept in fields so that a later registerMessageReceiver
     * call and onDestroy can unregister the same receiver.
     */
    private BroadcastReceiver messageReceiver;
    private ReceiverRegistry receiverManager;
    private SwipeRefreshLayout swipeRefresh;


    /**
     * Called by the adapter observer after each handled change; the list and the empty layout are
     * shown exclusively by item count, e.g. 0 items hides the list, shows noLessonsLayout and
     * picks a new quote.
     */
    private void updateViews(CourseTrayAdapter2 adapter) {
        observationsView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        noLessonsLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        if (adapter.getItemCount() == 0) {
            showQuote(noLessonsLayout);
        }
    }


    /**
     * Any receiver still registered from an earlier call is unregistered first, so repeated calls
     * do not leave two receivers listening.
     */
    private void registerMessageReceiver() {
        if (messageReceiver != null && receiverManager != null && receiverManager.isRegistered(messageReceiver)) {
            receiverManager.unregister(messageReceiver);
        }
        this.receiverManager = new ReceiverRegistry(getActivity());
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a "message" extra are ignored.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(), getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent viewerIntent = new Intent(getActivity(), MessageViewer.class);
                                    // All extras of the broadcast are copied to the viewer intent,
                                    // so MessageViewer gets the message data from the broadcast
                                    // unchanged.
                                    viewerIntent.putExtras(intent.getExtras());
                                    startActivity(viewerIntent);
                                }
                            }, 5600);
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        receiverManager.register(messageReceiver, filter);
    }


    public static CourseTrayFragment newInstance() {
        return new CourseTrayFragment();
    }

    /**
     * Shows a blocking progress sheet while wilmaSession checks the current account's session; on
     * success it writes the form fields, stores the returned cookies for that account and reloads
     * account, without starting a tray load itself.
     */
    final void signIn() {
        SheetDialog.Builder dialogBuilder = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity()).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog dialog = dialogBuilder.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait)).build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        // The sheet cannot be dismissed by the user; it closes only in onLoginSuccess or onError.
        dialog.setCancelable(false);
        wilmaSession.checkSession(wilmaSession.getCurrentAccount(), new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int code) {
                WilmaFormUtils.writeFormFields(loginResponse, wilmaSession, new RoleStore(getContext()));
                dialog.getDialog().dismiss();
                wilmaSession.putUserData(AuthenticatorService.allKeys[5], cookies, wilmaSession.getCurrentAccount());
                account = wilmaSession.getMergedCurrentProfile();
            }


            @Override
            public void onLoginStatus(String status, String detail, int code) {
            }

            @Override
            public void onError(HashMap<String, String> result, int requestTag) {
                // The progress sheet is closed before the retry dialog opens, so the two are never
                // shown together.
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(getActivity(), result, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View dialog_custom_view) {
                        // Retry runs the whole sign-in again, with a new progress sheet.
                        signIn();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // The new password is saved for the current account before sign-in is
                        // attempted again.
                        wilmaSession.setPassword(password, wilmaSession.getCurrentAccount());
                        signIn();
                    }

                    @Override
                    public void onRedirect() {
                        // Starts the inherited OIDC flow; its tokens come back through
                        // onTokensReady, which stores them and calls signIn again.
                        startSignIn(wilmaSession.getSettings(wilmaSession.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                // After the password dialog succeeds, the profile is reread and
                                // the trays are reloaded with the progress bar shown.
                                account = wilmaSession.getMergedCurrentProfile();
                                loadTrays(true);
                            }
                        }, wilmaSession.getCurrentAccount());
                    }
                });
            }
        });
    }

    /**
     * Pass false when another indicator, such as the swipe-refresh spinner, is already visible.
     * Needs loader and account, which onViewCreated assigns, so it must not run before that.
     */
    final void loadTrays(boolean showLoader) {
        if (showLoader)
            progressBar.setVisibility(View.VISIBLE);
        loader.fetchTrays(this, account.getWilmaServerUrl(), account.getCookies());
    }

    /**
     * Fills the quote text and formats the author through a string resource; called only when the
     * list is empty.
     */
    private void showQuote(View noLessonsLayout) {
        TextView quoteView = noLessonsLayout.findViewById(R.id.quote);
        TextView quoteWriterView = noLessonsLayout.findViewById(R.id.quotewriter);
        Quote quote = QuoteProvider.randomQuote(getContext());
        quoteView.setText(quote.getText());
        quoteWriterView.setText(getString(R.string.wilma_quote_maker, quote.getAuthor()));
    }

    @Override
    public void onSelectResult(boolean loading, int tag, String endPoint) {

    }

    @Override
    public void onPairsLoaded(List<Pair> data, int requestTag) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        contentView.setVisibility(View.VISIBLE);
        courseTrays.clear();
        courseTrays.addAll(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCourseTraySelected(CourseTray courseTray, int hashKey) {

    }

    @Override
    public void onSelectionCount(boolean loading, int tag, String endPoint) {

    }

    @Override
    public void onCourseClick(int position, Pair data) {
        // The selected Pair is passed to CourseTrayViewer under the "tray" extra.
        Intent intent = new Intent(getContext(), CourseTrayViewer.class);
        intent.putExtra("tray", data);
        startActivity(intent);
    }

    /**
     * Hides the loading views and shows the session error layout with retry options.
     *
     * @param result     Result
     * @param requestTag Request Tag
     */
    @Override
    public void onError(HashMap<String, String> result, int requestTag) {
        // The method returns early when the fragment is no longer attached, because the steps
        // below need the activity and its child fragment manager.
        if (getActivity() == null) return;
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        // Content is hidden so that only errorLayout, which handleSessionResult fills, stays
        // visible; the user's choice there goes to ErrorDialogListener.
        contentView.setVisibility(View.GONE);
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorLayout, result, new ErrorDialogListener(this));
    }

    @Override
    public void onDetailsLoaded(List<TrayDetail> trays, String url, int tag) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_course_tray_page, container, false);
    }


    @Override
    public void onDestroy() {
        // Unregisters only while the receiver is still registered, matching the check in
        // registerMessageReceiver.
        if (messageReceiver != null && receiverManager != null && receiverManager.isRegistered(messageReceiver)) {
            receiverManager.unregister(messageReceiver);
        }
        super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_course_tray);
        }
        // Both objects are fetched through getInstance; account is read once here and afterwards
        // changes only through the sign-in and password paths.
        loader = WilmaClient2.getInstance(getContext());
        wilmaSession = AccountRepository.getInstance(getContext());
        account = wilmaSession.getMergedCurrentProfile();
        observationsView = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorLayout = view.findViewById(R.id.errorLayout);
        contentView = view.findViewById(R.id.content);
        noLessonsLayout = view.findViewById(R.id.noLessonsLayout);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        registerMessageReceiver();

        if (ThemeUtils.isDarkMode(getContext())) {
            ((LinearLayout) view.findViewById(R.id.bgroot)).setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, requireActivity().getTheme()));
            ThemeUtils.tintImageWhite(view.findViewById(R.id.imageView2));
        }

        // The value stored under user key 6 is parsed as JSON into MigrationState, and its
        // getShown result is handed to the adapter.
        MigrationState state = new Gson().fromJson(wilmaSession
                .getCurrentUserValue(6),
                MigrationState.class);
        adapter = new CourseTrayAdapter2(getContext(),
                courseTrays, this, state.getShown());
        // Only full changes, insertions and removals refresh the empty state; item-range changes
        // and moves do not call updateViews.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateViews(adapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateViews(adapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateViews(adapter);
            }
        });
        // Pull-to-refresh reloads without the progress bar, since the swipe spinner already shows;
        // onPairsLoaded and onError stop that spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTrays(false);
            }
        });
        // The adapter is attached before the first loadTrays call, so the rows can be shown as
        // soon as results arrive.
        observationsView.setAdapter(adapter);
        observationsView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadTrays(true);
    }

    @Override
    public void onTokensReady(net.openid.appauth.AuthState state) {
        wilmaSession.setAuthState(wilmaSession
                .getCurrentAccount(), state);
        signIn();
    }

    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> result) {
        super.showAuthError(ex, result);
        SchoolAccount schoolAccount = wilmaSession.getCurrentAccount();

        SessionDialogs.showRetryDialog(requireActivity(), result, new RetryListener(this, schoolAccount));
    }
}
