/*
 * Shows the child accounts linked to the signed-in school account and lets the user open, add or
 * delete them. The list comes first from ChildAccountDao and is then replaced by a server list
 * from WilmaClient2, which arrives through the ChildKeysListener callbacks. Each server account is
 * kept only if it matches a role in AccountRepository; matched accounts get that role's photo, and
 * the kept list is written back to storage. A delete goes through a confirmation sheet, a progress
 * dialog and a server call, and its completion removes the entry. pendingAction records whether
 * the last request was a fetch or a delete, so after re-authentication through authenticate,
 * DialogCallback or a password dialog, the same request runs again.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import account.AccountRepository;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.ChildAccountAdapter;

import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.activities.ChildControlActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.WilmaFormUtils;
import app.chat.ThemeUtils;

import app.model2.ChildAccount;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Role;

import app.base.SignInActivity2;

import app.session.SessionDialogs;

import app.dialog.SheetDialog;

import app.storage.ChildAccountDao;

import account2.SchoolAccount;

import mfa.MfaDialog;

import password.PasswordDialog;

import roles.RoleStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

public class ChildAccounts extends SignInActivity2 implements ChildAccountAdapter.ChildAccountListener, WilmaClient2.ChildKeysListener {
    final String tag = getClass().getSimpleName();
    /**
     * Backing list shared with the adapter, so each change to it is followed by an adapter notify
     * call. It is created as an ArrayList, which the add button's cast relies on.
     */
    private final List<ChildAccount> childAccounts = new ArrayList<>();
    private final androidx.activity.result.ActivityResultLauncher<Intent> controlLauncher;
    private final androidx.activity.result.ActivityResultLauncher<Intent> addLauncher;
    ChildProfile userSession;
    /**
     * Account chosen for deletion. It is kept so the delete can be repeated after signing in
     * again, and so onPermissionsChanged knows which entry to remove.
     */
    ChildAccount selectedAccount = null;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private View emptyView;
    private FloatingActionButton addButton;
    private ChildAccountAdapter adapter;
    private WilmaClient2 wilmaApi;
    private ChildAccountDao childAccountStorage;
    /**
     * Stays null until the first delete, which is why onError checks it before dismissing.
     */
    private ProgressDialog deleteProgressDialog = null;
    AccountRepository accountStore;
    /**
     * 0 means the last server request was the list fetch and 1 means it was a delete; the login
     * and error callbacks read it to repeat that request. Example: a delete fails because the
     * session expired, and nothing resets the value, so after sign-in pendingAction is still 1 and
     * deleteChildAccount(selectedAccount) runs again.
     */
    int pendingAction = 0;

    public ChildAccounts() {
        // Launchers are registered during construction because the Activity Result API requires
        // registration before the activity is started.
        controlLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onControlResult);
        addLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onAddResult);
    }

    /**
     * pendingAction is set before the request so a failed session can replay the delete. The
     * progress dialog is closed by onPermissionsChanged on success or by onError on failure.
     */
    final void deleteChildAccount(ChildAccount account) {
        pendingAction = 1;
        deleteProgressDialog = new ProgressDialog(this);
        deleteProgressDialog.setTitle(getString(R.string.deleting_childaccount));
        deleteProgressDialog.setMessage(getString(R.string.wilma_please_wait));
        deleteProgressDialog.show();

        selectedAccount = account;
        wilmaApi.deleteChildAccount(this, accountStore.getCurrentAccount(), account);
    }

    /**
     * Reads the server URL from userSession, so userSession must already be set by onCreate or a
     * successful login. The reply comes back in onChildAccountsLoaded.
     */
    final void fetchChildAccounts() {
        pendingAction = 0;
        wilmaApi.getChildAccounts(this, userSession.getOrigServerUrl(), accountStore.getCurrentAccount());
    }

    /**
     * Must run after onCreate has assigned accountStore and addButton, because it reads the
     * current account and enables the button.
     */
    private void initViews() {
        progressBar = findViewById(R.id.progressBar5);
        recyclerView = findViewById(R.id.childaccountsView);
        adapter = new ChildAccountAdapter(childAccounts, this);
        // This observer keeps the empty-state view in step with the item count after resets,
        // inserts and removals.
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
        recyclerView.setAdapter(adapter);
        emptyView = findViewById(R.id.no_child_accounts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        wilmaApi = WilmaClient2.getInstance(this);

        childAccountStorage = new ChildAccountDao(this);

        // Cached accounts are shown before the server replies. Each cached account whose child id
        // equals a role's primus id gets that role's photo, if it has one, and the add button is
        // enabled.
        childAccounts.addAll(childAccountStorage.getAccounts(accountStore.getCurrentAccount()));
        for (int i = 0; i < childAccounts.size(); i++) {
            ChildAccount acc = childAccounts.get(i);
            for (Role role : accountStore.getRoles()) {
                if (role.getPrimusId() == acc.getChildSlugId()) {
                    if (role.getPhoto() != null) {
                        acc.setImage(role.getPhoto());
                    }
                    childAccounts.set(i, acc);
                    adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    addButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Only RESULT_OK triggers a reload, and the list is rebuilt from ChildAccountDao rather than
     * fetched from the server.
     */
    private void onControlResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // Reload from storage
            childAccounts.clear();
            childAccounts.addAll(childAccountStorage.getAccounts(accountStore.getCurrentAccount()));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The account returned by AddChildAccount is shown only if some role has a matching primus id;
     * otherwise it is not added. The loop stops at the first match, so one role's photo is used.
     */
    private void onAddResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            ChildAccount childAccount = (ChildAccount) result.getData().getSerializableExtra("childaccount");
            for (Role role : accountStore.getRoles()) {
                if (role.getPrimusId() == childAccount.getChildSlugId()) {
                    if (role.getPhoto() != null) {
                        childAccount.setImage(role.getPhoto());
                    }
                    childAccounts.add(childAccount);
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                    break;
                }
            }
        }
    }

    private void confirmDelete(ChildAccount account, SheetDialog dialog, View view) {
        dialog.getDialog().dismiss();
        deleteChildAccount(account);
    }

    private static void dismissDialog(SheetDialog dialog, View view) {
        dialog.getDialog().dismiss();
    }

    /**
     * Shows a non-cancelable signing-in sheet, refreshes the session through checkSession and, on
     * success, repeats the request named by pendingAction.
     */
    final void authenticate() {
        SheetDialog.Builder builder = new SheetDialog.Builder(this);
        new SheetDialog.Builder(this).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog dialog = builder.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait)).build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        SchoolAccount account = accountStore.getCurrentAccount();
        accountStore.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int reqCode) {
                dialog.getDialog().dismiss();
                // The form fields and the new cookies are stored before userSession is rebuilt, so
                // the repeated request uses the refreshed profile.
                WilmaFormUtils.writeFormFields(response, accountStore, new RoleStore(ChildAccounts.this));
                accountStore.putUserData(AuthenticatorService.allKeys[5], cookies, account);
                userSession = accountStore.getMergedCurrentProfile();
                if (pendingAction == 0) {
                    fetchChildAccounts();
                } else if (pendingAction == 1) {
                    deleteChildAccount(selectedAccount);
                }
            }

            @Override
            public void onError(HashMap<String, String> stringStringHashMap, int reqCode) {
                dialog.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(ChildAccounts.this, stringStringHashMap, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        authenticate();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountStore.setPassword(password, account);
                        authenticate();
                    }

                    @Override
                    public void onRedirect() {
                        // The result of this authorization arrives in onAuthSuccess or
                        // onAuthError.
                        startAuthorization(accountStore.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(),
                                new MfaDialog.DialogListener() {
                                    @Override
                                    public void onCancelled() {
                                        onDismiss();
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // On this path the profile comes from buildProfile, not
                                        // getMergedCurrentProfile.
                                        userSession = accountStore.buildProfile(account);
                                        if (pendingAction == 0) {
                                            fetchChildAccounts();
                                        } else if (pendingAction == 1) {
                                            deleteChildAccount(selectedAccount);
                                        }
                                    }
                                },
                                account
                        );
                    }

                    @Override
                    public void onDismiss() {
                        if (pendingAction == 0) {
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {
            }
        });
    }

    /**
     * Example: with 0 items the list is GONE and the empty message is VISIBLE; with 1 or more
     * items it is the reverse.
     */
    private void updateEmptyState(ChildAccountAdapter adapter) {
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChildSelected(int position, ChildAccount account, CircleImageView profile) {
        Intent intent = new Intent(this, ChildControlActivity.class);
        intent.putExtra("childaccount", account);
        intent.putExtra(ChildControlActivity.transitionNameExtra, "profile" + position);

        androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                this, profile, "profile" + position);
        controlLauncher.launch(intent, options);
    }

    @Override
    public void onChildDelete(int position, ChildAccount account) {
        SheetDialog.Builder dialog = new SheetDialog.Builder(this);

        // Set up the dialog's properties
        dialog.setTitle(getString(R.string.delete_child_account));
        dialog.setMessage(getString(R.string.delete_child_account_msg, account.getFullName()));
        dialog.setDoneText(getString(R.string.delete));
        dialog.setCloseText(getString(R.string.cancel));

        dialog.setDoneListener((d, view) -> confirmDelete(account, d, view));
        dialog.setCloseListener((d, view) -> dismissDialog(d, view));
        dialog.build().show();
    }

    /**
     * deleteProgressDialog is set by deleteChildAccount before this request, so it is not null here.
     * The whole remaining list replaces the stored copy.
     */
    @Override
    public void onPermissionsChanged(ChildAccount account, int requestCode) {
        deleteProgressDialog.dismiss();

        childAccounts.remove(selectedAccount);

        adapter.notifyDataSetChanged();
        childAccountStorage.replaceAllAccounts(childAccounts, accountStore.getCurrentAccount());
    }

    @Override
    public void onChildAccountCreated(ChildAccount account, String key, int requestCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountStore = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);

        setContentView(R.layout.activity_child_accounts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The cast holds because childAccounts is created as an ArrayList. The list goes
                // into a Bundle under "accounts", and that Bundle is itself the "accounts" extra.
                bundle.putSerializable("accounts", (ArrayList<ChildAccount>) childAccounts);
                Intent intent = new Intent(ChildAccounts.this, AddChildAccount.class).putExtra("accounts", bundle);
                addLauncher.launch(intent);
            }
        });
        addButton.setEnabled(false);
        userSession = accountStore.getMergedCurrentProfile();
        initViews();
        fetchChildAccounts();
    }

    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState authState) {
        accountStore.setAuthState(accountStore.getCurrentAccount(), authState);
        authenticate();
    }

    @Override
    public void onAuthError(AuthorizationException ex, HashMap<String, String> extras) {
        super.onAuthError(ex, extras);

        // Posted with runOnUiThread so the dialog is shown on the main thread, whichever thread
        // delivered the error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionDialogs.showRetryDialog(ChildAccounts.this, extras, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startAuthorization(accountStore.getSettings(accountStore.getCurrentAccount()));
                    }

                    @Override
                    public void onSuccess() {
                        authenticate();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountStore.setPassword(password, accountStore.getCurrentAccount());
                        authenticate();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountStore.getSettings(accountStore.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                    }
                });
            }
        });
    }

    @Override
    public void onError(HashMap<String, String> stringStringHashMap, int requestCode) {
        if (deleteProgressDialog != null) {
            deleteProgressDialog.dismiss();
        }

        SessionDialogs.showCancelableRetryDialog(this, stringStringHashMap, new DialogCallback(this));
    }

    @Override
    public void onChildAccountsLoaded(List<ChildAccount> childAccounts1, int requestCode) {
        progressBar.setVisibility(View.INVISIBLE);
        childAccounts.clear();
        adapter.notifyDataSetChanged();
        try {
            for (ChildAccount acc : childAccounts1) {
                for (Role role : accountStore.getRoles()) {
                    if (role.getPrimusId() == acc.getChildSlugId()) {
                        if (role.getPhoto() != null) {
                            acc.setImage(role.getPhoto());
                        }
                        childAccounts.add(acc);
                        break;
                    }
                }
            }

            adapter.notifyDataSetChanged();
            childAccountStorage.replaceAllAccounts(childAccounts, accountStore.getCurrentAccount());
            addButton.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChildAccount(ChildAccount account, int requestcode) {

    }

    @Override
    public void onChildForwarded(int requestcode) {

    }
}
