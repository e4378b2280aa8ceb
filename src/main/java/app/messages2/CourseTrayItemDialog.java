/*
 * Shows the details of one course tray item in a sheet, loads how many students have chosen it,
 * and lets the user select or deselect it. onCreate reads the item from the arguments, setupDialog
 * wires the views and calls loadItems, and a successful details load starts loadCount. selectItem
 * sends the choice, shows the success screen and notifies the SelectionListener. Each request
 * first records itself in pendingAction, so that after login() restores the session the same load
 * or select can run again. Session failures go through SessionDialogs to a retry, a stored
 * password, a password prompt or the OIDC sign-in of the base class.
 */
package app.messages2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;
import account2.SchoolAccount;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.FragmentDialog;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model3.Pair;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import app.wilma.adapters.TrayDetailAdapter;
import coursetray.CourseTray;
import coursetray.TrayItem;
import com.google.gson.Gson;
import mfa.MfaDialog;
import password.PasswordDialog;
import roles.RoleStore;
import traydetail.TrayDetail;
import wilma.ui.signin.OidcSignInDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

public class CourseTrayItemDialog extends OidcSignInDialog {
    private final String tag = getClass().getSimpleName();
    /**
     * Read from the arguments in onCreate; setupDialog dereferences it at once, so the dialog has
     * to be created through newInstance.
     */
    TrayItem trayItem;

    RecyclerView detailsList;
    /**
     * Cleared and refilled in place when details arrive, after which adapter.refresh() is called.
     */
    List<TrayDetail> items;
    TrayDetailAdapter adapter;
    ProgressBar detailsLoader;
    View errorScreen, successScreen;
    private View contentView;

    Button selectButton, closeButton;
    /**
     * Set by the first click on a selected item, so deselection needs a second click; cleared only
     * when a select result arrives.
     */
    boolean selectConfirmPending = false;

    SelectionListener listener;

    private WilmaClient2 apiClient;
    ChildProfile credentials;
    AccountRepository accountRepository;
    /**
     * Written at the start of loadItems, loadCount and selectItem; login() reads it to decide what
     * to repeat, and only the load and select values are repeated.
     */
    private int pendingAction;
    private static final int ACTION_LOAD_DETAILS = 0, ACTION_SELECT = 1, ACTION_GET_COUNT = 2;
    private ProgressBar countLoader;
    private View countLayout;
    TextView courseSelectCount;

    /**
     * Must be set before a select result arrives, because onSelectResult calls
     * listener.onConfirm() without a null check.
     */
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The item travels as a Serializable under "tray_item", the same key onCreate reads back.
     */
    public static  CourseTrayItemDialog newInstance(TrayItem item) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("tray_item", item);
        CourseTrayItemDialog dialog = new CourseTrayItemDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * The content view is set before any lookups, and the adapter and errorScreen are ready before
     * loadItems runs, since its callbacks touch them. The closing margin step casts the parent's
     * layout params to CoordinatorLayout.LayoutParams, so the content's parent has to sit in a
     * CoordinatorLayout.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Get the content view
        contentView = View.inflate(getContext(), R.layout.course_tray_item_details, null);
        dialog.setContentView(contentView);
        if (ThemeUtils.isDarkMode(getContext())) {
            contentView.findViewById(R.id.bgroot).setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }
        /*
         * Get dependencies
         * */
        accountRepository = AccountRepository.getInstance(getContext());
        // Supplies the server URL and cookies for every request made by this dialog; login and the
        // password prompts replace it.
        credentials =accountRepository.getMergedCurrentProfile();
        apiClient = WilmaClient2.getInstance(getContext());

