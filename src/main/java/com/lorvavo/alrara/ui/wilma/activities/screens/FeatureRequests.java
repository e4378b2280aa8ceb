/*
 * Shows the first account's feature requests through WilmaClient2, adds those returned by
 * RequestFeatureActivity, and lets the user edit and delete them. Loads and deletes report back
 * through this activity's FeatureRequestListener methods, while an edit uses its own listener that
 * patches one row in place. Before each load or delete, pendingAction records which one is in
 * flight, and selectedRequest records the request being deleted. The sign-in path (authenticate,
 * AuthFlowCallback, AuthRunnable with ReauthCallback) reads them to repeat that call once a new
 * cookie and profile are stored. The list lives in requests, and an adapter observer swaps in a
 * placeholder whenever it is empty.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import account.AccountRepository;

import account2.SchoolAccount;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.wilma.adapters.FeatureRequestAdapter;

import app.wilma.WilmaClient2;

import app.base.SignInActivity2;

import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.dialog.AppUtils;
import app.dialog.SheetDialog;

import app.model2.ChildProfile;
import app.model2.LoginResponse;

import app.session.SessionDialogs;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import model.Message2;

import mfa.MfaDialog;

import password.PasswordDialog;

import roles.RoleStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

/**
 * Acts as the listener both for the client's load and delete results and for the adapter's edit
 * and delete taps.
 */
