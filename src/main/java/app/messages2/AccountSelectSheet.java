/*
 * Shows a bottom sheet with the roles of one account or of all accounts, leaving out the user's
 * own role, along with the saved accounts, and reloads the roles from the server on request. One
 * of the two init methods must run before the sheet is set up, because they fill the fields that
 * setupDialog, setupViews, refreshRoles and the callbacks read: listener, store, client, session
 * profile and account. refreshRoles passes this sheet to the client as its listener, so the answer
 * comes back through onLoaded or onError. Session failures go through loadAccountRoles, which
 * checks the login again, stores the new cookies and profile, and then refreshes; retry dialogs
 * can lead to a password prompt or a new sign-in, whose tokens return through onTokensReady.
 */
package app.messages2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;
import account2.SchoolAccount;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Role;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import app.wilma.adapters.PersonAdapter;
import app.wilma.adapters.RoleAdapter;
import mfa.MfaDialog;
import password.PasswordDialog;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInDialog;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

public class AccountSelectSheet extends OidcSignInDialog implements WilmaClient2.ExcuseStatusListener {
    /**
     * The same list object is handed to RoleAdapter, so it is cleared and refilled in place and
     * then notified; replacing the list would leave the adapter showing the old one.
     */
    private final List<Role> roles = new ArrayList<>();
    RoleAdapter.RoleListener listener;
    private ProgressBar progressBar;
    private WilmaClient2 authFlow;
    private RoleAdapter rolesAdapter;
    private PersonAdapter accountsAdapter;
    /**
     * Both init methods replace this with Arrays.asList, which gives a fixed-size list backed by
     * the array.
     */
    private List<SchoolAccount> accounts = new ArrayList<>();
    private boolean manageMode;
    private View rolesLayout;
    private View rolesEmptyView;
    private Button changeAccountButton;
    private View accountsLayout;
    private RoleStore accountRoles;
    private View rootView;
    /**
     * Only initSingleAccount changes this, so a sheet set up by initMultiAccount always shows the
     * refresh icon.
     */
    private boolean refreshVisible = true;
    /**
     * Set by showSheet and read at the end of setupViews to start the first role load once the
     * views exist.
     */
    private boolean refreshPending = false;
    /**
     * When true, a cancel or a dismissed error dialog tells the listener through
     * onRoleSelectionCleared.
     */
    boolean notifyOnCancel;
    /**
     * Supplies the server URL and cookies that refreshRoles sends, so it must be rebuilt whenever
     * new cookies are stored.
     */
    ChildProfile sessionState;
    SchoolAccount account;
    AccountRepository accountStore;

