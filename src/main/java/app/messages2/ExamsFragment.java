/*
 * Displays the current account's exams, filling the list first from the local exam store and then
 * from the network. loadExams reads the store in the background. Cached exams are shown at once
 * and refreshed when online; otherwise a network request runs with the progress bar visible, and
 * its reply reaches onExamsLoaded, which orders the list and saves the response back to the store.
 * Request errors show a full error state when nothing is cached, or a retry prompt over the cached
 * list. The session callbacks can call login, which checks the session, stores new cookies and
 * fetches again.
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

import account.AccountRepository;
import account2.SchoolAccount;
import app.chat.NetworkUtils;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.model2.ChildProfile;
import app.model2.Exam;
import app.model2.LoginResponse;
import app.session.SessionDialogs;
import app.sync.MigrationState;
import app.wilma.WilmaClient2;
import app.wilma.adapters.ExamListAdapter;
import exams.ExamStore;
import com.google.gson.Gson;
import mfa.MfaDialog;
import password.PasswordDialog;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInFragment;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ExamViewActivity;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.openid.appauth.AuthorizationException;

public class ExamsFragment extends OidcSignInFragment implements WilmaClient2.ExamSelectListener, ExamListAdapter.ExamClickListener {
    /**
     * Backing list handed to the adapter. It is cleared and refilled in place, never replaced, so
     * the adapter keeps seeing the same instance.
     */
    private final List<Exam> exams = new ArrayList<>();
    private final String tag = getClass().getSimpleName();
    private View errorView;
    private View progressView;
    private View contentView;
    /**
     * Package-private so the session callback classes can store passwords and read the current
     * account through it.
     */
    AccountRepository sessionStore;
    private WilmaClient2 examRepository;
    private ExamStore observationStore;
    private RecyclerView recyclerView;
    private ExamListAdapter examsAdapter;
    /**
     * Holds whichever background task was started last, the cache load or the save, so onDetach
     * can cancel it.
     */
    private AsyncTask loadTask;
    /**
     * Merged profile of the current account. Its server URL and cookies drive network requests,
     * and it is passed with the account to the exam store. It is re-read after each successful
     * login or password re-entry.
     */
    ChildProfile account;
    private BroadcastReceiver messageReceiver;
    private ReceiverRegistry broadcastHelper;

    public ExamsFragment() {
        // Required empty public constructor
    }

    // UI helpers
    private void showErrorState(HashMap<String, String> properties, int errorCode) {
        // Returns early when the fragment is no longer attached to an activity, since the dialog
        // helper needs its child fragment manager.
        if (getActivity() == null) return;
        
        String json = new Gson().toJson(properties);
        // Progress and content are hidden so that only the error view, which is passed to the
        // session dialog helper, is left on screen.
        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        SessionDialogs.handleSessionResult(
                getChildFragmentManager(),
                errorView,
                properties,
                new RetryCallback(this)
        );
    }
    
    /**
     * Used when cached exams are already showing. Unlike showErrorState it leaves the content view
     * as it is and asks the helper for a timed retry anchored on the error view.
     */
    private void showReauthDialog(HashMap<String, String> properties) {
        if (getActivity() == null) return;
        
        String msg = new Gson().toJson(properties);
        new StringBuilder().append("KeySet: ").append(new Gson().toJson(properties.keySet()));

        SessionDialogs.showTimedRetry(
                getChildFragmentManager(),
                errorView,
                properties,
                new RetryCallback(this)
        );
    }

    private void registerMessageReceiver() {
        // A receiver left over from an earlier call is unregistered first, so calling this twice
        // does not leave two receivers handling the same broadcast.
        if (messageReceiver != null && broadcastHelper != null && broadcastHelper.isRegistered(messageReceiver)) {
            broadcastHelper.unregister(messageReceiver);
        }
        broadcastHelper = new ReceiverRegistry(getActivity());
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {

                // Only broadcasts carrying a message get a snackbar. Its action copies the
                // message, position, cookies, server and me extras from the captured broadcast
                // intent into an intent for the message viewer.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(
                            ExamsFragment.this.getView(),
                            getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    Intent intent1 = new Intent(getActivity(), MessageViewer.class);
                                    intent1.putExtra("message", (Serializable) intent.getSerializableExtra("message"));
                                    intent1.putExtra("position", intent.getStringExtra("position"));
                                    intent1.putExtra("wilmaCookies", intent.getStringExtra("wilmaCookies"));
                                    intent1.putExtra("wilmaServer", intent.getStringExtra("wilmaServer"));
                                    intent1.putExtra("me", (Serializable) intent.getSerializableExtra("me"));
                                    startActivity(intent1);
                                }
                            },
                            5600
                    );
                }
            }
        };
        // The receiver only hears broadcasts with this action, and onDestroy unregisters it.
        final IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        broadcastHelper.register(messageReceiver, filter);
    }

    public static ExamsFragment newInstance() {
        ExamsFragment fragment = new ExamsFragment();
        return fragment;
    }

    /// API Calls
    final void login(){
        final SheetDialog.Builder errorDialog = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        final SheetDialog dialog = errorDialog
                .setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        // The progress dialog cannot be dismissed by the user. It closes when the login succeeds
        // or fails.
        dialog.setCancelable(false);
        
        // Use the current account explicitly
        sessionStore.checkSession(sessionStore.getCurrentAccount(), new WilmaClient2.LoginListener() {

            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int code) {
                WilmaFormUtils.writeFormFields(loginResponse, sessionStore, new RoleStore(getContext()));
                dialog.getDialog().dismiss();
                sessionStore.putUserData(AuthenticatorService.allKeys[5], cookies, sessionStore.getCurrentAccount());
                // Re-read only after the cookies are stored, so fetchExams, which sends account's
                // cookies, works from the profile refreshed by this login and not the one read
                // when the view was created.
                account = sessionStore.getMergedCurrentProfile();
                fetchExams(true);
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {
            }

            @Override
            public void onError(final HashMap<String, String> properties, int requestId) {
                // The progress sheet is closed before the retry dialog appears, because the user
                // cannot cancel it.
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(getActivity(), properties, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onSuccess() {
                        // No Op
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        sessionStore.setPassword(password, sessionStore.getCurrentAccount());
                        login();
                    }

                    @Override
                    public void onRetry(View anchor) {
                        login();
                    }
                    
                    @Override
                    public void onScheduleMissing() {
                        // When the password dialog succeeds, the profile is re-read and exams are
                        // fetched directly, without another login call.
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onSuccess() {
                                account = sessionStore.getMergedCurrentProfile();
                                fetchExams(true);
                            }

                            @Override
                            public void onCancelled(){
                                // No Op
                            }
                        }, sessionStore.getCurrentAccount());
                    }
                    
                    @Override
                    public void onRedirect() {
                        startSignIn(sessionStore.getSettings(sessionStore.getCurrentAccount()));
                    }
                });

            }
        });
    }


    /**
     * Resets the screen to the progress bar alone, then starts the cache read. The task is kept in
     * loadTask so onDetach can cancel it.
     */
    final void loadExams()
    {
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        loadTask = new ExamLoadTask().execute();
    }

    /**
     * Results come back to this fragment through onExamsLoaded or onError. With showPbar false the
     * list already on screen stays visible during a background refresh.
     */
    private void fetchExams(boolean showPbar) {
        if(showPbar)
            progressView.setVisibility(View.VISIBLE);
        examRepository.requestExams(this, account.getWilmaServerUrl(), account.getCookies());
    }

    @Override
    public void onError(HashMap<String, String> properties, int requestId) {
        // The choice depends on whether the store holds exams for this account and profile. With
        // nothing cached, a full error state replaces the screen; otherwise the cached list stays
        // and only a retry prompt is shown.
        if(!observationStore.hasExams(sessionStore.getCurrentAccount(), account)) {
            showErrorState(properties, requestId);
        } else {
            showReauthDialog(properties);
        }
    }

    @Override
    public void onExamClick(int position, Exam exam) {
        if (getActivity() != null) {
            Intent i = new Intent(getActivity(), ExamViewActivity.class);
            i.putExtra("exam", exam);
            // The scene transition needs the activity, which is checked for null above.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            getActivity().startActivity(i, options.toBundle());
        }
    }

    //UI Callback
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exams, container, false);
    }

    @Override
    public void onDestroy() {
        // Mirrors the check in registerMessageReceiver, so the receiver is not left registered
        // after the fragment is destroyed.
        if (messageReceiver != null && broadcastHelper != null && broadcastHelper.isRegistered(messageReceiver)) {
            broadcastHelper.unregister(messageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the last started task, interrupting it if it is running.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null)
            getActivity().setTitle(R.string.wilma_exams);
        examRepository = WilmaClient2.getInstance(getContext());

        recyclerView = view.findViewById(R.id.wilmaObservationsView);
        progressView = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorView = view.findViewById(R.id.errorLayout);
        contentView = view.findViewById(R.id.content);
        this.sessionStore = AccountRepository.getInstance(getContext());
        account = this.sessionStore.getMergedCurrentProfile();
        // The adapter's shown flag comes from a JSON value stored for the current user, parsed
        // with Gson.
        MigrationState migrationState = new Gson().fromJson(sessionStore.getCurrentUserValue(6), MigrationState.class);
        examsAdapter = new ExamListAdapter(getContext(), exams, this, migrationState.getShown(), false, false, false);
        recyclerView.setAdapter(examsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        observationStore = new ExamStore(getContext());
        // The stores, the profile and the adapter are all set up above because the load task and
        // its result handling use them. The first cache read starts only after that.
        loadExams();
        registerMessageReceiver();
        // In dark mode the root layout's background is swapped for the dark gradient.
        if(ThemeUtils.isDarkMode(getContext())){
            LinearLayout templatesLayout = view.findViewById(R.id.bgroot);
            templatesLayout.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark));
        }
    }

    @Override
    public void onExamsLoaded(List<Exam> response, int requestId) {
        // Progress is visible only when the fetch was started with showPbar true, and in that case
        // the content view takes its place.
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
        exams.clear();

        // Get current date
        Date currentDate = new Date();

        // Separate into future and past lists
        List<Exam> futureExams = new ArrayList<>(response);
        List<Exam> pastExams = new ArrayList<>(response);

        // Keep only past exams (drop those after the current date)
        for (Iterator<Exam> iterator = pastExams.iterator(); iterator.hasNext(); ) {
            Exam exam = iterator.next();
            // Exams later than now are dropped from the past list. An exam an hour away ends up
            // only in the upcoming list, and one an hour ago only in the past list.
            if (currentDate.before(exam.getDate())) {
                iterator.remove();
            }
        }

        // Keep only upcoming exams (drop those before the current date)
        for (Iterator<Exam> iterator = futureExams.iterator(); iterator.hasNext(); ) {
            Exam exam = iterator.next();
            if (currentDate.after(exam.getDate())) {
                iterator.remove();
            }
        }

        // Past exams: most recent first
        Collections.sort(pastExams, new Comparator<Exam>() {
            @Override
            public int compare(Exam e1, Exam e2) {
                // Arguments are reversed for descending order, so an exam three days ago sorts
                // ahead of one ten days ago. Upcoming exams are not sorted and keep the response
                // order.
                return e2.getDate().compareTo(e1.getDate());
            }
        });

        // Add exams to the list: future first, then past
        exams.addAll(futureExams);
        exams.addAll(pastExams);
        examsAdapter.notifyDataChanged();
        // Assigned to loadTask so that a detach during the write cancels it.
        ExamSaveTask saveTask = new ExamSaveTask(response);
        loadTask = saveTask.execute();
    }

    @Override
    public void onTokensReady(net.openid.appauth.AuthState authState) {
        // The auth state is stored for the current account before login runs the session check.
        sessionStore.setAuthState(sessionStore.getCurrentAccount(), authState);
        login();
    }

    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> properties) {
        // After the base handling, a retry dialog is shown with a listener bound to this fragment
        // and to the account that was current when the error arrived.
        super.showAuthError(ex, properties);
        SchoolAccount account = sessionStore.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), properties, new ExamsAuthErrorListener(this, account));
    }

    /// Data Background on json
    private class ExamLoadTask extends AsyncTask<String, Void, List<Exam>> {

        @Override
        protected List<Exam> doInBackground(String... strings) {
            try {
                if (observationStore.hasExams(sessionStore.getCurrentAccount(), account)) {
                    List<Exam> response = observationStore.loadExams(sessionStore.getCurrentAccount(), account);
                    return response;
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Exam> response) {
            // The fragment may have been detached while the read ran, and then its views and
            // adapter are left alone.
            if(getContext() == null) return;
            if (response != null) {
                if (progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                }
                exams.clear();

                // Get current date
                Date currentDate = new Date();

                // Separate into future and past lists
                List<Exam> futureExams = new ArrayList<>(response);
                List<Exam> pastExams = new ArrayList<>(response);

                // Keep only past exams (drop those after the current date)
                for (Iterator<Exam> iterator = pastExams.iterator(); iterator.hasNext(); ) {
                    Exam exam = iterator.next();
                    if (currentDate.before(exam.getDate())) {
                        iterator.remove();
                    }
                }

                // Keep only upcoming exams (drop those before the current date)
                for (Iterator<Exam> iterator = futureExams.iterator(); iterator.hasNext(); ) {
                    Exam exam = iterator.next();
                    if (currentDate.after(exam.getDate())) {
                        iterator.remove();
                    }
                }

                // Past exams: most recent first
                Collections.sort(pastExams, new Comparator<Exam>() {
                    @Override
                    public int compare(Exam e1, Exam e2) {
                        return e2.getDate().compareTo(e1.getDate());
                    }
                });

                // Add exams to the list: future first, then past
                exams.addAll(futureExams);
                exams.addAll(pastExams);
                examsAdapter.notifyDataChanged();

                // Cached exams are refreshed without the progress bar when online. Offline, the
                // cached list is all that is shown.
                if (NetworkUtils.isOnline(getContext())) {
                    fetchExams(false);
                }
            } else {
                // With nothing cached, the fetch runs with the progress bar whatever the
                // connectivity, so a failure reaches onError and the full error state.
                fetchExams(true);
            }
        }
    }

    /**
     * Writes a network response to the store off the main thread, then refreshes the exams widget
     * if the fragment still has a context.
     */
    private class ExamSaveTask extends AsyncTask<String, Void, String> {

        /**
         * The response list as received, not the ordered copy shown on screen.
         */
        private final List<Exam> exams;

        public ExamSaveTask(List<Exam> exams) {
            this.exams = exams;
        }

        @Override
        protected String doInBackground(String... strings) {
            observationStore.replaceExams(exams, sessionStore.getCurrentAccount(), account);
            if (getContext() != null)
                WilmaFirebaseMessagingService.updateExamsWidget(getContext());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
