/*
 * Lets the user pick a server from a list loaded through WilmaClient2, filter it by search, or
 * enter a custom URL. Each choice opens BasicLoginActivity with the server url and finishes this
 * screen. Loaded servers are kept in allServers, and servers holds the filtered subset that the
 * adapter shows, so each search starts from the full set. An adapter data observer switches
 * between the list and the empty-state text whenever the shown items change. Load errors go to
 * SessionDialogs, whose retry reloads the list.
 */
package com.lorvavo.alrara.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.ServerAdapter;
import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import com.google.common.collect.Collections2;
import com.google.common.base.Predicate;
import app.messages2.ServerUrlSheet;
import app.model2.ServerInfo;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class WilmaSelectServerActivity extends SignInActivity2 implements SearchView.OnQueryTextListener, ServerAdapter.OnServerClickListener, WilmaClient2.ServerListCallback, ServerUrlSheet.UrlListener {
    private ProgressBar progressBar;
    private CardView errorLayout;
    private RecyclerView serversView;
    private TextView noServersView;
    private WilmaClient2 preferences;
    private SearchView searchView;
    private final boolean searchEnabled = false;
    private final List<ServerInfo> servers = new ArrayList<>();
    private final List<ServerInfo> allServers = new ArrayList<>();
    private ServerAdapter serverAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_wilma_select_server);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While searchView.isIconified() is false, the first tap only calls setIconified(true).
                // Otherwise the screen closes as cancelled.
                if (searchView != null && !searchView.isIconified()) {
                    searchView.setIconified(true);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        progressBar = findViewById(R.id.progressBar);
        errorLayout = findViewById(R.id.errorLayout);
        serversView = findViewById(R.id.serversView);
        noServersView = findViewById(R.id.noServers);
        findViewById(R.id.addCustom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerUrlSheet sheet = new ServerUrlSheet();
                sheet.show(getSupportFragmentManager(), sheet.getTag());
            }
        });

        // The adapter holds the same servers list that filterServers and onServersLoaded change in
        // place, so a notify call is enough to refresh it.
        serverAdapter = new ServerAdapter(this, servers, this);
        serversView.setAdapter(serverAdapter);
        serversView.setLayoutManager(new LinearLayoutManager(this));

        preferences = WilmaClient2.getInstance(this);
        // filterServers and onServersLoaded both call notifyDataSetChanged, which arrives here as
        // onChanged; for example, a search that matches nothing leaves 0 items and shows
        // noServersView.
        serverAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateVisibility();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateVisibility();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateVisibility();
            }

            void updateVisibility() {
                noServersView.setVisibility(serverAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                serversView.setVisibility(serverAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        // Starts the first load; the list stays hidden until onServersLoaded or onError.
        showLoading();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selectserver, menu);
        // searchView stays null until the menu is created, which is why the back and navigation
        // handlers check it.
        searchView = (SearchView) menu.findItem(R.id.messages_search).getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filterServers(newText);
        // Filtering runs on each keystroke; returning false here and on submit leaves default
        // handling to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Matching uses String.contains on name and url, so it is case-sensitive and an empty keyword
     * matches every server. Collections2.filter returns a live view of allServers, which is copied
     * into servers at once.
     */
    private void filterServers(String keyword) {
        Collection<ServerInfo> filteredList = Collections2.filter(allServers, new Predicate<ServerInfo>() {
            @Override
            public boolean apply(ServerInfo serverInfo) {
                return serverInfo.getName().contains(keyword) || serverInfo.getUrl().contains(keyword);
            }
        });

        servers.clear();
        servers.addAll(filteredList);
        serverAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(HashMap<String, String> data, int code) {
        progressBar.setVisibility(View.GONE);
        serversView.setVisibility(View.GONE);
        // Of the callbacks only retry acts: it reloads through showLoading, which also hides
        // errorLayout again.
        SessionDialogs.handleSessionResult(getSupportFragmentManager(), errorLayout, data, new SessionDialogs.SessionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onPasswordEntered(String password) {
            }

            @Override
            public void onRedirect() {
            }

            @Override
            public void onRetry(View v) {
                showLoading();
            }

            @Override
            public void onScheduleMissing() {
            }
        });
    }

    /**
     * Resets the screen to the spinner state and requests the list; the result arrives in
     * onServersLoaded or onError.
     */
    private void showLoading() {
        errorLayout.setVisibility(View.GONE);
        serversView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        preferences.loadServers(this);
    }

    @Override
    public void onServerClick(int position, ServerInfo info) {
        // Passes the server's url and display name to basic login and removes this screen from the
        // back stack.
        finish();
        Intent intent = new Intent(this, BasicLoginActivity.class)
                .putExtra("serverurl", info.getUrl())
                .putExtra("name", info.getName());
        startActivity(intent);
    }

    @Override
    public void onServersLoaded(List<ServerInfo> servers, int code) {
        progressBar.setVisibility(View.GONE);
        serversView.setVisibility(View.VISIBLE);
        // Replaces the shown list and appends the loaded servers to allServers, so a later search
        // filters over them.
        this.servers.clear();
        this.servers.addAll(servers);
        allServers.addAll(servers);
        serverAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUrlEntered(String url) {
        finish();
        startActivity(new Intent(this, BasicLoginActivity.class)
                .putExtra("serverurl", url));
    }

    @Override
    public void onBackPressed() {
        // When search is open, the first back press only collapses it. Otherwise the screen closes
        // as cancelled and LoginActivity is started, which also happens when the menu has not yet
        // created searchView.
        if (searchView != null) {
            if (!searchView.isIconified()) {
                searchView.setIconified(true);
                return;
            }
            setResult(RESULT_CANCELED);
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            setResult(RESULT_CANCELED);
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