    /**
     * The empty view appears only when the adapter holds no items, and the change-account button
     * appears only in manage mode. The observer that calls this is registered only in manage mode,
     * so outside manage mode it never runs.
     */
    private void updateRoleEmptyState(RoleAdapter adapter) {
        rolesEmptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        changeAccountButton.setVisibility(!manageMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks the repository to check this account's session. On success the login data, cookies and
     * profile are refreshed before roles are reloaded. On error a retry dialog offers a repeat, a
     * new password, a sign-in redirect or a password dialog, and each of these leads back here or
     * to refreshRoles.
     */
    final void loadAccountRoles() {
        accountStore.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginStatus(String status, String detail, int code) {
                // no op
            }

            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int responseCode) {
                // A new RoleStore built from the context is passed here, not the accountRoles
                // field.
                WilmaFormUtils.writeFormFields(loginResponse, accountStore, new RoleStore(AccountSelectSheet.this.getContext()));
                accountStore.putUserData(AuthenticatorService.allKeys[5], cookies, account);
                // The profile has to be rebuilt before refreshRoles, which reads its cookies;
                // without it the reload would still send the old session.
                sessionState = accountStore.buildProfile(account);
                refreshRoles();
            }

            @Override
            public void onError(HashMap<String, String> errorData, int responseCode) {
                SessionDialogs.showRetryDialogWithMessage(
                        AccountSelectSheet.this.getActivity(),
                        errorData,
                        new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View view) {
                                // Retrying runs the whole session check again, and each run
                                // creates a new listener and dialog callback.
                                loadAccountRoles();
                            }

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                // The password is stored on the account before the check repeats,
                                // so the next check uses it.
                                accountStore.setPassword(password, account);
                                loadAccountRoles();
                            }

                            @Override
                            public void onRedirect() {
                                // Starts the sign-in flow from the account's settings; the
                                // resulting tokens arrive in onTokensReady.
                                startSignIn(accountStore.getSettings(account));
                            }

                            @Override
                            public void onScheduleMissing() {
                                // After a successful password dialog the profile is rebuilt and
                                // the roles are reloaded directly, without another session check.
                                PasswordDialog.show(
                                        AccountSelectSheet.this.getChildFragmentManager(),
                                        new MfaDialog.DialogListener() {
                                            @Override
                                            public void onSuccess() {
                                                sessionState = accountStore.buildProfile(account);
                                                refreshRoles();
                                            }

                                            @Override
                                            public void onCancelled() {
                                            }
                                        },
                                        account
                                );
                            }
                        },
                        getString(R.string.wilma_enter_password_cleared, account.school)
                );
            }
        });
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The inflated root is kept in rootView so setupViews can fall back to it when it is given
        // a null view.
        rootView = View.inflate(getContext(), R.layout.selectrole, null);
        dialog.setContentView(rootView);
        ImageView refreshIcon = rootView.findViewById(R.id.refreshRoles);
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout detailsRoot = rootView.findViewById(R.id.bgroot);
            detailsRoot.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
            ThemeUtils.tintImageWhite(refreshIcon);
        }

        progressBar = rootView.findViewById(R.id.progressBar3);
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshRoles();
            }
        });

        // refreshVisible is false only after initSingleAccount is called with visible set to
        // false.
        if (!refreshVisible) {
            refreshIcon.setVisibility(View.GONE);
        } else {
            refreshIcon.setVisibility(View.VISIBLE);
        }

        if (ThemeUtils.isDarkMode(getContext())) {
            ThemeUtils.tintImageWhite(refreshIcon);
        }

        rolesLayout = rootView.findViewById(R.id.rolesLayout);
        accountsLayout = rootView.findViewById(R.id.accountsLayout);
        rolesEmptyView = rootView.findViewById(R.id.rolesEmptyView);
        changeAccountButton = rootView.findViewById(R.id.changeAccount);

        // Roles prefilled by an init method show the list at once; otherwise the list keeps its
        // layout visibility until onLoaded.
        if (!roles.isEmpty()) {
            rolesLayout.setVisibility(View.VISIBLE);
        }

        setupViews(rootView);
    }

    /**
     * The new auth state is stored on this sheet's account, then the session check runs again.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState authState) {
        accountStore.setAuthState(account, authState);
        loadAccountRoles();
    }

    @Override
    public void showAuthError(AuthorizationException errorData, HashMap<String, String> errData) {
        // The parent's handling runs first, then a retry dialog appears. Retry and redirect both
        // restart sign-in, and success runs the session check again.
        super.showAuthError(errorData, errData);
        SessionDialogs.showRetryDialog(requireActivity(), errData,
                new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startSignIn(accountStore.getSettings(account));
                    }

                    @Override
                    public void onSuccess() {
                        loadAccountRoles();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountStore.setPassword(password, account);
                        loadAccountRoles();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(accountStore.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(AccountSelectSheet.this.getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onSuccess() {
                                // The profile is rebuilt before the retry so that later loads use
                                // the updated session.
                                sessionState = accountStore.buildProfile(account);
                                onRetry(null);
                            }

                            @Override
                            public void onCancelled() {
                            }
                        }, account);
                    }
                });
    }

    @Override
    public void onLoaded(LoginResponse roleResponse, int statusCode) {
        // The progress bar is hidden even when the response leaves the list empty.
        progressBar.setVisibility(View.INVISIBLE);
        // The list is refilled with every role whose form key differs from the logged-in user's.
        // For example, roles with keys A, B and C, where the user's key is A, give the list B and
        // C.
        roles.clear();
        for (Role role : roleResponse.getRoles()) {
            if (!role.getFormKey().equals(roleResponse.getUser().getFormKey())) {
                roles.add(role);
            }
        }
        // The full, unfiltered list is saved under the repository's current account, which is not
        // necessarily the account field.
        accountRoles.replaceRoles(roleResponse.getRoles(), accountStore.getCurrentAccount());
        // A full notify is needed because the adapter shares the roles list that was just rebuilt.
        this.rolesAdapter.notifyDataSetChanged();

        // The list is only ever made visible here, never hidden, so it stays visible after a later
        // empty response.
        if (manageMode || !roles.isEmpty()) {
            rolesLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(HashMap<String, String> errData, int statusCode) {
        // A cancelable retry dialog. Dismissing it notifies the listener only when notifyOnCancel
        // is set. Retry repeats the role load with the same session, while success and a new
        // password go through the full session check. A redirect does nothing here.
        SessionDialogs.showCancelableRetryDialogWithMessage(
                getActivity(),
                errData,
                new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onDismiss() {
                        if (notifyOnCancel) {
                            listener.onRoleSelectionCleared();
                        }
                    }

                    @Override
                    public void onRetry(View view) {
                        refreshRoles();
                    }

                    @Override
                    public void onSuccess() {
                        loadAccountRoles();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountStore.setPassword(password, account);
                        loadAccountRoles();
                    }

                    @Override
                    public void onRedirect() {
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(AccountSelectSheet.this.getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onSuccess() {
                                // The profile is rebuilt before the retry, so refreshRoles sends
                                // the new cookies.
                                sessionState = accountStore.buildProfile(account);
                                onRetry(null);
                            }

                            @Override
                            public void onCancelled() {
                                // Cancelling the password dialog is treated like dismissing the
                                // error dialog.
                                onDismiss();
                            }
                        }, account);
                    }

                },
                getString(R.string.wilma_enter_password_cleared, account.school)
        );
    }

    /**
     * A null view falls back to rootView, so this needs setupDialog to have run. Both adapters are
     * built from the current fields, so an init method must have run first as well; otherwise the
     * listener and the account are null.
     */
    public void setupViews(View view) {
        if (view == null) view = rootView;
        RecyclerView rolesView = view.findViewById(R.id.rolesView);
        rolesView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        rolesAdapter = new RoleAdapter(getContext(), roles, this.listener);
        if (manageMode) {
            // Manage mode keeps the empty view and the change-account button in step with every
            // change to the role list.
            rolesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateRoleEmptyState(rolesAdapter);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    updateRoleEmptyState(rolesAdapter);
                }

                @Override
                public void onItemRangeRemoved(int fromPosition, int toPosition) {
                    super.onItemRangeRemoved(fromPosition, toPosition);
                    updateRoleEmptyState(rolesAdapter);
                }
            });
            changeAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on change account is forwarded to the outer listener as
                    // onRoleListRefreshed.
                    listener.onRoleListRefreshed();
                }
            });
        }
        rolesView.setAdapter(rolesAdapter);
        rolesAdapter.notifyDataSetChanged();

        // The accounts section appears only when at least one account was given.
        if (!accounts.isEmpty()) {
            accountsLayout.setVisibility(View.VISIBLE);
        }

        RecyclerView accountView = view.findViewById(R.id.accountsView);
        accountView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        // Every callback of the account list's listener is ignored except onRoleEdited, which
        // marks the matching stored account as selected and passes the edit on to the outer
        // listener.
        accountsAdapter = new PersonAdapter(
                getContext(),
                account,
                accounts,
                new RoleAdapter.RoleListener() {
                    @Override
                    public void onRoleClick(int action, Role role) {
                    }

                    @Override
                    public void onRoleDetailsRequested() {
                    }

                    @Override
                    public void onRoleListRefreshed() {
                    }

                    @Override
                    public void onRoleSelectionCleared() {
                    }

                    @Override
                    public void onRoleEdited(int index, Role role, String profileJson, String profileName) {
                        // The stored account is looked up by the role's primus id, its type and
                        // the profile JSON.
                        accountsAdapter.setSelected(accountStore.findAccount(role.getPrimusId(), role.getType(), profileJson));
                        listener.onRoleEdited(index, role, profileJson, profileName);
                    }
                }
        );
        accountView.setAdapter(accountsAdapter);
        accountsAdapter.notifyDataSetChanged();

        View addAccountBtn = view.findViewById(R.id.addAccountBtn);
        addAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRoleDetailsRequested();
            }
        });

        // Manage mode hides the add-account button.
        if (manageMode) {
            addAccountBtn.setVisibility(View.GONE);
        }

        // The content's parent must be laid out in a CoordinatorLayout, which the cast requires.
        // Side margins of 10 pixels and a transparent parent let the rounded background show.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        params.getBehavior();

        params.setMargins(10, 0, 10, 0);

        ((View) view.getParent()).setBackgroundColor(
                androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.transparent)
        );

        // showSheet sets the flag after show, and show commits the fragment asynchronously, so by
        // the time this runs the first load has been requested.
        if (refreshPending) {
            refreshRoles();
        }
    }

    /**
     * Needs the progress bar from setupDialog and both the client and sessionState from an init
     * method. The result returns through onLoaded or onError.
     */
    public void refreshRoles() {
        progressBar.setVisibility(View.VISIBLE);
        authFlow.loadRoles(this, sessionState.getOrigServerUrl(), sessionState.getCookies());
    }

    /**
     * Prefills the roles with the selected account's stored children, takes the shared client and
     * builds the profile for that account. The visible argument controls the refresh icon.
     */
    public void initSingleAccount(Context context, RoleAdapter.RoleListener listener, SchoolAccount selectedAccount, boolean manageMode, boolean notifyOnCancel, boolean visible) {
        AccountSelectSheet.this.listener = listener;
        accountStore = AccountRepository.getInstance(context);
        roles.clear();
        roles.addAll(accountStore.getChildren(selectedAccount));
        authFlow = WilmaClient2.getInstance(context);
        this.notifyOnCancel = notifyOnCancel;
        this.manageMode = manageMode;
        // Every stored account is listed, not only the selected one.
        accounts = Arrays.asList(accountStore.getAccounts());
        accountRoles = new RoleStore(context, accountStore);
        sessionState = accountStore.buildProfile(selectedAccount);
        account = selectedAccount;
        refreshVisible = visible;
    }

    /**
     * Prefills the roles with the children of every account, uses the client passed in, and works
     * on the merged current profile and the repository's current account. The refresh icon is left
     * at its default.
     */
    public void initMultiAccount(Context context, RoleAdapter.RoleListener listener, SchoolAccount[] allAccounts, boolean manageMode, WilmaClient2 authFlow, String type, boolean notifyOnCancel) {
        AccountSelectSheet.this.listener = listener;
        accountStore = AccountRepository.getInstance(context);
        roles.clear();
        roles.addAll(accountStore.getAllChildren());
        this.authFlow = authFlow;
        this.notifyOnCancel = notifyOnCancel;
        this.manageMode = manageMode;
        accounts = Arrays.asList(allAccounts);
        accountRoles = new RoleStore(context, accountStore);
        sessionState = accountStore.getMergedCurrentProfile();
        account = accountStore.getCurrentAccount();
    }

    public void showSheet(FragmentManager supportFragmentManager, String roleDetails) {
        show(supportFragmentManager, roleDetails);
        // Set after show; see the check at the end of setupViews.
        refreshPending = true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener must be non-null whenever notifyOnCancel is set.
        if (notifyOnCancel) {
            listener.onRoleSelectionCleared();
        }
    }
}