        /*
         * Setup views
         * */
        detailsList = contentView.findViewById(R.id.detailsList);
        detailsLoader = contentView.findViewById(R.id.detailsLoader);
        successScreen = contentView.findViewById(R.id.selectSuccess);
        countLoader = contentView.findViewById(R.id.countLoader);
        TextView trayItemName = contentView.findViewById(R.id.trayItemName);
        countLayout = contentView.findViewById(R.id.countLayout);
        courseSelectCount = contentView.findViewById(R.id.courseSelectCount);
        selectButton = contentView.findViewById(R.id.buttonSelect);
        closeButton = contentView.findViewById(R.id.buttonClose);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: for an item that is already selected, the first click only changes the
                // label and the second click sends the request; for an unselected item one click
                // sends it.
                if (trayItem.isSelected()){
                    if(!selectConfirmPending){
                        // Clicked deselect for the first time. Ask user to confirm
                        selectConfirmPending = true;
                        selectButton.setText(R.string.click_again_to_deselect);
                    } else {
                        // User clicked deselect again. Perform deselection
                        selectButton.setText(R.string.deselect_tray_item);
                        selectItem();
                    }
                } else {
                    // Proceed selection
                    selectItem();
                }

            }
        });
        // The starting label follows the item's current state; onSelectResult sets it again after
        // each change.
        selectButton.setText(trayItem.isSelected() ? R.string.deselect_tray_item :R.string.select_tray_item);
        closeButton.setOnClickListener(v -> dismissDialog(dialog, v));
        trayItemName.setText(trayItem.getName());

        /*
         * Setup RecyclerView
         * */
        items= new ArrayList<>();
        adapter = new TrayDetailAdapter(items);
        detailsList.setAdapter(adapter);
        detailsList.setLayoutManager(new LinearLayoutManager(getContext()));
        errorScreen = contentView.findViewById(R.id.errorScreen);
        /*
         * Display details
         * */
        loadItems();


        /*
         * Set transparent background and side margins
         * */
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        params.getBehavior();
        // setMargins takes pixels, so the 10 is not scaled by screen density.
        params.setMargins(10, 0, 10, 0);
        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The fresh AuthState from the sign-in flow is stored on the current account before login()
     * opens a session with it.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState tokenResponse) {
        accountRepository.setAuthState(accountRepository.getCurrentAccount(), tokenResponse);
        login();
    }

    /**
     * The account is captured once, so every branch of the retry dialog acts on that account.
     * Retry and redirect restart sign-in with its settings, a typed password is saved before
     * login(), and a missing schedule opens a password prompt whose success rebuilds credentials
     * from the account and starts sign-in again.
     */
    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> errorDetails) {
        super.showAuthError(ex, errorDetails);
        SchoolAccount account = accountRepository.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), errorDetails, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                startSignIn(accountRepository.getSettings(account));
            }

            @Override
            public void onSuccess() {
                login();
            }

            @Override
            public void onPasswordEntered(String password) {
                accountRepository.setPassword(password, account);
                login();
            }

            @Override
            public void onRedirect() {
                startSignIn(accountRepository.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {
                        cancelSignIn();
                    }

                    @Override
                    public void onSuccess() {
                        credentials = accountRepository.buildProfile(account);
                        startSignIn(accountRepository.getSettings(account));
                    }
                }, account);
            }
        });
    }

    /**
     * If the "tray_item" argument is missing, trayItem stays null and setupDialog fails when it
     * reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("tray_item")) {
            trayItem = (TrayItem) getArguments().getSerializable("tray_item");
        }
    }

    /** The password prompt was cancelled: without a session nothing can load, so the sheet closes. */
    void cancelSignIn() {
        dismissAllowingStateLoss();
    }

    /**
     * A blocking progress dialog is shown, then checkSession is called for the current account. On
     * success the cookie and form fields are stored, credentials are reloaded, and the pending
     * load or select runs again. A pending count request is not repeated.
     */
    final void login() {
        FragmentDialog.Builder builder = new FragmentDialog.Builder(getActivity());
        new FragmentDialog.Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        FragmentDialog loading;
        builder = builder
                .setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait));
        loading = builder.build();
        loading.show();
        loading.getProgressBar().setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss the progress dialog while the session check
        // is running.
        loading.setCancelable(false);
        SchoolAccount account = accountRepository.getCurrentAccount();
        accountRepository.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String sessionCookie, LoginResponse loginResponse, int code) {
                loading.getDialog().dismiss();
                // The session cookie is stored under the key at index 5 of
                // AuthenticatorService.allKeys.
                accountRepository.setCurrentKeyValue(AuthenticatorService.allKeys[5],sessionCookie);
                WilmaFormUtils.writeFormFields(loginResponse,accountRepository, new RoleStore(getContext()));

                // Reload credentials
                credentials =accountRepository.getMergedCurrentProfile();
                if (pendingAction== ACTION_LOAD_DETAILS){
                    loadItems();
                } else if (pendingAction==ACTION_SELECT){
                    selectItem();
                }


            }

            @Override
            public void onError(HashMap<String, String> error, int workers) {
                // The progress dialog is closed before the snackbar. Retry calls login() again.
                // After a successful password prompt the pending action runs without another
                // session check.
                loading.getDialog().dismiss();
                SessionDialogs.showRetrySnackbar(getActivity(), error, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        login();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountRepository.setPassword(password, accountRepository.getCurrentAccount());
                        login();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(accountRepository.getSettings(accountRepository.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                cancelSignIn();
                            }

                            @Override
                            public void onSuccess() {
                                credentials = accountRepository.getMergedCurrentProfile();
                                if (pendingAction== ACTION_LOAD_DETAILS){
                                    loadItems();
                                } else if (pendingAction==ACTION_SELECT){
                                    selectItem();
                                }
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
     * The loaders are shown and the list, success screen and count are hidden. The details are
     * then requested with the current credentials and the item id. The count is requested only
     * after the details succeed, from onDetailsLoaded.
     */
    final void loadItems(){
        // Reload data
        pendingAction = ACTION_LOAD_DETAILS;
        detailsLoader.setVisibility(View.VISIBLE);
        successScreen.setVisibility(View.GONE);
        detailsList.setVisibility(View.GONE);
        courseSelectCount.setVisibility(View.GONE);
        countLoader.setVisibility(View.VISIBLE);
        apiClient.fetchDetails(new WilmaClient2.LoginCallback() {
            @Override
            public void onSelectionCount(boolean count_done, int count, String str) {
            }

            @Override
            public void onPairsLoaded(List<Pair> list, int attempts) {

            }

            @Override
            public void onCourseTraySelected(CourseTray courseTray, int attempts) {

            }

            @Override
            public void onSelectResult(boolean selected, int attempts, String result) {

            }

            @Override
            public void onError(HashMap<String, String> error, int attempts) {
                // The result can arrive after the dialog has been detached. Then there is no
                // context, and getChildFragmentManager would throw, so the result is dropped.
                if (getContext() == null) {
                    return;
                }
                detailsLoader.setVisibility(View.GONE);
                // handleSessionResult gets errorScreen to show the failure in. Retry runs this
                // load again, while success and a typed password go through login(), which repeats
                // the load because pendingAction is still ACTION_LOAD_DETAILS.
                SessionDialogs.handleSessionResult(getChildFragmentManager(), errorScreen, error, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        loadItems();
                    }

                    @Override
                    public void onSuccess() {
                        login();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountRepository.setPassword(password,accountRepository.getCurrentAccount());
                        login();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(accountRepository.getSettings(accountRepository.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                cancelSignIn();
                            }

                            @Override
                            public void onSuccess() {
                                credentials = accountRepository.getMergedCurrentProfile();
                                loadItems();
                            }
                        }, accountRepository.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onDetailsLoaded(List<TrayDetail> items, String parents, int attempts) {
                Gson mapper = new Gson();
                String json = mapper.toJson(items);
                detailsLoader.setVisibility(View.GONE);
                detailsList.setVisibility(View.VISIBLE);
                // The callback's parameter hides the field of the same name, so the outer class is
                // named to change the list the adapter was built with.
                CourseTrayItemDialog.this.items.clear();
                CourseTrayItemDialog.this.items.addAll(items);
                adapter.refresh();
                loadCount();

            }
        },credentials.getWilmaServerUrl(), credentials.getCookies(), trayItem.getId());
    }

    /**
     * Fills courseSelectCount from the server's count. Unlike the other requests, its failure only
     * shows a message and does not start any session handling.
     */
    final void loadCount(){
        pendingAction= ACTION_GET_COUNT;
        apiClient.fetchCount(new WilmaClient2.LoginCallback() {
            @Override
            public void onSelectionCount(boolean count_done, int count, String str) {
                try {
                    countLoader.setVisibility(View.GONE);
                    courseSelectCount.setVisibility(View.VISIBLE);
                    // Example: a selected item with count 3 gives selectedCount 2, and the text is
                    // formatted with "2" and the plural word for students. With count 2 it gives
                    // 1, which uses the single string. With count 1 it gives 0, which still goes
                    // through the formatted text.
                    if(trayItem.isSelected()){
                        // Do not count current student
                        int selectedCount = count-1;
                        if(selectedCount == 1){
                            // One student is selected
                            courseSelectCount.setText(R.string.course_tray_item_info_single);
                        } else {
                            courseSelectCount.setText(getString(R.string.course_tray_item_info, String.valueOf(selectedCount),getString(R.string.wilma_multiplier_students)));
                        }
                    } else if (count != 0) {
                        // Item not selected: show how many students have selected it
                        courseSelectCount.setText(getString(count == 1 ? R.string.course_selector_count_single : R.string.course_selector_count, String.valueOf(count),count ==1 ? "" : getString(R.string.wilma_multiplier_students)));
                    } else {
                        courseSelectCount.setText(R.string.course_tray_item_info_none);
                    }
                } catch (Exception ex){
                    // Ignored
                }
            }

            @Override
            public void onPairsLoaded(List<Pair> list, int attempts) {

            }

            @Override
            public void onCourseTraySelected(CourseTray courseTray, int attempts) {

            }

            @Override
            public void onSelectResult(boolean selected, int attempts, String result) {

            }

            @Override
            public void onError(HashMap<String, String> error, int attempts) {
                countLoader.setVisibility(View.GONE);
                courseSelectCount.setVisibility(View.VISIBLE);
                courseSelectCount.setText(R.string.course_selector_count_unable_to_load);
            }

            @Override
            public void onDetailsLoaded(List<TrayDetail> items, String parents, int attempts) {

            }
        },credentials.getWilmaServerUrl(), credentials.getCookies(),credentials.toFormRole(), trayItem);
    }

    /**
     * Hides every content panel and disables both buttons and back-cancel, so the dialog stays
     * open until a result or error restores them. The item itself is sent, and its selected flag
     * is updated from the result.
     */
    final void selectItem(){
        pendingAction= ACTION_SELECT;
        detailsLoader.setVisibility(View.VISIBLE);
        detailsList.setVisibility(View.GONE);
        successScreen.setVisibility(View.GONE);
        errorScreen.setVisibility(View.GONE);
        countLayout.setVisibility(View.GONE);
        selectButton.setEnabled(false);
        closeButton.setEnabled(false);
        getDialog().setCancelable(false);
        apiClient.selectTrayItem(new WilmaClient2.LoginCallback() {
            @Override
            public void onSelectionCount(boolean count_done, int count, String str) {
            }

            @Override
            public void onPairsLoaded(List<Pair> list, int attempts) {

            }

            @Override
            public void onCourseTraySelected(CourseTray courseTray, int attempts) {

            }

            @Override
            public void onSelectResult(boolean selected, int attempts, String result) {
                selectConfirmPending = false;
                // The listener is told before any view changes, on deselect as well as select.
                listener.onConfirm();
                selectButton.setEnabled(true);
                closeButton.setEnabled(true);
                getDialog().setCancelable(true);
                detailsLoader.setVisibility(View.GONE);
                // Keeps the local item in step with the server, so the button label and the next
                // click's confirm step follow the new state.
                trayItem.setSelected(selected);
                TextView selectedTitle = successScreen.findViewById(R.id.select_title);
                TextView selectDesc = successScreen.findViewById(R.id.select_desc);
                selectedTitle.setText(getString(selected ? R.string.wilma_course_tray_selected : R.string.wilma_course_tray_deselected));
                if(selected){
                    // For a selection, the attempts value minus one is shown as the count.
                    // Example: attempts 4 shows "3" with the plural word, and attempts 2 shows "1"
                    // with an empty word. A deselection shows attempts unchanged.
                    int selectedCount = attempts-1;
                    selectDesc.setText(getString(R.string.course_tray_item_info, String.valueOf(selectedCount),selectedCount !=1 ? getString(R.string.wilma_multiplier_students) : ""));
                } else {
                    selectDesc.setText(getString(R.string.course_tray_item_deselect_info, String.valueOf(attempts),attempts !=1 ? getString(R.string.wilma_multiplier_students) : ""));
                }
                successScreen.setVisibility(View.VISIBLE);
                // Matches the label to the new state, so the next click acts as the opposite
                // action.
                selectButton.setText(selected ? R.string.deselect_tray_item :R.string.select_tray_item);
            }

            @Override
            public void onError(HashMap<String, String> error, int attempts) {
                // The controls are enabled again before handleSessionResult runs, so the user can
                // close the dialog or retry from the error screen.
                courseSelectCount.setVisibility(View.GONE);
                selectButton.setEnabled(true);
                closeButton.setEnabled(true);
                getDialog().setCancelable(true);
                detailsLoader.setVisibility(View.GONE);
                // Retry sends the selection again directly. Success and a typed password go
                // through login(), which repeats selectItem because pendingAction is
                // ACTION_SELECT.
                SessionDialogs.handleSessionResult(getChildFragmentManager(), errorScreen, error, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        selectItem();
                    }

                    @Override
                    public void onSuccess() {
                        login();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountRepository.setPassword(password, accountRepository.getCurrentAccount());
                        login();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(accountRepository.getSettings(accountRepository.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                cancelSignIn();
                            }

                            @Override
                            public void onSuccess() {
                                credentials = accountRepository.getMergedCurrentProfile();
                                selectItem();
                            }
                        }, accountRepository.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onDetailsLoaded(List<TrayDetail> items, String parents, int attempts) {

            }
        },credentials.getWilmaServerUrl(), credentials.getCookies(),credentials.toFormRole(), trayItem);
    }


    /**
     * Called after each select or deselect result, before the dialog updates its own views.
     */
    public interface SelectionListener {
        void onConfirm();
    }
}
