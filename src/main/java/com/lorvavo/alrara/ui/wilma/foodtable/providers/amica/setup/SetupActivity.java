/*
 * Lets the user pick one restaurant from a list fetched through WilmaClient2, narrow the list with
 * a search box, and save the choice to AccountRepository. onCreate builds the list and wires the
 * floating button to confirmSelection, then starts loadFoods. The fetch callback fills foods,
 * sorts it and copies it into allFoods. foods is what the adapter shows, while allFoods keeps the
 * full sorted result so that filterFoods can rebuild foods from it on every query change. Saving
 * closes the activity and sends a FOODPROVIDER_CHANGED broadcast.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.setup;

import account.AccountRepository;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.dialog.AppUtils;
import app.model.menu.LunchMenuWeek;
import app.model.menu.Recipe;
import app.model.menu.RestaurantHolder;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import com.google.gson.Gson;

import food.menu.MenuRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.google.common.base.Predicate;

import com.google.common.collect.Collections2;

import norvotia.ErrorResult;
import norvotia.ResponseErrorMapper;

public class SetupActivity extends SignInActivity2 implements MenuRecyclerAdapter.OnMenuItemSelectedListener, SearchView.OnQueryTextListener, WilmaClient2.FoodCallback {

    /**
     * List shown by the adapter. It is cleared and refilled in place and never reassigned, so the
     * instance given to the adapter in onCreate is always the one that changes.
     */
    private final List<RestaurantHolder> foods = new ArrayList<>();
    /**
     * Full sorted result of the last successful fetch. Searches only read from it, and
     * confirmSelection looks the selection up in it.
     */
    private final List<RestaurantHolder> allFoods = new ArrayList<>();
    private MenuRecyclerAdapter foodAdapter;
    private WilmaClient2 providerRepository;
    private AccountRepository settings;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AccountRepository.getInstance(this);
        // Must run before setContentView, because a theme only affects views inflated after it is
        // applied.
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_setup);
        setSupportActionBar(findViewById(R.id.toolbar));


        setTitle(R.string.amica);


        RecyclerView foodmenu = findViewById(R.id.foodmenu);
        foodAdapter = new MenuRecyclerAdapter(this, foods, this);
        foodmenu.setAdapter(foodAdapter);
        foodmenu.setLayoutManager(new LinearLayoutManager(this));
        providerRepository = WilmaClient2.getInstance(this);
        fab = findViewById(R.id.fab);

        fab.setOnClickListener(this::confirmSelection);

        // Loading starts at once and keeps the button disabled until the fetch reports back.
        loadFoods();

    }

    /**
     * Asks the adapter for the selected entry and passes it allFoods, the full list, rather than
     * the filtered foods. With nothing selected, it only shows a two-second hint and the activity
     * stays open.
     */
    private void confirmSelection(View view) {
        RestaurantHolder data = foodAdapter.findSelected(allFoods);
        if (data != null) {
            // Save the provider type and the selected restaurant
            settings.setKeyValueByIndex(21, String.valueOf(4));
            // The selected holder is stored as Gson JSON, so anything reading this slot has to
            // deserialize it as a RestaurantHolder.
            settings.setKeyValueByIndex(22, new Gson().toJson(data));
            finish();
            // finish() only schedules the close, so the broadcast is still sent after it.
            sendBroadcast(new Intent("com.example.alrara.FOODPROVIDER_CHANGED"));
        } else {
            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.select_foodtable_first), 2000);
        }
    }

    /**
     * Shows the progress bar and disables the button, then fetches with a one-off callback instead
     * of the activity itself. Only onCredentialsRequired and onFoodsLoaded act, and both hide the
     * loading state.
     */
    private void loadFoods() {
        showLoading();
        providerRepository.fetchFoodTypes(new WilmaClient2.FoodCallback() {
            @Override
            public void onItemUpdate(Recipe recipe, int position) {

            }

            @Override
            public void onCredentialsRequired(HashMap<String, String> response_info, int action) {
                hideLoading();
                // Maps the raw response info to a readable message. Tapping the retry action calls
                // loadFoods again, which shows the loading state anew.
                ErrorResult error = ResponseErrorMapper.parseWebResponse(SetupActivity.this, response_info);
                showRetrySnackbar(error.getMessage(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry
                        loadFoods();
                    }
                });
            }

            @Override
            public void onFoodTypeLoaded(LunchMenuWeek info, int action) {

            }

            @Override
            public void onFoodsLoaded(List<RestaurantHolder> foods, int action) {
                hideLoading();
                // The qualified name is needed because the callback parameter foods shadows the
                // field.
                SetupActivity.this.foods.clear();
                SetupActivity.this.foods.addAll(foods);

                // Sorted by getImage() ascending, entries without an image first. allFoods is copied
                // after sorting, so clearing the search brings back the same order.
                Collections.sort(SetupActivity.this.foods, (first, second) -> compareImages(first.getRestaurant().getImage(), second.getRestaurant().getImage()));
                SetupActivity.this.allFoods.clear();
                SetupActivity.this.allFoods.addAll(SetupActivity.this.foods);

                // Runs only after both lists are rebuilt, so a search typed right after loading
                // filters the fresh data.
                foodAdapter.refresh();
            }
        });
    }

    /**
     * Orders null before any string and two nulls as equal; otherwise it uses String.compareTo.
     * For example, (null, "a") gives -1, ("a", null) gives 1, and ("b", "a") is positive. The
     * comparison is case-sensitive, so "Z" sorts before "a".
     */
    private static int compareImages(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /**
     * Disabling the button while loading prevents saving a selection from a list that is still
     * empty or stale.
     */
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
        // Returning false leaves submit to the SearchView default, since filtering already happens
        // on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        filterFoods(newText);
        return false;
    }

    /**
     * Rebuilds foods from allFoods. The Guava filter is a lazy view that addAll copies at once. An
     * entry matches if its image or aromi contains the text, ignoring case, or if its id equals
     * the text read as an integer. For example, "12" matches id 12 and any image or aromi
     * containing "12". An empty query matches every entry with a non-null image or aromi, because
     * contains("") is true.
     */
    private void filterFoods(final String text) {

        Collection<RestaurantHolder> filtered = Collections2.filter(allFoods, new Predicate<RestaurantHolder>() {
            @Override
            public boolean apply(RestaurantHolder data) {
                return data != null && ((data.getRestaurant().getImage() != null && data.getRestaurant().getImage().toLowerCase().contains(text.toLowerCase())) || (data.getRestaurant().getAromi() != null && data.getRestaurant().getAromi().toLowerCase().contains(text.toLowerCase())) || data.getRestaurant().getId() == parseIdOrDefault(text.toLowerCase()));
            }
        });

        foods.clear();
        foods.addAll(filtered);
        foodAdapter.refresh();
    }

    /**
     * Returns -1 for any text that is not an integer, such as "abc" or an empty query.
     */
    private int parseIdOrDefault(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception ex) {
            return -1;
        }
    }

    private void showRetrySnackbar(String message, View.OnClickListener retry) {
        // A duration of 0 is Snackbar.LENGTH_LONG. The snackbar is anchored to the floating
        // button.
        Snackbar.make(fab, message, 0).setAction(getString(R.string.try_again), retry).show();
    }

    @Override
    public void onItemSelected(int aromiIndex, RestaurantHolder data) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aroma_setup, menu);
        MenuItem mSearchItem = menu.findItem(R.id.ruokalista_search);
        SearchView search = (SearchView) mSearchItem.getActionView();
        // Routes every keystroke in the search field to onQueryTextChange.
        search.setOnQueryTextListener(this);
        return true; // Return true to display menu
    }

    @Override
    public void onItemUpdate(Recipe recipe, int position) {

    }

    /**
     * Shows a cancelable retry dialog. Retrying clicks the button in code, which runs
     * confirmSelection again, and the other callbacks do nothing.
     */
    @Override
    public void onCredentialsRequired(HashMap<String, String> response_info, int action) {
        SessionDialogs.showCancelableRetryDialog(this, response_info, new SessionDialogs.DismissableSessionCallback() {
            @Override
            public void onRetry(View view) {
                fab.performClick();
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onPasswordEntered(String message) {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onRedirect() {
            }

            @Override
            public void onScheduleMissing() {
            }
        });
    }

    @Override
    public void onFoodsLoaded(List<RestaurantHolder> foods, int action) {

    }

    @Override
    public void onFoodTypeLoaded(LunchMenuWeek info, int action) {

    }
}
