/*
 * Lists the child accounts stored for one school account and forwards the one the user taps,
 * encrypted for the public keys of that child's key chain. The list comes from ChildAccountDao and
 * is fetched from the server through WilmaClient2 when the store is empty. A tap fetches public
 * keys, encryptForRecipients runs on a worker thread, and the forward request is sent from the
 * main thread, which dismisses the dialog on success. pendingAction records which request to
 * repeat after a session error, and showLoginDialog, ChildForwardListener and the password
 * callbacks resume it. setLoginParams and setAccountData must be called before setupDialog runs.
 */
package app.forward;

import account.AccountRepository;
import account2.SchoolAccount;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.crypto.KeyManager;
import app.dialog.FragmentDialog;
import app.dialog.SheetDialog;
import app.model2.ChildAccount;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.PublicKeyInfo;
import app.session.SessionDialogs;
import app.storage.ChildAccountDao;
import app.wilma.WilmaClient2;
import app.wilma.adapters.ChildAccountAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import de.hdodenhof.circleimageview.CircleImageView;

import mfa.MfaDialog;

import password.PasswordDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthorizationException;

import roles.RoleStore;

import wilma.ui.signin.OidcSignInDialog;

/**
 * Dialog that lets the user pick one of the account's child accounts and forward it,
 * encrypting the data with the public keys fetched for the child's key chain.
 */
public class ForwardChildDialog extends OidcSignInDialog implements ChildAccountAdapter.ChildAccountListener, WilmaClient2.ChildKeysListener, WilmaClient2.ForwardResultListener {
    /**
     * Names the request to repeat once the session is restored. It is -1 until requestKeys sets it
     * to REQUEST_KEYS_CHILD, and the recovery paths also resume REQUEST_FORWARD_CHILD. It is
     * package-visible because ChildForwardListener reads it, and nothing here resets it after a
     * request finishes.
     */
    int pendingAction = -1;
    private View dialogView;
    private WilmaClient2 apiClient;
    private KeyManager keyResolver;
    AccountRepository session;
    /**
     * Merged profile for the current account, read again after each successful session check.
     */
    private ChildProfile keyStore;
    /**
     * Supplies the server URL for the child list and is passed to getPublicKeys; it is replaced by
     * a freshly built profile after password verification.
     */
    ChildProfile currentKeys;
    /**
     * School account whose children are cached, listed and forwarded; ChildForwardListener also
     * uses it when it stores a new password.
     */
    SchoolAccount credentials;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place and then the
     * adapter is notified, so the adapter's reference stays valid.
     */
    private final List<ChildAccount> children = new ArrayList<>();
    private ChildAccountAdapter adapter;
    private RecyclerView childList;
    private ProgressBar progressBar;
    private TextView guidanceView;
    private ChildAccountDao childRepository;
    /**
     * Child to forward. While it is null, forwardSelectedChild does nothing, and reloadChildren
     * sets it back to null.
     */
    private ChildAccount selectedChild = null;
    /**
     * Set by setLoginParams. schoolUrl goes into encryptForRecipients, while userName and password
     * are sent with the forward request.
     */
    private String schoolUrl;
    private String userName;
    private String password;

    /**
     * The same values that ChildForwardListener compares against as the literals -2 and -3.
     */
    private static final int REQUEST_KEYS_CHILD = -2;
    private static final int REQUEST_FORWARD_CHILD = -3;

    /**
     * Must run before setupDialog, which throws when schoolUrl or username is null; password is
     * not checked.
     */
    public void setLoginParams(String schoolUrl, String username, String password) {
        this.schoolUrl = schoolUrl;
        this.userName = username;
        this.password = password;
    }

