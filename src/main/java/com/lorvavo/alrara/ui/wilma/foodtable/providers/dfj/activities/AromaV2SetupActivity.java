/*
 * Lets the user pick one entry from a remote food menu for the venue passed in the launching
 * intent, then stores that choice and announces it. onCreate checks the venue's media type, wires
 * the list adapter and Retrofit API, and calls loadFoodItems, which fills both lists
 * asynchronously with entries sorted by name. allFoodItems keeps the full sorted menu, while
 * foodItems is what the adapter shows, so each search refilters from the full copy. The save
 * button writes the venue and the selected item as JSON into the account repository, closes the
 * screen and sends a broadcast.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities;

import account.AccountRepository;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SignInActivity2;
import app.dialog.AppUtils;
import app.foodmenu.FoodMenuResponse;
import app.menu4.NamedItem;
import app.menu4.Venue;
import app.ui.menu.FoodMenuAdapter;
import app.wilma.WilmaClient2;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import norvotia.ErrorResult;
import norvotia.ResponseErrorMapper;
import app.chat.ThemeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AromaV2SetupActivity extends SignInActivity2 implements FoodMenuAdapter.OnFoodSelectedListener, SearchView.OnQueryTextListener {

    /**
     * The list handed to the adapter; it is cleared and refilled in place and never reassigned,
     * followed by notifyDataSetChanged.
     */
    private final List<NamedItem> foodItems = new ArrayList<>();
    /**
     * Full sorted menu from the last successful load, used as the source for filtering and for
     * finding the selected item.
     */
    private final List<NamedItem> allFoodItems = new ArrayList<>();
    private FoodMenuAdapter adapter;
    private FloatingActionButton fab;
    private WilmaClient2 appComponent;
    private WilmaClient2.FoodMenuApi api;
    private AccountRepository prefs;

    private Venue provider;

    // Method to filter the food items based on the search query
    private void filterFoodItems(String query) {
        // Collections2.filter returns a live view of allFoodItems, so its contents are copied into
        // foodItems. Matching is a case-insensitive substring test: the query "soup" matches
        // "Tomato Soup", an empty query matches every item with a name, and items with a null name
        // never match.
        Collection<NamedItem> filteredList = Collections2.filter(allFoodItems, new Predicate<NamedItem>() {
            @Override
            public boolean apply(NamedItem item) {
                return item != null && item.getName() != null && item.getName().toLowerCase().contains(query.toLowerCase());
            }
        });

        foodItems.clear();
        foodItems.addAll(filteredList);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_setup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.wilma_food_menu);

        // Without this extra the activity finishes at once and provider stays null.
        if (getIntent().hasExtra("dfjProvider")) {
            provider = (Venue) getIntent().getSerializableExtra("dfjProvider");

            // Only "aromav2" venues are handled; any other type finishes before the adapter, API
            // and button exist.
            if (!provider.getMedia().getType().equals("aromav2")) {
                finish();
                return;
            }

            setTitle(provider.getName());

            RecyclerView foodMenuView = findViewById(R.id.foodmenu);
            adapter = new FoodMenuAdapter(foodItems, this);
            foodMenuView.setAdapter(adapter);
            foodMenuView.setLayoutManager(new LinearLayoutManager(this));
            appComponent = WilmaClient2.getInstance(this);
            // api must be created before loadFoodItems, which calls it immediately.
            api = appComponent.getRetrofit().create(WilmaClient2.FoodMenuApi.class);

            fab = findViewById(R.id.fab);
            // fab must be assigned before loadFoodItems, because showProgress disables it.
            fab.setOnClickListener(this::saveSelection);
            loadFoodItems();
        } else {
            finish();
        }
    }

    @Override
    public void onSelected(int position, NamedItem item) {

    }

    private void hideProgress() {
        findViewById(R.id.progressBar7).setVisibility(View.INVISIBLE);
        fab.setEnabled(true);
    }

    private void saveSelection(View view) {
        // The selection is searched in the full list, not only in the currently filtered items.
        NamedItem selected = adapter.findSelected(allFoodItems);
        if (selected == null) {
            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.select_foodtable_first), 2000);
        } else {
            // Stores the string "5" at index 21 and the venue JSON at index 22; the chosen item
            // goes under the provider key.
            prefs.setKeyValueByIndex(21, String.valueOf(5));
            prefs.setKeyValueByIndex(22,
                    new Gson().toJson(provider));
            prefs.setCurrentKeyValue(AuthenticatorService.foodDfjProviderKey,
                    new Gson().toJson(selected));
            // The broadcast is sent after finish, so listeners are told of the new selection as
            // the screen closes.
            finish();
            sendBroadcast(new Intent("com.example.alrara.FOODPROVIDER_CHANGED"));
        }
    }

    private void loadFoodItems() {
        showProgress();
        Call<FoodMenuResponse> call = api.getFoodMenu(provider.getMedia().getUrl());
        call.enqueue(new Callback<FoodMenuResponse>() {
            @Override
            public void onResponse(Call<FoodMenuResponse> call, Response<FoodMenuResponse> response) {
                // A non-2xx response and an empty body take the same error path, whose snackbar
                // action retries the whole load.
                FoodMenuResponse result = response.body();
                hideProgress();
                if (!response.isSuccessful() || result == null) {
                    HashMap<String, String> errorMap = new HashMap<>();
                    errorMap.put("Exception", response.message());
                    ErrorResult error = ResponseErrorMapper.parseWebResponse(AromaV2SetupActivity.this, errorMap);
                    AromaV2SetupActivity.this.showErrorSnackbar(error.getMessage(), view -> loadFoodItems());
                    return;
                }
                foodItems.clear();
                foodItems.addAll(result.getItems());
                // Sorting foodItems before copying it gives both lists the same order; any active
                // search filter is dropped on reload.
                Collections.sort(foodItems, this::compareItems);
                allFoodItems.clear();
                allFoodItems.addAll(foodItems);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<FoodMenuResponse> call, Throwable t) {
                hideProgress();
                HashMap<String, String> exceptionMap = new HashMap<>();
                exceptionMap.put("Exception", t.getMessage());
                ErrorResult exception = ResponseErrorMapper.parseWebResponse(AromaV2SetupActivity.this, exceptionMap);
                AromaV2SetupActivity.this.showErrorSnackbar(exception.getMessage(), view -> loadFoodItems());
            }

            // Orders items by name with null names last; "b", null, "a" become "a", "b", null.
            // compareTo is case-sensitive, so "Zebra" sorts before "apple".
            private int compareItems(NamedItem o1, NamedItem o2) {
                String n1 = o1.getName();
                String n2 = o2.getName();
                if (n1 == null) {
                    return n2 == null ? 0 : 1;
                }
                if (n2 == null) {
                    return -1;
                }
                return n1.compareTo(n2);
            }
        });
    }

    /**
     * Disabling the button during a load stops a save before the menu has arrived.
     */
    private void showProgress() {
        findViewById(R.id.progressBar7).setVisibility(View.VISIBLE);
        fab.setEnabled(false);
    }

    private void showErrorSnackbar(String message, View.OnClickListener clickListener) {
        // The snackbar is anchored to the button view and offers a retry action.
        Snackbar.make(fab, message, Snackbar.LENGTH_LONG).setAction(getString(R.string.try_again), clickListener).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aroma_setup, menu);

        // Obtain the SearchView menu item
        SearchView searchView = (SearchView) menu.findItem(R.id.ruokalista_search).getActionView();
        // Set the listener for the search view
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filter the food items based on the search query
        filterFoodItems(query);
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does not filter; the list changes only on submit, and clearing the text keeps the
        // last filtered result until an empty query is submitted.
        return false;
    }
}
