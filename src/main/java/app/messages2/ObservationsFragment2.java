/*
 * Shows one pupil profile's observations, grouped by day and newest first, next to a list of
 * per-category counts, first from a local cache and then from the server. onViewCreated wires the
 * views and adapters, starts LoadObservationsTask to read the cache off the main thread, and
 * registers two broadcast receivers. loadObservations asks WilmaClient2 for fresh data; the answer
 * arrives in onAllowedCheck, is regrouped and shown, and is written back to the cache by
 * SaveObservationsTask, while failures arrive in onError. Session problems are routed through
 * startLogin, showAuthError and the listener classes, which reload once the session is usable
 * again. The two list fields are the backing lists of the two adapters, so they are cleared and
 * refilled in place and never replaced.
 */
package app.messages2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.ColorUtils;
import app.chat.NetworkUtils;
import app.chat.QuoteProvider;
import app.chat.ShowcasePrefs;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;

import app.model2.ChildProfile;
import app.model2.Category;
import app.model2.ChoiceItem;
import app.model2.LessonEvent;
import app.model2.LoginResponse;
import app.model2.ObservationBatch;
import app.model2.Quote;

import app.schedule2.Report;

import app.session.SessionDialogs;

import app.wilma.WilmaClient2;
import app.wilma.adapters.ObservationCategoryAdapter;
import app.wilma.adapters.DayObservationAdapter;

import account.AccountRepository;
import account2.SchoolAccount;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ObservationViewActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;

import absence.AbsenceRecord;

import mfa.MfaDialog;

import password.PasswordDialog;

import roles.RoleStore;

import app.cache.ObservationCache;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import wilma.ui.signin.OidcSignInFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.openid.appauth.AuthorizationException;

/**
 * Serves as data callback for WilmaClient2, listener of the day adapter and excuse listener at
 * once, so the empty overrides below exist to satisfy those interfaces.
 */
public class ObservationsFragment2 extends OidcSignInFragment implements WilmaClient2.DataCallback, DayObservationAdapter.DayListener, ExcuseDialogFragment.ExcuseListener {

