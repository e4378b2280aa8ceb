/*
 * Sets up a menu provider through a chain of choices. onCreate asks WilmaClient2 for providers;
 * onGisDataLoaded shows a region dialog, MenuDialogListener follows with a municipality dialog,
 * and ProviderChoiceListener stores the result in selectedProvider and calls loadMenus. Menus
 * fetched for that location arrive in onMenusLoaded and fill the list. The floating button saves
 * the picked menu with its location to AccountRepository, then finishes and broadcasts the change.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import account.AccountRepository;

import app.ui2.MenuAdapter;
import app.ui2.RadioListAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.base.SignInActivity2;

import app.wilma.WilmaClient2;

import app.dialog.AppUtils;

import com.google.gson.Gson;

import app.menu.model.GisData;
import app.menu.model.LocationPath;
import app.menu.model.Menu2;
import app.menu.model.MenuResponse;

import app.chat.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetupActivity extends SignInActivity2 implements MenuAdapter.OnItemSelectedListener, WilmaClient2.ProviderLoaderListener {

    private WilmaClient2 menuLoader;
    private MenuAdapter menuAdapter;
    /**
     * Same list instance the MenuAdapter shows; items are appended in place.
     */
    private final List<Menu2> menus = new ArrayList<>();
    private FloatingActionButton fab;
    private AccountRepository prefs;
    /**
     * Package-private so ProviderChoiceListener can set it; null until a municipality is
     * confirmed.
     */
    LocationPath selectedProvider;

    private void hideProgress() {
        findViewById(R.id.progressBar7).setVisibility(View.INVISIBLE);
        fab.setEnabled(true);
    }

    final void loadMenus() {
        // Reads selectedProvider, so it must run only after ProviderChoiceListener has set it;
        // results come back to onMenusLoaded.
        menuLoader.fetchMenuData(selectedProvider, this);
    }

    private void showProgress() {
        findViewById(R.id.progressBar7).setVisibility(View.VISIBLE);
        fab.setEnabled(false);
    }

    private void showRetrySnackbar(String error, View.OnClickListener onClickListener) {
        Snackbar.make(fab, error, Snackbar.LENGTH_LONG).setAction(getString(R.string.try_again), onClickListener).show();
    }

    @Override
    public void onMenusLoaded(List<Menu2> menus, int status) {
        // Appends without clearing and announces each insert at its new index; with two items
        // already shown, the first new item is announced at position 2.
        for (Menu2 menu : menus) {
            this.menus.add(menu);
            menuAdapter.notifyItemInserted(this.menus.size() - 1);
        }
    }

    @Override
    public void onItemSelected(int position, Menu2 menu2) {

    }

    @Override
    public void onGisDataLoaded(GisData gisData, int status) {
        hideProgress();
        // hideProgress re-enables the button that showProgress disabled in onCreate; the region
        // dialog preselects the first region.
        RadioListAdapter adapter = new RadioListAdapter(this, R.layout.gisdata, gisData.getRegions());
        new MaterialAlertDialogBuilder(this)
                .setSingleChoiceItems(adapter, 0, null)
                .setPositiveButton(R.string.wilma_continue, new MenuDialogListener(this, adapter, gisData)).show();
    }

    @Override
    public void onError(HashMap<String, String> errors, int status) {
        // The button stays disabled until a retry reaches onGisDataLoaded again, because only that
        // callback calls hideProgress.
        fab.setEnabled(false);
        // The message is the map's own text form, such as "{key=value}".
        showRetrySnackbar(errors.toString(), new View.OnClickListener(

        ) {
            @Override
            public void onClick(View v) {
                // Retry restarts from the provider list, so region and municipality are chosen
                // again.
                menuLoader.loadProviders(SetupActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_setup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.aivomenu);
        RecyclerView menu = findViewById(R.id.foodmenu);
        menu.setAdapter(menuAdapter = new MenuAdapter(this, menus, this));
        menu.setLayoutManager(new LinearLayoutManager(this));
        menuLoader = WilmaClient2.getInstance(this);
        // Starts the chain; the answer arrives in onGisDataLoaded or onError.
        menuLoader.loadProviders(this);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            Menu2 selected = menuAdapter.getSelectedItem();
            if (selected != null) {
                MenuResponse menuResponse = new MenuResponse(selected, selectedProvider);
                // Slot 21 gets "1" here, where the jamix setup writes "3"; slot 22 gets the menu
                // and its location as JSON, and the foodAromiProviderKey value is emptied.
                prefs.setKeyValueByIndex(21, String.valueOf(1));
                prefs.setKeyValueByIndex(22, new Gson().toJson(menuResponse));
                prefs.setCurrentKeyValue(AuthenticatorService.foodAromiProviderKey, "");
                finish();
                // The same broadcast action the jamix setup sends, issued after all three writes.
                Intent intent = new Intent("com.example.alrara.FOODPROVIDER_CHANGED");
                sendBroadcast(intent);
            } else {
                // Without a selection, the screen stays open and shows a hint on the content view.
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.select_foodtable_first), 2000);
            }
        });
        showProgress();
    }
}
