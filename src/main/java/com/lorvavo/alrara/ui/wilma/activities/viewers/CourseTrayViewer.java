/*
 * Shows one course tray chosen by the caller: the Pair in the "tray" intent extra supplies the id
 * sent to WilmaClient2.loadTrayData and an interim title. Results come back through the
 * LoginCallback methods, where onCourseTraySelected fills the adapter and onError hands the
 * failure to SessionDialogs, whose callbacks retry the load, take a password or run signIn. signIn
 * checks the current account's session, stores fresh form fields and cookies, re-reads the merged
 * profile and loads again. An adapter observer switches between the list and a quote-filled empty
 * state, and the help item opens an animated tips dialog.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import account.AccountRepository;
import account2.SchoolAccount;

import app.wilma.adapters.CourseTrayAdapter;
import app.wilma.adapters.CourseTrayItemAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.SignInActivity2;

import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.dialog.SheetDialog;

import app.messages2.CourseTrayItemDialog;

import mfa.MfaDialog;

import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Quote;

import app.model3.Pair;

import traydetail.TrayDetail;

import password.PasswordDialog;

import roles.RoleStore;

import app.session.SessionDialogs;

import coursetray.CourseTray;
import coursetray.TrayItem;

import app.wilma.WilmaClient2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

public class CourseTrayViewer extends SignInActivity2 implements WilmaClient2.LoginCallback, CourseTrayItemAdapter.CourseSelectListener {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Shared WilmaClient2 instance that performs every tray load and reports back to this
     * activity's LoginCallback methods.
     */
    private WilmaClient2 trayRepository;


    private NestedScrollView scrollView;
    private View contentView, noLessonsView, errorView;
    private RecyclerView scheduleList;
    private SwipeRefreshLayout swipeRefresh;

    private CourseTrayAdapter trayAdapter;

    /**
     * Tray taken from the "tray" extra; getFirst() is the id sent on every load and getSecond()
     * the interim title, and every reload, retry and sign-in reuses it.
     */
    private Pair selectedTray;

    private ProgressBar progressBar;

    private TextView descriptionView;

    /**
     * Empty placeholder so the adapter built in onCreate has a tray before the first load returns;
     * replaced in onCourseTraySelected.
     */
    private CourseTray trayInfo = new CourseTray("", "", "", new ArrayList<>());

    private AccountRepository session;

    /**
     * Merged profile of the current account that supplies the server URL, cookies and role for
     * each load; it is re-read after a successful sign-in or password entry.
     */
    private ChildProfile currentTray;

    /**
     * Called by the adapter observer on every change, insert or remove; with zero items the list
     * is hidden and the empty layout shown, otherwise the reverse.
     */
    private void updateEmptyState(CourseTrayAdapter adapter) {
        scheduleList.setVisibility(
                adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE
        );

        noLessonsView.setVisibility(
                adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE
        );

        // refresh quote ONLY when empty state becomes visible
        if (adapter.getItemCount() == 0) {
            // A new random quote is picked on every call that finds the adapter empty, not only
            // the first.
            bindQuote(noLessonsView);
        }
    }


    /**
     * Full load: shows the progress bar and hides the list, error and empty views until a callback
     * arrives. The title is set from the tray's label at once and replaced by the server's title
     * on success.
     */
    private void loadTray(Pair tray) {
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        noLessonsView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        scheduleList.setVisibility(View.GONE);
        trayRepository.loadTrayData(CourseTrayViewer.this, currentTray.getWilmaServerUrl(), currentTray.getCookies(), currentTray.toFormRole(), tray.getFirst());
        setTitle(tray.getSecond());
    }

    /**
     * Sends the same request as loadTray but leaves the list visible, so the current items stay on
     * screen while a change from the item dialog is reloaded.
     */
    private void refreshTray(Pair tray) {
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        noLessonsView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        trayRepository.loadTrayData(CourseTrayViewer.this, currentTray.getWilmaServerUrl(), currentTray.getCookies(), currentTray.toFormRole(), tray.getFirst());
        setTitle(tray.getSecond());
    }

    @Override
    public void onSelectionCount(boolean success, int code, String message) {

    }

    @Override
    public void onPairsLoaded(List<Pair> trays, int code) {

    }

    /**
     * Success path of loadTrayData; the code argument is not read. A null or empty description
     * falls back to desc_not_avail.
     */
    @Override
    public void onCourseTraySelected(CourseTray courseTray, int code) {
        progressBar.setVisibility(View.GONE);
        scheduleList.setVisibility(View.VISIBLE);

        this.setTitle(courseTray.getTitle());

        descriptionView.setText((courseTray.getDescription() != null && !courseTray.getDescription().isEmpty()) ? courseTray.getDescription() : getString(R.string.desc_not_avail));


        trayInfo = courseTray;
        // Any change notification the adapter raises from here is caught by the observer
        // registered in onCreate.
        trayAdapter.setGroups(courseTray);
        trayAdapter.refresh();
    }

    @Override
    public void onSelectResult(boolean success, int code, String message) {

    }

    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState state) {
        // Stores the new AuthState against the current account before signIn runs.
        session.setAuthState(session.getCurrentAccount(), state);
        signIn();
    }

    @Override
    public void onAuthError(AuthorizationException ex, HashMap<String, String> exception) {
        super.onAuthError(ex, exception);
        // The retry dialog is built inside runOnUiThread, so it is created on the UI thread
        // whichever thread delivered the error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionDialogs.showRetryDialog(CourseTrayViewer.this, exception, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View retryView) {
                        // Retry and redirect both restart authorization with the current account's
                        // settings.
                        startAuthorization(session.getSettings(session.getCurrentAccount()));
                    }

                    @Override
                    public void onSuccess() {
                        signIn();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, session.getCurrentAccount());
                        signIn();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(session.getSettings(session.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                });
            }
        });
    }


    /**
     * Shows a progress sheet, checks the current account's session and, on success, stores the
     * fresh login data and reloads the tray. Failures open a cancelable retry dialog whose
     * dismissal finishes the activity.
     */
    private void signIn() {
        SheetDialog.Builder loadingBuilder1 = new SheetDialog.Builder(this);
        SheetDialog.Builder
                info =
                new SheetDialog.Builder(this)
                        .setTitle(getString(R.string.wilma_loginerror))
                        .setDoneText(getString(R.string.wilma_tryagain));

        loadingBuilder1.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait));

        SheetDialog dialog = loadingBuilder1.build();

        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        // Not cancelable, so the user cannot leave the sheet while checkSession runs;
        // onLoginSuccess and onError dismiss it.
        dialog.setCancelable(false);

        // Captured once; the password dialog in onScheduleMissing is opened for this same account.
        SchoolAccount account = session.getCurrentAccount();
        session.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int responseCode) {
                dialog.getDialog().dismiss();
                // Form fields and the session cookies are stored before the profile is re-read,
                // so the merged profile sees them.
                WilmaFormUtils.writeFormFields(response, session, new RoleStore(CourseTrayViewer.this));
                // Refresh cookies
                session.putUserData(AuthenticatorService.allKeys[5], cookies, account);
                // The adapter receives the same profile before loadTray repeats the request for
                // selectedTray.
                currentTray = session.getMergedCurrentProfile();
                trayAdapter.setListener(currentTray);
                loadTray(selectedTray);

            }

            @Override
            public void onError(HashMap<String, String> exception, int responseCode) {
                dialog.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(CourseTrayViewer.this, exception, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View retryButton) {
                        // Retry reruns the whole sign-in, showing a fresh progress sheet.
                        signIn();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // Update cached password
                        session.setPassword(password, session.getCurrentAccount());
                        signIn();
                    }

                    @Override
                    public void onRedirect() {

                    }

                    @Override
                    public void onScheduleMissing() {
                        // Opens PasswordDialog for the checked account; cancelling finishes the
                        // activity through onDismiss, while success re-reads the profile, updates
                        // the adapter and reloads.
                        PasswordDialog.show(CourseTrayViewer.this.getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                onDismiss();
                            }

                            @Override
                            public void onSuccess() {
                                currentTray = session.getMergedCurrentProfile();
                                trayAdapter.setListener(currentTray);

                                loadTray(selectedTray);
                            }
                        }, account);
                    }

                    @Override
                    public void onDismiss() {
                        // Dismissing the retry dialog closes the viewer.
                        CourseTrayViewer.this.finish();
                    }
                });
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int responseCode) {

            }
        });
    }

    /**
     * Inflates the help layout and attaches HelpDialogShowListener, so the sample button's
     * animation starts only once the dialog is shown and stops when it closes.
     */
    private void showHelpDialog() {
        View view = getLayoutInflater().inflate(R.layout.coursetray_help_tips, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setTitle(getString(R.string.help_and_tips)).setView(view).create();

        dialog.setOnShowListener(
                new HelpDialogShowListener(this, view, dialog)
        );

        dialog.show();
    }


    @Override
    public void onCourseSelected(TrayItem course) {
        // Opens the item dialog; when it reports a selection the tray is reloaded with
        // refreshTray, keeping the list on screen.
        CourseTrayItemDialog dialog = CourseTrayItemDialog.newInstance(course);
        dialog.setListener((CourseTrayItemDialog.SelectionListener) () -> {
            refreshTray(selectedTray);
        });
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Failure path of loadTrayData: hides content and progress, then hands the error map and
     * errorView to SessionDialogs.handleSessionResult, whose callbacks retry the load, sign in
     * again or take a password.
     */
    @Override
    public void onError(HashMap<String, String> exception, int responseCode) {
        exception.toString();
        contentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        SessionDialogs.handleSessionResult(getSupportFragmentManager(), errorView, exception, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View retryView) {
                loadTray(selectedTray);
            }

            @Override
            public void onSuccess() {
                signIn();
            }

            @Override
            public void onRedirect() {

            }

            @Override
            public void onPasswordEntered(String password) {
                session.setPassword(password, session.getCurrentAccount());
                signIn();
            }

            @Override
            public void onScheduleMissing() {
                // Password success re-reads the profile and reloads; cancelling leaves the error
                // view as it is.
                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onSuccess() {
                        currentTray = session.getMergedCurrentProfile();
                        loadTray(selectedTray);
                    }

                    @Override
                    public void onCancelled() {

                    }
                }, session.getCurrentAccount());
            }
        });
    }


    @Override
    public void onDetailsLoaded(List<TrayDetail> details, String text, int responseCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because the merged profile, the adapter and every later sign-in read it.
        session = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_course_tray);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        trayRepository = WilmaClient2.getInstance(this);
        currentTray = session.getMergedCurrentProfile();

        progressBar = findViewById(R.id.loadBar);
        contentView = findViewById(R.id.content);
        scheduleList = findViewById(R.id.scheduleView);
        noLessonsView = findViewById(R.id.noLessonsLayout);
        errorView = findViewById(R.id.errorLayout);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        scrollView = findViewById(R.id.scrollView);

        descriptionView = findViewById(R.id.desc);

        // Pull-to-refresh runs a full loadTray and stops the swipe spinner at once, so progressBar
        // shows the load instead.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTray(selectedTray);
                swipeRefresh.setRefreshing(false);
            }
        });

        trayAdapter = new CourseTrayAdapter(
                this,
                trayInfo,
                this,
                currentTray
        );

        // Change, insert and remove notifications all route to updateEmptyState; moves and
        // item-range changes do not.
        trayAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState(trayAdapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState(trayAdapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState(trayAdapter);
            }
        });


        // Pull-to-refresh is enabled only while the scroll view is at the top (scrollY == 0), so
        // pulling down while scrolled scrolls instead.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                swipeRefresh.setEnabled(scrollY == 0);
            }
        });

        // Single column; with spanCount 1, spacing 2 and no edge the decoration gives every item
        // after the first a 2 px top gap and no side offsets.
        scheduleList.setLayoutManager(new GridLayoutManager(this, 1));
        scheduleList.addItemDecoration(new GridSpacingDecoration(1, 2, false));
        scheduleList.setAdapter(trayAdapter);
        Intent intent = getIntent();
        // Both a missing extras bundle and a bundle without "tray" finish the activity, as no tray
        // id is available.
        if (intent.getExtras() != null) {

            if (intent.hasExtra("tray")) {
                selectedTray = (Pair) intent.getSerializableExtra("tray");
                loadTray(selectedTray);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.course_tray_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.viewdesc:
                descriptionView.setVisibility(descriptionView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            case R.id.help:
                showHelpDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Splits spacing across columns so each column gets the same total horizontal offset. With
     * includeEdge, the outer edges get spacing too: spanCount 3 and spacing 9 give column 0 left
     * 9, right 3; column 1 left 6, right 6; column 2 left 3, right 9.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges the outer sides are zero: spanCount 3 and spacing 9 give column 0
                // left 0, right 6; column 1 left 3, right 3; column 2 left 6, right 0. Only rows
                // after the first get a top gap.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }

        }

    }

    /**
     * Fills the empty layout's quote and author views from QuoteProvider.randomQuote; the author
     * is passed through the wilma_quote_maker format string.
     */
    private void bindQuote(View view) {
        TextView quoteView = view.findViewById(R.id.quote);
        TextView writerView = view.findViewById(R.id.quotewriter);

        Quote q = QuoteProvider.randomQuote(this);

        quoteView.setText(q.getText());
        writerView.setText(getString(R.string.wilma_quote_maker, q.getAuthor()));
    }


}