    /**
     * keyResolver is dereferenced on the worker thread once keys arrive, and reloadChildren and
     * requestKeys read credentials and currentKeys, so this call must also come before
     * setupDialog.
     */
    public void setAccountData(SchoolAccount account, ChildProfile currentKeys, KeyManager keyResolver) {
        this.keyResolver = keyResolver;
        this.credentials = account;
        this.currentKeys = currentKeys;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The inflated view is kept in dialogView for the lookups below and for reaching the
        // parent sheet container.
        dialog.setContentView(dialogView = View.inflate(getContext(), R.layout.forward_child_dialog, null));
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout bg = dialogView.findViewById(R.id.bgroot);
            bg.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }
        // The check runs after the content view is set, so a missing parameter fails before any
        // client or store is created.
        if (this.schoolUrl == null || this.userName == null) {
            throw new RuntimeException("Required params are missing!");
        }

        apiClient = WilmaClient2.getInstance(getContext());
        session = AccountRepository.getInstance(getContext());
        childRepository = new ChildAccountDao(getContext());
        keyStore = session.getMergedCurrentProfile();

        // The content's parent must carry CoordinatorLayout params for this cast. The 10 px side
        // margins and the transparent parent background let the rounded background show.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) dialogView.getParent()).getLayoutParams();
        params.setMargins(10, 0, 10, 0);
        ((View) dialogView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        progressBar = dialogView.findViewById(R.id.progress);
        childList = dialogView.findViewById(R.id.childAccounts);
        guidanceView = dialogView.findViewById(R.id.guidance);
        // The adapter must exist before reloadChildren, which notifies it and may start the first
        // server request.
        setupAdapter();
        reloadChildren();
    }

    private void setupAdapter() {
        this.adapter = new ChildAccountAdapter(children, this, true);
        childList.setAdapter(this.adapter);
        childList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Keeps the list visibility and the guidance text in step with the item count;
        // notifyDataSetChanged, which this class uses throughout, arrives as onChanged.
        this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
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
    }

    /**
     * With zero items the list is hidden and no_childaccounts is shown; with one or more items the
     * list is visible with the forwarding guidance.
     */
    private void updateEmptyState(ChildAccountAdapter adapter) {
        childList.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        guidanceView.setText(adapter.getItemCount() == 0 ? R.string.no_childaccounts : R.string.forward_child_guidance);
    }