public class FeatureRequests extends SignInActivity2 implements WilmaClient2.FeatureRequestListener, FeatureRequestAdapter.FeatureRequestListener {
    // What to retry after signing in again: 0 reloads the list, 1 deletes selectedRequest
    int pendingAction = 0;
    final String tag = this.getClass().getSimpleName();
    /**
     * Target of the delete in flight; kept so a delete interrupted by a session error can be
     * issued again, and so onRequestDeleted knows which row to drop.
     */
    Message2 selectedRequest = null;
    private WilmaClient2 presenter;
    private RecyclerView featureList;
    private final List<Message2> requests = new ArrayList<>();
    private FeatureRequestAdapter featureAdapter;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefresh;
    AccountRepository session;
    private FloatingActionButton addButton;
    /**
     * Replaced by each deleteRequest call and null until the first one, which is why
     * onSessionError checks it before dismissing.
     */
    private ProgressDialog deleteProgressDialog = null;
    private View emptyView;
    /**
     * Profile handed to every client call; rebuilt from the stored account after each successful
     * sign-in, before the pending action is retried.
     */
    ChildProfile currentUser;
    /**
     * Registered while the activity is constructed, because the activity-result API needs
     * registration before the activity starts; results go to onFeatureAdded.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> addLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    this::onFeatureAdded);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_feature_requests);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_activity_feature_requests);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeatureRequests.this.finish();
            }
        });
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once; loadRequests shows loadingBar as the
                // progress indicator instead.
                swipeRefresh.setRefreshing(false);

                loadRequests();
            }
        });
        addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(this::openAddFeature);
        // Stays disabled until the first successful onRequestsLoaded enables it.
        addButton.setEnabled(false);
        currentUser =  session.buildProfile(session.getAccounts()[0]);
        // initViews must run before loadRequests, which uses loadingBar and presenter; currentUser
        // is built just above for the same reason.
        initViews();
        loadRequests();
    }

    /**
     * Exactly one of the list and the placeholder is visible: the placeholder when adapter.getItemCount() is
     * 0.
     */
    private void updateEmptyState(final FeatureRequestAdapter adapter) {
        featureList.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets pendingAction to 1 and remembers the request before calling the client, so the sign-in
     * path can repeat this exact delete. The progress dialog stays up until onRequestDeleted or
     * onSessionError dismisses it.
     */
    final void deleteRequest(final Message2 request) {
        pendingAction = 1;
        deleteProgressDialog = new ProgressDialog(this);
        deleteProgressDialog.setTitle(getString(R.string.deleting_feature_request));
        deleteProgressDialog.setMessage(getString(R.string.wilma_please_wait));
        deleteProgressDialog.show();
        selectedRequest = request;
        presenter.deleteFeatureRequest(this, currentUser, request);
    }

    /**
     * Sets pendingAction to 0 so a session error leads back here; the result arrives in
     * onRequestsLoaded, which hides loadingBar again.
     */
    final void loadRequests() {
        pendingAction = 0;
        loadingBar.setVisibility(View.VISIBLE);
        presenter.fetchFeatureRequests(this, currentUser);

    }
    private void initViews() {
        loadingBar = findViewById(R.id.progressBar5);
        featureList = findViewById(R.id.featureRequestsView);
        featureAdapter = new FeatureRequestAdapter(requests, this);
        // Each count-changing notification used in this class (notifyDataSetChanged,
        // notifyItemInserted) reaches one of these hooks, so the placeholder follows the list. The
        // notifyItemChanged after an edit keeps the count and needs no hook.
        featureAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState(featureAdapter);
            }

            @Override
            public void onItemRangeInserted(final int positionStart, final int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState(featureAdapter);
            }

            @Override
            public void onItemRangeRemoved(final int positionStart, final int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState(featureAdapter);
            }
        });
        featureList.setAdapter(featureAdapter);
        emptyView = findViewById(R.id.no_feature_requests);
        featureList.setLayoutManager(new LinearLayoutManager(this));

        // presenter is assigned last, so nothing may call loadRequests or deleteRequest before
        // initViews has run.
        presenter = WilmaClient2.getInstance(this);
    }

    private void onFeatureAdded(final androidx.activity.result.ActivityResult result) {
        // A cancelled screen, or a result without data, changes nothing.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            final Intent data = result.getData();
            final Message2 newRequest = (Message2) data.getSerializableExtra("featurerequest");
            // The new request shows at the top straight away; the reload that follows replaces the
            // whole list with what the client returns.
            requests.add(0, newRequest);
            featureAdapter.notifyItemInserted(0);
            loadRequests();
        }
    }

    private void openAddFeature(final View view) {
        addLauncher.launch(new Intent(this, RequestFeatureActivity.class));
    }

    /**
     * Closes the confirmation sheet before starting the delete, which shows its own progress
     * dialog.
     */
    private void confirmDelete(final Message2 request, final SheetDialog dialog, final View view) {
        dialog.getDialog().dismiss();
        deleteRequest(request);
    }



    private static void dismissDialog(final SheetDialog dialog, final View view) {
        dialog.getDialog().dismiss();
    }
    private void editRequest(final int position, final Message2 request, final String initialContent) {
        final com.google.android.material.dialog.MaterialAlertDialogBuilder builder =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.edit_feature_request);
        final EditText input = new EditText(this);
        input.setText(initialContent);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        builder.setView(input);
        // The positive button gets no listener here, and its click handler is replaced after
        // show(), because a builder listener always dismisses the dialog; this way invalid text
        // keeps the dialog open with an error.
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, null);
        final androidx.appcompat.app.AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Only empty text and text over 500 characters are rejected: 500 characters are
                // accepted, 501 show the error, and text of spaces alone passes.
                if (input.getText().toString().isEmpty()) {
                    input.setError(getString(R.string.feature_empty));
                    return;
                }
                if (input.getText().toString().length() > 500) {
                    input.setError(getString(R.string.feature_overboundary));
                    return;
                }
                dialog.dismiss();
                AppUtils.showSnackbar(findViewById(android.R.id.content),
                        getString(R.string.saving_feature_request), 2500);
                // Saving uses its own listener, which replaces just the edited row at position,
                // instead of the activity's onRequestSaved, which reloads everything.
                presenter.updateFeatureRequest(new WilmaClient2.FeatureRequestListener() {
                    @Override
                    public void onRequestsLoaded(List<Message2> requests, int code) {

                    }

                    @Override
                    public void onRequestSaved(Message2 request, int code) {
                        requests.set(position, request);
                        featureAdapter.notifyItemChanged(position);
                        AppUtils.showSnackbar(findViewById(android.R.id.content),
                                getString(R.string.request_feature_saved), 2500);
                    }

                    @Override
                    public void onRequestCreated(Message2 request, int code) {

                    }

                    @Override
                    public void onRequestDeleted(int code) {
                    }

                    @Override
                    public void onSessionError(HashMap<String, String> uriMap, int errCode) {
                        // Session errors go to the activity's handler. pendingAction is not
                        // changed here, so a retry from that dialog repeats the last load or
                        // delete rather than this edit.
                        FeatureRequests.this.onSessionError(uriMap, errCode);
                    }
                }, currentUser, request, input.getText().toString());
            }
        });
    }

    final void authenticate() {
        final SheetDialog.Builder loginerror = new SheetDialog.Builder(this);
        (new SheetDialog.Builder(this))
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        // Shows a progress sheet that cannot be cancelled while the first account's session is
        // checked; each outcome below dismisses it first.
        final SheetDialog dialog = loginerror.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        final SchoolAccount account = session.getAccounts()[0];
        session.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(final String newCookie, final LoginResponse loginResponse, final int code) {
                // On success the response's form fields and the new cookie are stored and
                // currentUser is rebuilt; only then is the pending load or delete repeated.
                WilmaFormUtils.writeFormFieldsWithContext(loginResponse, session, account, new RoleStore(FeatureRequests.this));
                session.putUserData(AuthenticatorService.allKeys[5], newCookie, account);
                currentUser = session.buildProfile(session.getAccounts()[0]);
                dialog.getDialog().dismiss();
                if (pendingAction == 0) {
                    loadRequests();
                } else if (pendingAction == 1) {
                    deleteRequest(selectedRequest);
                }

            }

            @Override
            public void onLoginStatus(final String username, final String password, final int code) {

            }

            @Override
            public void onError(final HashMap<String, String> errorMap, final int code) {
                dialog.getDialog().dismiss();
                // In this dialog, retry calls authenticate again instead of replaying the pending
                // action, and a plain success does nothing.
                SessionDialogs.showCancelableRetryDialog(FeatureRequests.this, errorMap, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(final View v) {
                        authenticate();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, account);
                        authenticate();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(session.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // Cancelling the password dialog counts as dismissing the error. Success
                        // rebuilds the profile and replays the pending action without another
                        // session check.
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                onDismiss();
                            }

                            @Override
                            public void onSuccess() {
                                currentUser = session.buildProfile(account);
                                if (pendingAction == 0) {
                                    loadRequests();
                                } else if (pendingAction == 1) {
                                    deleteRequest(selectedRequest);
                                }
                            }
                        }, account);
                    }

                    @Override
                    public void onDismiss() {
                        // Only a failed load closes the screen; after a failed delete the list
                        // stays open.
                        if (pendingAction == 0) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void showDeleteDialog(final Message2 request) {
        final SheetDialog.Builder dialog = new SheetDialog.Builder(this);
        dialog.setTitle(getString(R.string.delete_feature_request));
        dialog.setMessage(getString(R.string.delete_feature_request_msg));
        dialog.setDoneText(getString(R.string.delete));
        dialog.setCloseText(getString(R.string.cancel));
        // Done starts the delete through confirmDelete; close only dismisses the sheet.
        dialog.setDoneListener((view, v) -> confirmDelete(request, view, v));
        dialog.setCloseListener((view, v) -> FeatureRequests.dismissDialog(view, v));
        dialog.build().show();
    }

    @Override
    public void onRequestsLoaded(final List<Message2> requests, int code) {
        loadingBar.setVisibility(View.INVISIBLE);
        // The field keeps its list object and only its contents are swapped; notifyDataSetChanged
        // then reaches the observer's onChanged, which updates the placeholder.
        this.requests.clear();
        this.requests.addAll(requests);
        featureAdapter.notifyDataSetChanged();
        addButton.setEnabled(true);
    }

    @Override
    public void onRequestSaved(final Message2 request, int code) {
        // A save reported here leads to a full reload rather than a row update.
        loadRequests();
    }

    @Override
    public void onRequestCreated(final Message2 request, int code) {
    }

    @Override
    public void onRequestDeleted(int code) {
        // Drops selectedRequest from the list, matched by equals, and then reloads the full list.
        deleteProgressDialog.dismiss();
        requests.remove(selectedRequest);
        featureAdapter.notifyDataSetChanged();
        loadRequests();
    }

    @Override
    public void onSessionError(final HashMap<String, String> uriMap, final int errCode) {
        if (deleteProgressDialog != null) {
            deleteProgressDialog.dismiss();
        }
        // Without a window the retry dialog is skipped, but the progress dialog has already been
        // dismissed.
        if (getWindow() == null) return;
        SessionDialogs.showCancelableRetryDialog(this, uriMap, new AuthFlowCallback(this));
    }

    @Override
    public void onAuthSuccess(final net.openid.appauth.AuthState response) {
        // The new authorization state is stored for the first account before authenticate checks
        // that account's session.
        session.setAuthState(session.getAccounts()[0], response);
        authenticate();
    }

    @Override
    public void onAuthError(final AuthorizationException error, final HashMap<String, String> errorMap) {
        super.onAuthError(error, errorMap);
        // The retry dialog is posted with runOnUiThread so it is shown on the UI thread, whichever
        // thread delivers the error.
        runOnUiThread(new AuthRunnable(this, errorMap));
    }

    @Override
    public void onEdit(int position, final Message2 request) {
        editRequest(position, request, request.getContent());
    }

    @Override
    public void onDelete(int position, Message2 request) {
        // Deletes only after the user confirms in a sheet; position is not needed because the
        // request itself is removed by equals.
        showDeleteDialog(request);
    }

}
