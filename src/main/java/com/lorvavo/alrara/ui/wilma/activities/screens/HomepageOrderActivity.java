/*
 * Lets the user reorder and change the homepage tabs and stores the list as JSON under
 * custHomepageTabsKey. tabItems is shared by the adapter, the drag callback and the adapter's
 * change listener, and every save serialises it whole. loadTabs fills it from storage or, when
 * nothing is stored, from TabType.getTabs; the floating button calls resetTabs, which refills it
 * from the defaults and saves them. Dragging reorders tabItems live, then saves and reloads when
 * the drag ends. Tabs of type 4 are enabled only when user value 21 parses to a non-zero number.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import account.AccountRepository;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.wilma.adapters.TabAdapter;

import tabs.TabType;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.chat.ThemeUtils;

import app.base.SignInActivity2;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HomepageOrderActivity extends SignInActivity2 {
    private final List<TabType> tabItems = new ArrayList<>();
    // Drag up/down to reorder, no swipe
    ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(3, 0) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Swaps neighbours one step at a time so every entry between the two positions shifts
            // by one: moving index 1 to 3 in A,B,C,D swaps (1,2) then (2,3), giving A,C,D,B.
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();

            if (from != to) {
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(tabItems, i, i + 1);
                    }
                } else {
                    for (int i = from; i > to; i--) {
                        Collections.swap(tabItems, i, i - 1);
                    }
                }

                tabsAdapter.notifyItemMoved(from, to);
            }

            // Returning true accepts every hover, so the row follows the finger; nothing is saved
            // until clearView.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }


        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return ItemTouchHelper.Callback.makeMovementFlags(3, 0);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Called when a drag ends: the new order is saved, then loadTabs rebuilds the list and
            // adapter from what was just stored.
            session.setCurrentKeyValue(AuthenticatorService.custHomepageTabsKey, new Gson().toJson(tabItems));
            loadTabs();
            super.clearView(recyclerView, viewHolder);
        }
    };
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
    private AccountRepository session;
    private TabAdapter tabsAdapter;
    private RecyclerView tabsView;

    private void resetTabs() {
        tabItems.clear();
        tabItems.addAll(TabType.getTabs(this));

        for (final TabType tabType : tabItems) {
            boolean isDirectorAll = false;
            try {
                // The same stored value is parsed once per tab. A missing or non-numeric value
                // lands in the catch and leaves type-4 tabs disabled, while "0" disables them and
                // "1" enables them.
                isDirectorAll = Integer.parseInt(session.getCurrentUserValue(21)) != 0;
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
            if (tabType.getType() == 4) {
                tabType.setEnabled(isDirectorAll);
            }
        }
        tabsAdapter = new TabAdapter(this, tabItems,
                new TabAdapter.OnTabChangedListener() {
                    @Override
                    public void onTabChanged() {
                        session.setCurrentKeyValue(AuthenticatorService.custHomepageTabsKey, new Gson().toJson(tabItems));
                    }
                });

        tabsView = findViewById(R.id.tabsView);
        tabsView.setAdapter(tabsAdapter);
        tabsView.setLayoutManager(new LinearLayoutManager(this));
        // Detaching first makes attachToRecyclerView set the helper up afresh, since attaching to
        // the view it already has does nothing.
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper.attachToRecyclerView(tabsView);

        tabsAdapter.notifyDataSetChanged();
        // Unlike loadTabs, a reset saves at once, so the default order replaces any stored one.
        session.setCurrentKeyValue(AuthenticatorService.custHomepageTabsKey, new Gson().toJson(tabItems));
    }

    private void loadTabs() {
        tabItems.clear();
        final String json = session.getCurrentUserString(AuthenticatorService.custHomepageTabsKey);
        // With nothing stored, the default tabs are shown but not saved until the user changes
        // something.
        if (json == null || json.isEmpty()) {
            tabItems.addAll(TabType.getTabs(this));
        } else {
            final Type listType = new TypeToken<List<TabType>>() {
            }.getType();
            tabItems.addAll((Collection) new Gson().fromJson(json, listType));
        }
        // The type-4 enabled flag is recomputed from the user value, overriding whatever the
        // stored JSON held.
        for (TabType tabType : tabItems) {
            boolean isDirectorAll = false;
            try {
                isDirectorAll = Integer.parseInt(session.getCurrentUserValue(21)) != 0;
            } catch (Exception ignored) {
            }
            if (tabType.getType() == 4) {
                tabType.setEnabled(isDirectorAll);
            }
        }
        // A new adapter is created on every load, each with a listener that saves the full list
        // whenever a tab reports a change.
        tabsAdapter = new TabAdapter(this, tabItems,
                new TabAdapter.OnTabChangedListener() {
                    @Override
                    public void onTabChanged() {
                        session.setCurrentKeyValue(AuthenticatorService.custHomepageTabsKey, new Gson().toJson(tabItems));
                    }
                });

        tabsView = findViewById(R.id.tabsView);
        tabsView.setAdapter(tabsAdapter);
        tabsView.setLayoutManager(new LinearLayoutManager(this));
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper.attachToRecyclerView(tabsView);

        tabsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_homepage_order);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomepageOrderActivity.this.finish();
            }
        });

        FloatingActionButton floatingActionButton = findViewById(R.id.fab2);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabs();
            }
        });
        // loadTabs looks up tabsView, so it must follow setContentView.
        loadTabs();
    }
}
