/*
 * Lists the stored error log entries for the current account and profile, newest first. Tapping an
 * entry opens ErrorLogContentViewer with it. The logs list is shared with ErrorLogAdapter, and
 * reloadLogs refills it from ErrorLogRepository, sorts it and notifies the adapter. An adapter
 * observer then switches between the list and the empty view. Reloads happen on create, on
 * pull-to-refresh, after delete-all and on every resume, so deletions made in the detail screen
 * show up on return.
 */
package com.lorvavo.alrara.ui.wilma.activities.utilities;

import account.AccountRepository;

import account2.SchoolAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.dialog.SheetDialog;
import app.errorlog.ErrorLogAdapter;
import app.errorlog.ErrorLogAdapter.ErrorLogClickListener;
import app.model2.ChildProfile;

import com.lorvavo.alrara.R;

import model2.DatedEntry;

import logstore.ErrorLogRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ErrorLogViewer extends SignInActivity2 implements ErrorLogClickListener {
    /**
     * Handed to ErrorLogAdapter and refilled in place by reloadLogs, so the adapter always sees
     * the current entries.
     */
    private final List<DatedEntry> logs = new ArrayList<>();
    private ChildProfile session;
    private SchoolAccount profile;
    private AccountRepository settings;
    private ErrorLogAdapter logAdapter;
    private ErrorLogRepository logRepository;
    private RecyclerView logList;
    private View emptyView;
    private View content;
    private SwipeRefreshLayout refreshLayout;

    private void updateEmptyState(ErrorLogAdapter adapter) {
        // Exactly one of the two views is visible: the empty view at zero entries, the content
        // otherwise.
        content.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void observeAdapter(ErrorLogAdapter adapter) {
        // Covers full changes, inserts and removals. reloadLogs uses notifyDataSetChanged, which
        // arrives through onChanged.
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
    }

    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(this::reloadLogs);
    }

    private void bindViews() {
        logList = findViewById(R.id.loglist);
        emptyView = findViewById(R.id.emptyView);
        content = findViewById(R.id.content);
        refreshLayout = findViewById(R.id.swipeRefresh);
    }

    private void closeScreen(View view) {
        finish();
    }

    private static void dismissDialog(SheetDialog dialog, View view) {
        dialog.getDialog().dismiss();
    }

    private void deleteAllLogs(SheetDialog dialog, View view) {
        logRepository.deleteAll(profile, session);
        dialog.getDialog().dismiss();
        reloadLogs();
    }

    private static int compareByTimeDesc(DatedEntry entry1, DatedEntry entry2) {
        // The arguments are swapped to sort newest first: for dates 10 and 20, compare(entry at
        // 10, entry at 20) is 20.compareTo(10), which is positive, so the entry at 20 comes first.
        return entry2.getDate().compareTo(entry1.getDate());
    }

    private void reloadLogs() {
        logs.clear();
        logs.addAll(logRepository.getLogs(profile, session));
        Collections.sort(logs, ErrorLogViewer::compareByTimeDesc);
        logAdapter.notifyDataSetChanged();
        // Stops the refresh spinner on every reload, including ones not started by a pull.
        this.refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLogClick(DatedEntry log) {
        Intent logintent = new Intent(this, ErrorLogContentViewer.class);
        // The entry travels as a Serializable extra under "log", the key ErrorLogContentViewer
        // checks for.
        logintent.putExtra("log", log);
        startActivity(logintent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setTitle(getString(R.string.title_activity_error_log_viewer));
        setContentView(R.layout.activity_errorlog_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this::closeScreen);

        profile = settings.getCurrentAccount();
        session = settings.getMergedCurrentProfile();

        logRepository = new ErrorLogRepository(this);

        bindViews();

        // This activity is the click listener, so taps arrive at onLogClick.
        logAdapter = new ErrorLogAdapter(logs, this);

        logList.setLayoutManager(new LinearLayoutManager(this));
        logList.setAdapter(logAdapter);
        // The observer is registered before the first reload, so the empty state is already
        // correct for the initial fill.
        observeAdapter(logAdapter);

        // onResume also reloads right after onCreate, so on first start the logs are read twice.
        reloadLogs();
        setupRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logviewer, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.deleteall) {
            SheetDialog.Builder deleteDialog = new SheetDialog.Builder(this);
            deleteDialog.setTitle(getString(R.string.delete_all_logs));
            deleteDialog.setMessage(getString(R.string.are_you_sure));
            // The labels are paired as in the detail screen: the close action deletes and the done
            // action cancels.
            deleteDialog.setCloseText(getString(R.string.delete));
            deleteDialog.setDoneText(getString(R.string.cancel));
            deleteDialog.setDoneListener(ErrorLogViewer::dismissDialog);
            deleteDialog.setCloseListener(this::deleteAllLogs);
            deleteDialog.build().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up entries deleted in ErrorLogContentViewer once the user comes
        // back.
        reloadLogs();
    }
}