    /**
     * Shows a non-cancelable progress dialog and checks the current account's session again. On
     * success the cookie is stored, form fields and the merged profile are refreshed and the
     * pending request resumes. On failure a retry snackbar offers another check, a new password, a
     * sign-in through startSignIn or password verification.
     */
    final void showLoginDialog() {
        FragmentDialog.Builder builder = new FragmentDialog.Builder(getActivity());
        new FragmentDialog.Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        FragmentDialog dialog = builder
                .setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        SchoolAccount currentAccount = session.getCurrentAccount();
        session.checkSession(currentAccount, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String sessionCookie, LoginResponse response, int expireTime) {
                dialog.getDialog().dismiss();
                session.setCurrentKeyValue(AuthenticatorService.allKeys[5], sessionCookie);
                WilmaFormUtils.writeFormFields(response, session, new RoleStore(getContext()));
                // keyStore is read again after writeFormFields so that it reflects the values just
                // written.
                keyStore = session.getMergedCurrentProfile();
                // While pendingAction is still -1, no request resumes and only the progress dialog
                // closes.
                if (pendingAction == REQUEST_KEYS_CHILD) {
                    requestKeys();
                } else if (pendingAction == REQUEST_FORWARD_CHILD) {
                    forwardSelectedChild();
                }
            }

            @Override
            public void onLoginStatus(String message, String detail, int code) {

            }

            @Override
            public void onError(HashMap<String, String> errors, int code) {
                dialog.getDialog().dismiss();
                SessionDialogs.showRetrySnackbar(getActivity(), errors, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String newPassword) {
                        // The new password is stored for the current account, and the whole
                        // session check then runs again.
                        session.setPassword(newPassword, session.getCurrentAccount());
                        showLoginDialog();
                    }

                    @Override
                    public void onRedirect() {
                        // The sign-in result comes back through onTokensReady, which runs
                        // the session check again.
                        startSignIn(session.getSettings(currentAccount));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                // The profile is rebuilt from the currentAccount captured when
                                // showLoginDialog started, and the pending request then resumes as
                                // it does after a successful login.
                                currentKeys = session.buildProfile(currentAccount);
                                if (pendingAction == REQUEST_KEYS_CHILD) {
                                    requestKeys();
                                } else if (pendingAction == REQUEST_FORWARD_CHILD) {
                                    forwardSelectedChild();
                                }
                            }
                        }, currentAccount);
                    }

                    @Override
                    public void onRetry(View view) {
                        // Retry repeats the session check rather than the pending request; a
                        // successful check then resumes that request.
                        showLoginDialog();
                    }
                });
            }
        });
    }

    /**
     * Loads the child account list for credentials from currentKeys' original server URL; the
     * answer arrives in onChildAccountsLoaded or onError. pendingAction is set before the call so
     * that a session error can repeat this request.
     */
    final void requestKeys() {
        pendingAction = REQUEST_KEYS_CHILD;
        apiClient.getChildAccounts(this, currentKeys.getOrigServerUrl(), credentials);
        setLoading(true, R.string.wilma_please_wait);
    }

    @Override
    public void onError(HashMap<String, String> errors, int code) {
        // Results that arrive once getContext() is null, or getDialog() is missing or not showing, are
        // dropped without touching the views.
        if (getContext() == null || getDialog() == null || !getDialog().isShowing()) {
            return;
        }
        setLoading(false, 0);
        // Depending on the user's choice, ChildForwardListener repeats the request named by
        // pendingAction, checks the session again or starts sign-in.
        SessionDialogs.showRetrySnackbar(getActivity(), errors, new ChildForwardListener(this));
    }

    @Override
    public void onChildAccountsLoaded(List<ChildAccount> list, int code) {
        if (getContext() == null || getDialog() == null || !getDialog().isShowing()) {
            return;
        }
        setLoading(false, 0);
        // The store is replaced before the list, so a later reloadChildren reads the server's
        // list.
        childRepository.replaceAllAccounts(list, credentials);
        children.clear();
        children.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPublicKeysLoaded(List<PublicKeyInfo> list) {
        if (getContext() == null || getDialog() == null || !getDialog().isShowing()) {
            return;
        }
        // No keys means there is nothing to encrypt for. Loading stops, the list reloads from the
        // store, which clears the selection, and a sheet explains the failure. If the store is
        // empty, this reload also starts requestKeys again.
        if (list.isEmpty()) {
            setLoading(false, 0);
            reloadChildren();
            new SheetDialog.Builder(getActivity())
                    .setTitle(getString(R.string.unable_to_forward_child))
                    .setMessage(getString(R.string.forward_no_keys_child))
                    .setDoneText(getString(R.string.close))
                    .hideCloseButton()
                    .setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                        @Override
                        public void onClick2(SheetDialog sheet, View v) {
                            sheet.getDialog().dismiss();
                        }
                    }).build().show();
            return;
        }
        resolveKeysInBackground(list);
    }

    /**
     * Encrypts the data for the given public keys on a background thread,
     * then forwards the selected child on the main thread.
     */
    private void resolveKeysInBackground(List<PublicKeyInfo> recipients) {
        // Each call creates a new single-thread executor; the Handler on the main looper brings
        // the result back to the UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> computeKeyInBackground(recipients, handler));
    }

    private void computeKeyInBackground(List<PublicKeyInfo> recipients, Handler handler) {
        // Runs on the worker thread; the display HTML of the returned object is the payload sent
        // to the server.
        String encryptedKey = this.keyResolver.encryptForRecipients(recipients, this.schoolUrl).getDisplayHtml();
        handler.post(() -> forwardWithKey(encryptedKey));
    }

    private void forwardWithKey(String encryptedData) {
        // selectedChild, credentials, password and userName are read when the posted task runs on
        // the main thread, not when encryption started.
        this.apiClient.forwardChildAccount(this, this.credentials, this.selectedChild, encryptedData, this.password, this.userName);
    }

    @Override
    public void onChildForwarded(int code) {
        if (getContext() == null || getDialog() == null || !getDialog().isShowing()) {
            return;
        }
        // Any result code closes the dialog; the code is not inspected.
        getDialog().dismiss();
    }

    // CHILD ACCOUNT ADAPTER
    @Override
    public void onChildSelected(int position, ChildAccount child, CircleImageView profileImageView) {
        // The selection is kept so that a retry after a session error can send the same child
        // again through forwardSelectedChild.
        this.selectedChild = child;
        forwardSelectedChild();
    }

    /**
     * Fetch the public keys for the selected child's key chain. No-op if no child is selected.
     */
    final void forwardSelectedChild() {
        if (this.selectedChild == null) {
            return;
        }
        // This loading text differs from the one used for the list load, so the user can tell
        // which step is running.
        setLoading(true, R.string.forwarding_please_wait);
        // getPublicKeys takes a list, here with one entry: the selected child's key chain id.
        List<String> keychainId = new ArrayList<>();
        keychainId.add(this.selectedChild.getKeyChainId());
        this.apiClient.getPublicKeys(this, this.currentKeys, keychainId);
    }

    private void reloadChildren() {
        // Because the selection is cleared first, a forward retry after a reload does nothing
        // until the user taps a child again.
        this.selectedChild = null;
        children.clear();
        children.addAll(this.childRepository.getAccounts(this.credentials));
        adapter.notifyDataSetChanged();
        // An empty store triggers a server fetch, and its result refills the list through
        // onChildAccountsLoaded.
        if (children.isEmpty()) {
            requestKeys();
        }
    }

    /**
     * The adapter callbacks for editing children are not used in this dialog and do nothing.
     */
    @Override
    public void onPermissionsChanged(ChildAccount child, int position) {

    }

    @Override
    public void onChildAccount(ChildAccount child, int position) {

    }

    @Override
    public void onChildAccountCreated(ChildAccount child, String colorName, int color) {

    }

    @Override
    public void onChildDelete(int position, ChildAccount child) {

    }

    @Override
    public void onRequestFailed(int position) {

    }

    @Override
    public void onKeyAdded(int position) {

    }

    private void setLoading(boolean loading, int textRes) {
        // While loading, the dialog can't be cancelled and the list is hidden. textRes is used
        // only when loading is true; when it is false the guidance text returns, so callers pass
        // 0. For example, setLoading(true, R.string.forwarding_please_wait) shows the progress bar
        // with that text.
        setCancelable(!loading);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        childList.setVisibility(loading ? View.GONE : View.VISIBLE);
        guidanceView.setText(loading ? textRes : R.string.forward_child_guidance);
    }

    @Override
    public void onTokensReady(net.openid.appauth.AuthState authState) {
        // The sign-in result is stored for the current account before the session check reads it.
        session.setAuthState(session.getCurrentAccount(), authState);
        showLoginDialog();
    }

    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> params) {
        // After the superclass has handled the error, a retry dialog offers a new sign-in, a fresh
        // session check or a new password. The account is captured once and reused by every
        // choice.
        super.showAuthError(ex, params);
        SchoolAccount account = session.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), params, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                startSignIn(session.getSettings(account));
            }

            @Override
            public void onSuccess() {
                showLoginDialog();
            }

            @Override
            public void onPasswordEntered(String newPassword) {
                session.setPassword(newPassword, account);
                showLoginDialog();
            }

            @Override
            public void onRedirect() {
                startSignIn(session.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {
            }
        });
    }
}