    /**
     * Backing list of ObservationCategoryAdapter, given to it by reference in onViewCreated: one
     * Category per distinct category in the last shown list, with its count, so any rebuild must
     * clear and refill it and then call notifyDataSetChanged.
     */
    private final List<Category> countList = new ArrayList<>();
    /**
     * Backing list of DayObservationAdapter, holding one ObservationBatch per calendar day;
     * rebuilt in place by onAllowedCheck and by the cache task.
     */
    private final List<ObservationBatch> observations = new ArrayList<>();
    private final String tag = getClass().getSimpleName();
    /**
     * Profile whose server URL and cookies loadObservations sends and which also keys the cache;
     * package-private so the callback classes can replace it after a new sign-in, and it must be
     * refreshed after cookies change or requests use the old ones.
     */
    ChildProfile user;
    /**
     * Package-private so ReauthListener, RefreshListener and the callback classes can reach the
     * account store through the fragment.
     */
    AccountRepository session;
    private WilmaClient2 wilmaClient;
    private RecyclerView observationsView;
    private View progressBar;
    private DayObservationAdapter observationAdapter;
    private ObservationCache observationStore;
    private View noExamsLayout;
    private RecyclerView observationCountView;
    private ObservationCategoryAdapter countAdapter;
    private SwipeRefreshLayout refreshLayout;
    private View contentLayout;
    /**
     * Holds whichever background task was started last, load or save; onDestroy cancels only that
     * one.
     */
    private AsyncTask loadTask;
    private View infoLayout;
    private View errorLayout;
    /**
     * Set by onSelectionStarted; onSelectionChanged, onSaved and onCancel check it for null before
     * using it.
     */
    private ActionMode actionMode;
    /**
     * Replaced by a new registry on each registerReceivers call, bound to the activity of that
     * moment.
     */
    private ReceiverRegistry receiverRegistry;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver actionReceiver;
    /**
     * Second item of the options menu, set in onCreateOptionsMenu; it stays null until the menu is
     * built, which is why onAllowedCheck checks it before changing visibility.
     */
    private MenuItem excuseMenuItem;
    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the fragment is created; every result is passed to onObservationResult.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> observationLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onObservationResult(result));

    /* ─────────────────────────────────────────────────────────────────────────
     * (b) Error handling
     * ───────────────────────────────────────────────────────────────────────── */

    /**
     * Non-cached fragment-level error display — called only when no cached data exists.
     */
    private void showErrorDialog(HashMap<String, String> result, int ignored) {
        // The layouts and the child fragment manager are unusable once the fragment is detached,
        // so nothing is shown then.
        if (getActivity() == null) return;

        // Progress bar, content and swipe spinner are all cleared so the screen no longer looks
        // like it is loading when errorLayout is handed to SessionDialogs.
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);

        SessionDialogs.handleSessionResult(
                getChildFragmentManager(),
                errorLayout,
                result,
                new Observations2ErrorListener(this));
    }

    /**
     * Cached-session error display — called when cached data IS available.
     */
    private void showErrorWithRetry(HashMap<String, String> result) {
        if (getActivity() == null) return;
        new Gson().toJson(result);
        new StringBuilder().append("KeySet: ").append(new Gson().toJson(result.keySet()));

        // Unlike showErrorDialog, the content layout is left visible, so the cached list stays on
        // screen and only the swipe spinner stops.
        refreshLayout.setRefreshing(false);

        // RefreshListener retries with loadObservations(false), so a retry from here shows the
        // swipe spinner over the cached list rather than the full progress bar.
        SessionDialogs.showTimedRetry(
                getChildFragmentManager(),
                getView(),
                result,
                new RefreshListener(this));
    }

    /* ─────────────────────────────────────────────────────────────────────────
     * (c) Broadcast receivers
     * ───────────────────────────────────────────────────────────────────────── */

    private void registerReceivers() {
        // Called from onViewCreated. Receivers from an earlier view are unregistered first; the
        // current pair is unregistered in onDestroy through this same registry.
        if (messageReceiver != null && receiverRegistry != null && receiverRegistry.isRegistered(messageReceiver)) {
            receiverRegistry.unregister(messageReceiver);
        }
        if (actionReceiver != null && receiverRegistry != null && receiverRegistry.isRegistered(actionReceiver)) {
            receiverRegistry.unregister(actionReceiver);
        }
        // A fresh registry is bound to the current activity, so the receivers created below are
        // unregistered through this same instance later.
        receiverRegistry = new ReceiverRegistry(getActivity());

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Broadcasts without a "message" extra are ignored; otherwise a snackbar offers to
                // open the message.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(
                            getView(),
                            getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent messageIntent = new Intent(getActivity(), MessageViewer.class);
                                    // All extras of the received broadcast are copied, so
                                    // MessageViewer gets exactly the keys the sender put in.
                                    messageIntent.putExtras(intent.getExtras());
                                    startActivity(messageIntent);
                                }
                            },
                            5600);
                }
            }
        };

        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An "action" extra of "saved" ends the action mode and reloads; "cancel" only
                // ends the mode; any other value does nothing.
                if (intent.hasExtra("action")) {
                    String action = intent.getStringExtra("action");
                    if (action.equals("saved")) {
                        onSaved();
                    } else if (action.equals("cancel")) {
                        onCancel();
                    }
                }
            }
        };

        IntentFilter messageFilter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        // The action string is built from the app's package name, so this receiver matches only
        // broadcasts sent with that exact action.
        IntentFilter actionFilter = new IntentFilter(getContext().getPackageName() + ".excusedialog.action");

        receiverRegistry.register(messageReceiver, messageFilter);
        receiverRegistry.register(actionReceiver, actionFilter);
    }

    /* ─────────────────────────────────────────────────────────────────────────
     * Activity result callbacks
     * ───────────────────────────────────────────────────────────────────────── */

    private void onObservationResult(androidx.activity.result.ActivityResult result) {
        // Only the clarified result code causes a reload, with the swipe spinner; any other
        // result, such as backing out, leaves the list as it is.
        if (result.getResultCode() == ObservationViewActivity.CLARIFIED_RESULT_CODE) {
            loadObservations(false);
        }
    }

    /**
     * Descending by timestamp: with a on day 1 and b on day 3, b compared to a is positive, so a
     * sorts after b and the newest day comes first.
     */
    private static int compareByDate(ObservationBatch a, ObservationBatch b) {
        return b.getTimeStamp().compareTo(a.getTimeStamp());
    }

    /**
     * Descending by count: with a at 2 and b at 5 the result is 3, so a sorts after b and the most
     * common category comes first.
     */
    private static int compareByCount(Category a, Category b) {
        return b.getCount() - a.getCount();
    }

    public static ObservationsFragment2 newInstance() {
        return new ObservationsFragment2();
    }

    /* ─────────────────────────────────────────────────────────────────────────
     * (d) Auth error handler
     * ───────────────────────────────────────────────────────────────────────── */

    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> details) {
        // The account is read right after the base handling, so ReauthListener keeps acting on
        // that account even if the current account changes while the dialog is open.
        super.showAuthError(ex, details);
        final SchoolAccount targetAccount = session.getCurrentAccount();
        SessionDialogs.showRetryDialog(
                requireActivity(),
                details,
                new ReauthListener(this, targetAccount));
    }

    /* ─────────────────────────────────────────────────────────────────────────
     * (a) startLogin — credential re-auth
     * ───────────────────────────────────────────────────────────────────────── */

    final void startLogin() {
        // This builder becomes the progress dialog shown while the session is checked.
        final SheetDialog.Builder result = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity()).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        final SheetDialog dialog = result
                .setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        // The dialog cannot be dismissed by the user; it closes when the login succeeds or fails.
        dialog.setCancelable(false);
        // Checks the current account's session; exactly one of the callbacks below closes the
        // progress dialog, either by loading the list or by offering a retry.
        session.checkSession(session.getCurrentAccount(), new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int code) {
                // Form fields for the account and its roles are written from the login response
                // before anything else reads them.
                WilmaFormUtils.writeFormFieldsForUser(response, session, new RoleStore(getContext()), session.getCurrentAccount());
                dialog.getDialog().dismiss();
                // The new cookies are stored on the current account, and user is rebuilt from the
                // store right after, because loadObservations reads the cookies from user and
                // would otherwise send the old ones.
                session.putUserData(
                        AuthenticatorService.allKeys[5],
                        cookies,
                        session.getCurrentAccount());
                user = session.getMergedCurrentProfile();
                // true makes the full progress bar show while the list is fetched again.
                loadObservations(true);
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }

            @Override
            public void onError(HashMap<String, String> result, int ignored) {
                // The progress dialog is closed first so the retry dialog is not stacked on top of
                // it.
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(
                        getActivity(),
                        result,
                        new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View ignored) {
                                // Retrying runs startLogin again with a new progress dialog; each
                                // failure leads back here, so the loop ends only on success or
                                // when the user leaves the dialog.
                                startLogin();
                            }

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                // The password is stored on the current account before login is
                                // tried again, so checkSession uses it.
                                session.setPassword(password, session.getCurrentAccount());
                                startLogin();
                            }

                            @Override
                            public void onRedirect() {
                                // Switches to the sign-in flow with the account's settings; tokens
                                // from it come back through onTokensReady, which calls startLogin
                                // again.
                                startSignIn(session.getSettings(session.getCurrentAccount()));
                            }

                            @Override
                            public void onScheduleMissing() {
                                // After a successful password dialog the profile is rebuilt and
                                // the list is fetched directly, without another session check.
                                PasswordDialog.show(
                                        getChildFragmentManager(),
                                        new MfaDialog.DialogListener() {
                                            @Override
                                            public void onCancelled() {
                                            }

                                            @Override
                                            public void onSuccess() {
                                                user = session.getMergedCurrentProfile();
                                                loadObservations(true);
                                            }
                                        },
                                        session.getCurrentAccount());
                            }
                        });
            }

        });
    }

    /**
     * First-load path: error and content are hidden behind the progress bar, and
     * LoadObservationsTask decides afterwards whether cached data or a server call fills the
     * screen.
     */
    private void showLoading() {
        errorLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Kept in loadTask so onDestroy can cancel the cache read if the fragment goes away first.
        loadTask = new LoadObservationsTask().execute();
    }

    private void showShowcase(Activity act) {
        // Once the flag for this prompt is set, it is never shown again.
        if (ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.obsMarkAbsenceId, getContext())) {
            return;
        }

        TypedValue typedValue = new TypedValue();
        // The prompt background uses the theme's colorPrimaryDark; the text colour follows isLight
        // of that colour and the focal colour follows dark mode.
        getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int color = typedValue.data;
        int textColor = ColorUtils.isLight(color) ? Color.WHITE : Color.BLACK;
        int dialogDismissTextColor = ThemeUtils.isDarkMode(getContext()) ? Color.BLACK : Color.WHITE;

        new MaterialTapTargetPrompt.Builder(act)
                .setTarget(R.id.absence)
                .setPrimaryTextColour(textColor)
                .setSecondaryTextColour(textColor)
                .setFocalColour(dialogDismissTextColor)
                .setPrimaryText(getString(R.string.showcase_absence))
                .setSecondaryText(getString(R.string.showcase_absence_msg))
                .setBackgroundColour(color)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt guide, int i) {
                        // The flag is written only when the listener reports state 6; any other
                        // state change leaves the prompt eligible to show again.
                        if (i == 6) {
                            ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.obsMarkAbsenceId, getContext());
                        }
                    }
                })
                .show();
    }

    /**
     * With hasProgress true the central progress bar shows and the swipe spinner is off; with
     * false only the swipe spinner shows, as for a pull-to-refresh.
     */
    final void loadObservations(boolean hasProgress) {
        if (hasProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }

        refreshLayout.setRefreshing(!hasProgress);
        // Server URL and cookies are read from user at call time, so user must be set; the answer
        // comes back through onAllowedCheck or onError, since this fragment is the callback.
        wilmaClient.fetchData(this, user.getWilmaServerUrl(), user.getCookies());

    }

    /**
     * Writes a quote and its author to the TextViews in the empty layout.
     */
    private void bindQuote(View empty) {
        // Called each time the list becomes empty, so the empty screen gets a new random quote
        // every time.
        TextView quote = empty.findViewById(R.id.quote);
        TextView quoteAuthor = empty.findViewById(R.id.quotewriter);
        Quote item = QuoteProvider.randomQuote(getContext());
        quote.setText(item.getText());
        quoteAuthor.setText(getString(R.string.wilma_quote_maker, item.getAuthor()));
    }

    /* ─────────────────────────────────────────────────────────────────────────
     * Day listener callbacks
     * ───────────────────────────────────────────────────────────────────────── */

    @Override
    public void onSelectionChanged() {
        // The title shows how many items are selected, for example 3 selected gives selected_count
        // filled with "3".
        if (actionMode != null) {
            actionMode.setTitle(getString(
                    R.string.selected_count,
                    String.valueOf(observationAdapter.getSelectedItems().size())));
        }
    }

    @Override
    public void onReportLoaded(Report report, int ignored) {
    }

    @Override
    public void onExcuseSaved(int ignored) {
    }

    @Override
    public void onAbsenceRecord(AbsenceRecord absence, int ignored) {
    }

    @Override
    public void onItemClick(int position, LessonEvent item) {
        // Nothing is launched if the fragment is detached, since the intent and transition both
        // need the activity.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), ObservationViewActivity.class);
            intent.putExtra("observation", item);
            androidx.core.app.ActivityOptionsCompat options =
                    androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
            // Launched through observationLauncher so the viewer's result reaches
            // onObservationResult, using a scene transition built from this activity.
            observationLauncher.launch(intent, options);
        }
    }

    @Override
    public void onSelectionStarted(int position, LessonEvent item) {
        ActionMode.Callback callback = new ActionMode.Callback() {

            // Shown through the child fragment manager, so the dialog belongs to this fragment.
            private void openExcuseDialog(List<LessonEvent> items) {
                ExcuseDialogFragment excuseDialogFragment = ExcuseDialogFragment.newInstance(items);
                String logTag = tag;
                excuseDialogFragment.show(getChildFragmentManager(), excuseDialogFragment.getTag());
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                // Inflates the action mode menu that contains clarify_multi.
                inflater.inflate(R.menu.obs_actionmode, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Reset to the generic prompt whenever the mode is prepared; onSelectionChanged
                // replaces it with the count afterwards.
                mode.setTitle(getString(R.string.select_obs));
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.clarify_multi) {
                    // Only the values of the adapter's selection map are kept, in the map's
                    // iteration order.
                    List<LessonEvent> selectedItems = new ArrayList<>();
                    for (Map.Entry<DayObservationAdapter.SelectionKey, LessonEvent> entry :
                            observationAdapter.getSelectedItems().entrySet()) {
                        selectedItems.add(entry.getValue());
                    }

                    // An empty selection opens no dialog and shows a snackbar instead.
                    if (!selectedItems.isEmpty()) {
                        Handler mainHandler = new Handler(getContext().getMainLooper());
                        // Posting to the main looper opens the dialog after this click callback
                        // returns rather than inside it.
                        mainHandler.post(() -> openExcuseDialog(selectedItems));
                    } else {
                        AppUtils.showSnackbar(getView(), getString(R.string.more_obs_required), 2000);
                    }
                    // The click is consumed and the mode stays open until onSaved or onCancel
                    // finishes it.
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // However the mode ends, by finish or by the back button, the adapter leaves
                // selection mode.
                observationAdapter.setSelectionMode(false);
            }
        };

        // Kept so onSelectionChanged, onSaved and onCancel can retitle or finish it.
        actionMode = getActivity().startActionMode(callback);
    }

    /**
     * Handle server-reported data errors per-callback.
     * If offline cache exists → showErrorWithRetry.
     * If no cache → showErrorDialog.
     */
    @Override
    public void onError(HashMap<String, String> result, int ignored) {
        if (getActivity() == null) {
            return;
        }

        // hasCache runs on the calling thread; besides server failures, this method also receives
        // date parse failures from the grouping code with code 400.
        if (!observationStore.hasCache(session.getCurrentAccount(), user)) {
            showErrorDialog(result, ignored);
        } else {
            showErrorWithRetry(result);
        }
    }

    @Override
    public void onReportRefreshed(Report report, int ignored) {
    }

    @Override
    public void onSaved() {
        // Finishing the mode runs onDestroyActionMode, which clears the adapter's selection mode
        // before the list is fetched again.
        if (actionMode != null) {
            actionMode.finish();
        }
        loadObservations(false);
    }

    @Override
    public void onChoicesLoaded(List<ChoiceItem> choices, int ignored) {
    }

    @Override
    public void onCancel() {
        // Only the action mode ends; no reload happens on cancel.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /* ─────────────────────────────────────────────────────────────────────────
     * Lifecycle
     * ───────────────────────────────────────────────────────────────────────── */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_observations, menu);
        // Taken by position, so reordering the menu resource changes which item this field holds.
        excuseMenuItem = menu.getItem(1);
        // Only for a profile type of 4 is the item made visible and the prompt scheduled here;
        // onAllowedCheck later sets visibility from the server's allowed flag.
        if (this.user.getType() == 4) {
            excuseMenuItem.setVisible(true);

            // Posted so the prompt runs after menu creation returns, when the absence item's view
            // can be found by id.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showShowcase(getActivity());
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_observations, container, false);
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask never reaches onPostExecute, so a cache read started in
        // showLoading cannot touch the views after this.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Both receivers are removed through the registry they were registered with, if they are
        // still registered.
        if (messageReceiver != null && receiverRegistry != null && receiverRegistry.isRegistered(messageReceiver)) {
            receiverRegistry.unregister(messageReceiver);
        }
        if (actionReceiver != null && receiverRegistry != null && receiverRegistry.isRegistered(actionReceiver)) {
            receiverRegistry.unregister(actionReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.items) {
            // The info layout toggles between shown and gone on each press.
            infoLayout.setVisibility(infoLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (item.getItemId() == R.id.absence) {
            AbsenceAdderDialog absenceAdderDialog = AbsenceAdderDialog.newInstance();
            // The dialog gets the context and the shared client before it is shown.
            absenceAdderDialog.attach(getContext(), wilmaClient);
            absenceAdderDialog.show(getChildFragmentManager(), absenceAdderDialog.getTag());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_observations);
        }

        // Shared client instance; the same object is passed on to AbsenceAdderDialog.
        wilmaClient = WilmaClient2.getInstance(getContext());
        observationsView = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorLayout = view.findViewById(R.id.errorLayout);
        contentLayout = view.findViewById(R.id.content);

        // The adapter is built on the observations list itself, so changes to that list show after
        // notifyDataSetChanged.
        observationAdapter = new DayObservationAdapter(getContext(), observations, this, true);
        observationsView.setAdapter(observationAdapter);
        observationsView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Session and user are set here, before showLoading, because the cache task and
        // loadObservations both read them.
        session = AccountRepository.getInstance(getContext());
        user = session.getMergedCurrentProfile();
        infoLayout = view.findViewById(R.id.info);
        observationCountView = view.findViewById(R.id.wilmaObservationsCountView);
        countAdapter = new ObservationCategoryAdapter(countList);
        observationCountView.setAdapter(countAdapter);
        // A grid with one column, so categories stack vertically.
        observationCountView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        noExamsLayout = view.findViewById(R.id.noExamsLayout);
        refreshLayout = view.findViewById(R.id.obs_page_swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadObservations(false);
            }
        });
        // Pull-to-refresh stays off until the first list is shown; the scroll listener and the
        // loading code turn it on later.
        refreshLayout.setEnabled(false);
        // Keeps the empty state in sync: at 0 items the list is hidden and noExamsLayout shows
        // with a new quote, otherwise the reverse; notifyDataSetChanged reaches onChanged.
        observationAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                observationsView.setVisibility(observationAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                noExamsLayout.setVisibility(observationAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (observationAdapter.getItemCount() == 0) {
                    bindQuote(noExamsLayout);
                }
            }

            @Override
            public void onItemRangeInserted(int itemPosition, int itemCount) {
                super.onItemRangeInserted(itemPosition, itemCount);
                observationsView.setVisibility(observationAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                noExamsLayout.setVisibility(observationAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (observationAdapter.getItemCount() == 0) {
                    bindQuote(noExamsLayout);
                }
            }

            @Override
            public void onItemRangeRemoved(int itemPosition, int itemCount) {
                super.onItemRangeRemoved(itemPosition, itemCount);
                observationsView.setVisibility(observationAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                noExamsLayout.setVisibility(observationAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (observationAdapter.getItemCount() == 0) {
                    bindQuote(noExamsLayout);
                }
            }
        });

        this.observationsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A refresh can start only when the list is scrolled to the very top, offset 0, so
                // pulling down mid-list scrolls instead.
                refreshLayout.setEnabled(recyclerView.computeVerticalScrollOffset() == 0);
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Created before showLoading because LoadObservationsTask reads it at once.
        observationStore = new ObservationCache(getContext());

        // Starts the cache read and then registers the receivers for this view.
        showLoading();
        registerReceivers();

        // Dark mode swaps the root background for the dark gradient.
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout bgRoot = view.findViewById(R.id.bgroot);
            bgRoot.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, getContext().getTheme()));
        }
    }

    /* ─────────────────────────────────────────────────────────────────────────
     * Listener overrides
     * ───────────────────────────────────────────────────────────────────────── */

    @Override
    public void onTokensReady(net.openid.appauth.AuthState state) {
        // The new OIDC state is stored on the current account, and startLogin then checks the
        // session to get cookies for the data requests.
        session.setAuthState(session.getCurrentAccount(), state);
        startLogin();
    }

    /**
     * Receives the observation list and whether excuses are allowed.
     */
    @Override
    public void onAllowedCheck(List<LessonEvent> observationList, boolean allowed, int ignored2) {
        // The server answer may arrive after the fragment is detached; then nothing is updated or
        // cached.
        if (this.getContext() == null) return;

        new StringBuilder().append("Excuses allowed: ").append(allowed ? "yes" : "no");
        // Both loading indicators end here: the spinner now, and the progress bar below if it was
        // shown.
        refreshLayout.setRefreshing(false);

        if (excuseMenuItem != null) {
            // Visibility of the excuse item follows the server's allowed flag on every load.
            excuseMenuItem.setVisible(allowed);
        }

        // Only the first load swaps the progress bar for content; later refreshes leave the layout
        // alone.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

        observations.clear();

        // Groups events by calendar day: each event is checked against every batch, joins a batch
        // on the same day unless an event with its id is already there, and otherwise opens a new
        // batch; two events on one day and one on the next give two batches.
        List<ObservationBatch> batches = new ArrayList<>();
        for (LessonEvent item : observationList) {
            boolean sorted = false;
            for (ObservationBatch firstDate : batches) {
                // Calendar.getInstance uses the default time zone, so day boundaries are local
                // ones.
                Calendar calendar1 = Calendar.getInstance();
                Calendar calendar2 = Calendar.getInstance();
                calendar1.setTime(item.getTimestamp());
                calendar2.setTime(firstDate.getTimeStamp());

                boolean sameDay = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                        calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                        calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);

                if (sameDay) {
                    boolean exists = false;
                    for (LessonEvent existingItem : firstDate.getObservationList()) {
                        if (existingItem.getId() == item.getId()) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        firstDate.getObservationList().add(item);
                    }
                    // Set even for a duplicate id, so a duplicate never opens a second batch for
                    // the same day.
                    sorted = true;
                }
            }
            if (!sorted) {
                List<LessonEvent> obs = new ArrayList<>();
                obs.add(item);
                SimpleDateFormat simpleDateFormat
                        = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                try {
                    // Formatting to dd-MM-yyyy and parsing back drops the time of day, so an event
                    // at 14:30 keys its batch at 00:00 of the same day.
                    batches.add(new ObservationBatch(obs, simpleDateFormat.parse(simpleDateFormat.format(item.getTimestamp()))));
                } catch (ParseException e) {
                    // A parse failure skips this event only and reports it through onError with
                    // code 400; the loop carries on.
                    HashMap<String, String> result = new HashMap<>();
                    result.put("Exception", e.getMessage());
                    onError(result, 400);
                    e.printStackTrace();
                }
            }
        }

        // Days are ordered newest first by the same rule as compareByDate.
        Collections.sort(batches, (item1, item2) -> compareByDate(item1, item2));

        for (ObservationBatch batch : batches) {
            Collections.sort(batch.getObservationList(), new Comparator<LessonEvent>() {
                @Override
                public int compare(LessonEvent rhs, LessonEvent lhs) {
                    // Parameters are named in reverse, so this compares the second argument to the
                    // first: within a day, 13:00 sorts before 09:00.
                    return lhs.getTimestamp().compareTo(rhs.getTimestamp());
                }
            });
        }

        countList.clear();
        // Counts are taken over the raw list, so a duplicate id skipped while grouping still adds
        // to its category's count.
        for (LessonEvent item : observationList) {
            Category category = Category.fromLesson(item);
            if (!Category.containsCategory(countList, category)) {
                // A category seen for the first time is added; each later event of that category
                // increments its count instead.
                countList.add(Category.fromLesson(item));
            } else {
                int i = Category.indexOfCategory(countList, category);
                if (i != -1) {
                    Category category1 = countList.get(i);
                    category1.incrementCount();
                    countList.set(i, category1);
                }
            }
        }
        // Most frequent category first.
        Collections.sort(countList, (item1, item2) -> compareByCount(item1, item2));

        countAdapter.notifyDataSetChanged();

        observations.addAll(batches);
        observationAdapter.notifyDataSetChanged();
        refreshLayout.setEnabled(true);
        // The raw server list, not the batches, is cached in the background; loadTask now points
        // at this save, so onDestroy cancels the save rather than the earlier read.
        loadTask = new SaveObservationsTask(observationList).execute();
    }

    // ── SaveObservationsTask (inner class) ───────────────────────────────────

    /**
     * Saves the fetched observations to the cache.
     */
    private class SaveObservationsTask extends AsyncTask<String, Void, String> {
        /**
         * Reference to the list from the server callback; nothing here copies it.
         */
        private final List<LessonEvent> observations;

        public SaveObservationsTask(List<LessonEvent> observations) {
            this.observations = observations;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Writes under the current account and profile, the same keys hasCache and load use.
            observationStore.save(observations, session.getCurrentAccount(), user);
            return null;
        }
    }

    // ── LoadObservationsTask (inner class) ────────────────────────────────────

    /**
     * Reads cached observations on the background thread.
     * If cached data exists → populate the list immediately, then refresh from
     * the server if online.
     * If no cache → trigger server refresh immediately.
     */
    private class LoadObservationsTask extends AsyncTask<String, Void, List<LessonEvent>> {

        /**
         * Newest day first, the same rule as the outer compareByDate.
         */
        private static int compareByDate(ObservationBatch a, ObservationBatch b) {
            return b.getTimeStamp().compareTo(a.getTimeStamp());
        }

        @Override
        protected List<LessonEvent> doInBackground(String... strings) {
            // null means no cache, which onPostExecute takes as the cue to fetch from the server
            // with the progress bar.
            if (observationStore.hasCache(session.getCurrentAccount(), user)) {
                return observationStore.load(session.getCurrentAccount(), user);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<LessonEvent> result) {
            // The task may finish after the fragment is detached; then nothing is touched.
            if (ObservationsFragment2.this.getContext() == null) return;

            // Cached path: groups and counts the list the same way onAllowedCheck does, but leaves
            // the excuse item alone and saves nothing.
            if (result != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                }

                // Sort into batches by day
                observations.clear();
                List<ObservationBatch> batches = new ArrayList<>();
                for (LessonEvent item : result) {
                    boolean sorted = false;
                    for (ObservationBatch firstDate : batches) {
                        Calendar calendar1 = Calendar.getInstance();
                        Calendar calendar2 = Calendar.getInstance();
                        calendar1.setTime(item.getTimestamp());
                        calendar2.setTime(firstDate.getTimeStamp());

                        boolean sameDay = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);

                        if (sameDay) {
                            boolean exists = false;
                            for (LessonEvent existingItem : firstDate.getObservationList()) {
                                if (existingItem.getId() == item.getId()) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                firstDate.getObservationList().add(item);
                            }
                            sorted = true;
                        }
                    }
                    if (!sorted) {
                        List<LessonEvent> obs = new ArrayList<>();
                        obs.add(item);
                        SimpleDateFormat simpleDateFormat
                                = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        try {
                            batches.add(new ObservationBatch(obs, simpleDateFormat.parse(simpleDateFormat.format(item.getTimestamp()))));
                        } catch (ParseException e) {
                            HashMap<String, String> errors = new HashMap<>();
                            errors.put("Exception", e.getMessage());
                            ObservationsFragment2.this.onError(errors, 400);
                            e.printStackTrace();
                        }
                    }
                }

                Collections.sort(batches, (item1, item2) -> compareByDate(item1, item2));

                for (ObservationBatch datObservation : batches) {
                    Collections.sort(datObservation.getObservationList(), new Comparator<LessonEvent>() {
                        @Override
                        public int compare(LessonEvent rhs, LessonEvent lhs) {
                            return lhs.getTimestamp().compareTo(rhs.getTimestamp());
                        }
                    });
                }

                countList.clear();
                for (LessonEvent item : result) {
                    Category category = Category.fromLesson(item);
                    if (!Category.containsCategory(countList, category)) {
                        countList.add(Category.fromLesson(item));
                    } else {
                        int i = Category.indexOfCategory(countList, category);
                        if (i != -1) {
                            Category category1 = countList.get(i);
                            category1.incrementCount();
                            countList.set(i, category1);
                        }
                    }
                }
                countAdapter.notifyDataSetChanged();
                observations.addAll(batches);
                observationAdapter.notifyDataSetChanged();
                refreshLayout.setEnabled(true);

                // Cached data is shown; refresh from the server if online
                if (NetworkUtils.isOnline(ObservationsFragment2.this.getContext())) {
                    loadObservations(false);
                }
            } else {
                String logTag = tag;
                // No cache: the progress bar stays up until the server answer reaches
                // onAllowedCheck or onError.
                loadObservations(true);
            }
        }
    }

}
