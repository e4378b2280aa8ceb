/*
 * Lets the user reorder the statistics tabs by dragging them, and saves that order as JSON under
 * statsTabsKey in AccountRepository. loadTabs reads the saved JSON, or the default tabs if nothing
 * is saved, into the shared items list. It then builds a fresh adapter and re-binds the drag
 * helper. A drag reorders items step by step, and clearView saves the list and reloads it when the
 * drop ends. Option changes reported by the adapter are saved at once, and the floating button
 * restores and saves the defaults. onCreate must set settings before the first loadTabs, because
 * every path that saves reads it.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import account.AccountRepository;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.wilma.adapters.OptionAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tabs.StatisticsTab;

public class StatsOrderActivity extends SignInActivity2 {
    /**
     * The one list that adapters, the drag callback and the JSON saves all work on; it is only
     * cleared and refilled, never replaced.
     */
    private final List<StatisticsTab> items = new ArrayList<>();
    private RecyclerView tabsList;
    private OptionAdapter tabsAdapter;
    private AccountRepository settings;

    /**
     * Only vertical drags are allowed; swipe directions are zero, so onSwiped is never reached.
     */
    ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN,
            0) {
        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {

            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Swapping neighbours one at a time shifts the dragged tab instead of exchanging two
            // tabs: with [A,B,C,D] and a drag from 1 to 3, swap(1,2) gives A,C,B,D and swap(2,3)
            // gives A,C,D,B.
            if (fromPosition != toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(items, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(items, i, i - 1);
                    }
                }
                // Tells the RecyclerView only about the move so it can animate it; the list has
                // already been reordered above.
                tabsAdapter.notifyItemMoved(fromPosition, toPosition);
            }
            // Returning true accepts the move, even when both positions are equal.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            //Not used
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // clearView runs once the drag is released, so the order is saved once per drop rather
            // than at every step. loadTabs then rebuilds the list from what was just saved.
            settings.setCurrentKeyValue(AuthenticatorService.statsTabsKey, new Gson().toJson(items));
            loadTabs();
            super.clearView(recyclerView, viewHolder);
        }

    };
    private final ItemTouchHelper touchHelper = new ItemTouchHelper(dragCallback);

    /**
     * Unlike loadTabs, this ignores the saved value and overwrites it with the defaults, so the
     * reset survives a restart.
     */
    private void resetTabs() {
        items.clear();
        items.addAll(StatisticsTab.getTabs());
        tabsAdapter = new OptionAdapter(this, items, new OptionAdapter.OnOptionChangedListener() {
            @Override
            public void onOptionChanged() {
                settings.setCurrentKeyValue(AuthenticatorService.statsTabsKey, new Gson().toJson(items));
            }
        });

        tabsList = findViewById(R.id.tabsView);
        tabsList.setAdapter(tabsAdapter);
        tabsList.setLayoutManager(new LinearLayoutManager(this));
        // Detaching first means the helper is bound again even though the same RecyclerView is
        // passed each time.
        this.touchHelper.attachToRecyclerView(null);
        this.touchHelper.attachToRecyclerView(tabsList);

        tabsAdapter.notifyDataSetChanged();
        settings.setCurrentKeyValue(AuthenticatorService.statsTabsKey, new Gson().toJson(items));
    }

    private void loadTabs() {
        items.clear();

        String savedTabs = this.settings.getCurrentUserString(AuthenticatorService.statsTabsKey);
        // A null or empty saved value falls back to the defaults, which are not written back here;
        // they are saved only at the next drop or option change.
        if (savedTabs != null && !savedTabs.isEmpty()) {
            // The TypeToken supplies the generic List<StatisticsTab> type, which Gson cannot infer
            // from a plain class literal.
            List<StatisticsTab> tabs = new Gson().fromJson(savedTabs, new TypeToken<List<StatisticsTab>>() {
            }.getType());
            items.addAll(tabs);
        } else {
            items.addAll(StatisticsTab.getTabs());
        }

        tabsAdapter = new OptionAdapter(this, items, new OptionAdapter.OnOptionChangedListener() {
            @Override
            public void onOptionChanged() {
                settings.setCurrentKeyValue(AuthenticatorService.statsTabsKey, new Gson().toJson(items));
            }
        });

        tabsList = findViewById(R.id.tabsView);
        tabsList.setAdapter(tabsAdapter);
        tabsList.setLayoutManager(new LinearLayoutManager(this));
        this.touchHelper.attachToRecyclerView(null);
        this.touchHelper.attachToRecyclerView(tabsList);
        tabsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before loadTabs and before any listener below can fire, since every save path
        // uses settings.
        settings = AccountRepository.getInstance(this);

        ThemeUtils.applyTheme(this);

        setContentView(R.layout.activity_homepage_order);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FloatingActionButton addButton = findViewById(R.id.fab2);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Despite the button's name, this restores the default tab order rather than
                // adding anything.
                resetTabs();
            }
        });

        loadTabs();
    }
}
