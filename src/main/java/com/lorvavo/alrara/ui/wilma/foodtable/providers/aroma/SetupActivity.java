/*
 * Lets the user choose a restaurant of one provider and saves that choice. The provider and its
 * config arrive as extras in the starting intent. onCreate closes the activity at once unless both
 * extras are present; otherwise it builds the list and button and calls loadProviderFoods, which
 * queries the config's URL through Retrofit. A successful body fills foods and allFoods with the
 * same restaurants, and search rebuilds foods from allFoods by name. The button writes the
 * selection and the provider to AccountRepository, broadcasts FOODPROVIDER_CHANGED and finishes.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma;

import account.AccountRepository;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu3.AromiInfo;
import app.menu3.Restaurant;
import app.menu3.RestaurantEntry;
import app.menu3.RestaurantMenus;
import app.base.SignInActivity2;
import app.dialog.AppUtils;
import app.ui.selection.RoleAdapter;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.chat.ThemeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.common.base.Predicate;

import com.google.common.collect.Collections2;

public class SetupActivity extends SignInActivity2 implements RoleAdapter.OnRoleChosenListener, SearchView.OnQueryTextListener {


    /**
     * Filtered list shown by the adapter. It is refilled in place so the adapter's instance stays
     * current.
     */
    private final List<RestaurantEntry> foods = new ArrayList<>();
    /**
     * Unfiltered restaurants from the last successful response, the source for every search.
     */
    private final List<RestaurantEntry> allFoods = new ArrayList<>();
    /**
     * Taken from the "aromiconfig" extra. It supplies the base URL and the store argument for the
     * request.
     */
    private AromiInfo aromaConfig;
    private RoleAdapter foodAdapter;
    /**
     * Body of the last response, or null when the response carried none.
     */
    private RestaurantMenus providerData;
    private AccountRepository settings;
    /**
     * Taken from the "provider" extra. It sets the title and is saved along with the selection.
     */
    private Restaurant provider;
    private WilmaClient2 apiClient;
    private FloatingActionButton fab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_setup);
        setSupportActionBar(findViewById(R.id.toolbar));
        Intent intent = getIntent();

        // Both extras are required. The return matters because finish() does not stop onCreate,
        // and the code below would run with no config.
        if (intent.getExtras() == null || (!intent.getExtras().containsKey("aromiconfig") || !intent.getExtras().containsKey("provider"))) {
            finish();
            return;
        }

        aromaConfig = (AromiInfo) intent.getSerializableExtra("aromiconfig");
        provider = (Restaurant) intent.getSerializableExtra("provider");
        // The title is set only when the provider and its name are non-null; otherwise the default
        // title stays.
        if (provider != null) {
            if (provider.getName() != null)
                setTitle(provider.getName());
        }


        RecyclerView foodmenu = findViewById(R.id.foodmenu);
        foodAdapter = new RoleAdapter(this, foods, this);
        foodmenu.setAdapter(foodAdapter);
        foodmenu.setLayoutManager(new LinearLayoutManager(this));
        apiClient = WilmaClient2.getInstance(this);
        fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection comes straight from the adapter, independent of the current
                // filter.
                RestaurantEntry data = foodAdapter.getSelectedItem();
                if (data != null) {
                    // Save the provider type, the selected restaurant and its provider
                    settings.setKeyValueByIndex(21, String.valueOf(2));
                    settings.setKeyValueByIndex(22, new Gson().toJson(data));
                    // Also stores the whole provider as JSON under foodAromiProviderKey, next to
                    // the entry saved in slot 22.
                    settings.setCurrentKeyValue(AuthenticatorService.foodAromiProviderKey, new Gson().toJson(provider));
                    Intent intent = new Intent("com.example.alrara.FOODPROVIDER_CHANGED");
                    sendBroadcast(intent);
                    finish();
                } else {
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.select_foodtable_first), 2000);
                }
            }
        });

        loadProviderFoods();

    }

    /**
     * Builds a Retrofit service for the config's URL on each call and enqueues the request
     * asynchronously. On Android, Retrofit delivers the callbacks on the main thread, so they can
     * update views directly.
     */
    private void loadProviderFoods() {
        WilmaClient2.FoodApi providerService = apiClient.getRetrofit(aromaConfig.getAromiUrl())
                .create(WilmaClient2.FoodApi.class);
        showLoading();

        Call<RestaurantMenus> call = providerService.getMenus(aromaConfig.getAromiStore());

        call.enqueue(new Callback<RestaurantMenus>() {
            @Override
            public void onResponse(Call<RestaurantMenus> call, Response<RestaurantMenus> response) {
                hideLoading();
                // A null body means the response carried no data, for example an HTTP error. The
                // lists are then left unchanged, and the HTTP status message is shown with a retry
                // action.
                providerData = response.body();
                if (providerData == null) {
                    // Must follow hideLoading, which has just re-enabled the button.
                    fab.setEnabled(false);
                    showRetrySnackbar(response.message(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadProviderFoods();
                        }
                    });
                    return;
                }
                foods.clear();
                allFoods.clear();
                foods.addAll(providerData.getRestaurants());
                // allFoods copies foods in server order. Unlike the other setup screen, nothing is
                // sorted here.
                allFoods.addAll(foods);
                foodAdapter.refresh();
            }

            @Override
            public void onFailure(Call<RestaurantMenus> call, Throwable t) {
                // Covers network and parsing failures with the same disabled button and retry
                // snackbar.
                t.printStackTrace();
                hideLoading();
                fab.setEnabled(false);
                showRetrySnackbar(t.getMessage(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadProviderFoods();
                    }
                });
            }
        });

    }

    private void showLoading() {
        findViewById(R.id.progressBar7).setVisibility(View.VISIBLE);
        fab.setEnabled(false);
    }

    private void hideLoading() {
        findViewById(R.id.progressBar7).setVisibility(View.INVISIBLE);
        fab.setEnabled(true);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        filterFoods(newText);
        return false;
    }

    /**
     * Keeps entries whose name contains the query, ignoring case. For example, "pi" matches both
     * "Pizza" and "Spinach", and an empty query keeps every non-null entry.
     */
    private void filterFoods(final String text) {

        Collection<RestaurantEntry> filtered = Collections2.filter(allFoods, new Predicate<RestaurantEntry>() {
            @Override
            public boolean apply(RestaurantEntry data) {
                return data != null && (data.getName().toLowerCase().contains(text.toLowerCase()));
            }
        });

        foods.clear();
        foods.addAll(filtered);
        foodAdapter.refresh();
    }

    private void showRetrySnackbar(String message, View.OnClickListener retry) {
        // A duration of 0 is Snackbar.LENGTH_LONG.
        Snackbar.make(fab, message, 0).setAction(getString(R.string.try_again), retry).show();
    }

    @Override
    public void onRoleChosen(int aromiIndex, RestaurantEntry data) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aroma_setup, menu);
        MenuItem mSearchItem = menu.findItem(R.id.ruokalista_search);
        SearchView search = (SearchView) mSearchItem.getActionView();
        // Sends each change in the search text to onQueryTextChange, which re-filters the list.
        search.setOnQueryTextListener(this);
        return true; // Return true to display menu
    }


}
