/*
 * Lets the user pick a kitchen from the list that WilmaClient2 loads, passes it to
 * SetupMenuActivity to choose a menu type, and saves that choice. onCreate binds the adapter to
 * shownMenus and starts loadMenus, which flattens each customer's kitchens into one name-sorted
 * list held in both shownMenus and allMenus. Search text narrows shownMenus from allMenus, or a
 * pasted URL carrying "anro" and "k" replaces it with a single hand-built kitchen. The floating
 * button opens the selected kitchen; a hand-built kitchen first has its menu types fetched, and
 * the answer returns through onMenuSelected or onError. The result from SetupMenuActivity is
 * written to AccountRepository and announced by broadcast before the activity finishes.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import account.AccountRepository;

import app.base.SignInActivity2;

import app.wilma.WilmaClient2;

import com.google.common.collect.Collections2;

import androidx.activity.result.contract.ActivityResultContracts;

import app.dialog.SheetDialog;

import norvotia.ErrorResult;
import norvotia.ResponseErrorMapper;

import food.model.MenuInfo;

import com.google.gson.Gson;

import app.model.Customer;
import app.model.Kitchen;

import com.google.common.base.Predicate;

import ui.selection.RoleAdapter;

import app.session.SessionDialogs;

import app.chat.ThemeUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import copier.CustomerCopier;

public class SetupActivity extends SignInActivity2 implements RoleAdapter.OnRoleSelectedListener, SearchView.OnQueryTextListener, WilmaClient2.MenuLoaderListener {
    private WilmaClient2 menuLoader;
    private RoleAdapter menuAdapter;
    /**
     * Same list instance the RoleAdapter displays, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private final List<Kitchen> shownMenus = new ArrayList<>();
    /**
     * Full sorted result of the last successful load; filtering always starts from it, and the
     * floating button looks up the selection here first.
     */
    private final List<Kitchen> allMenus = new ArrayList<>();
    private FloatingActionButton fab;
    private AccountRepository prefs;
    /**
     * Null until the first kitchen-menu fetch, so both callbacks check it before dismissing.
     */
    private SheetDialog loadingDialog;

    private void showProgress() {
        findViewById(R.id.progressBar7).setVisibility(View.VISIBLE);
        // The button is disabled while loading so nothing is opened from a half-filled list.
        fab.setEnabled(false);
    }

    private void showLoadingDialog() {
        loadingDialog = new SheetDialog.Builder(this).setTitle(getString(R.string.loading_foodmenu)).setMessage(getString(R.string.wilma_please_wait)).setProgressVisible(true).build().show();
        // Not cancelable, so it stays up until onMenuSelected or onError dismisses it.
        loadingDialog.getDialog().setCancelable(false);
        loadingDialog.getProgressBar().setIndeterminate(true);
    }

    private void showRetrySnackbar(String error, View.OnClickListener onClickListener) {
        Snackbar.make(fab, error, Snackbar.LENGTH_LONG).setAction(getString(R.string.try_again), onClickListener).show();
    }

    private void openMenu(Kitchen menu) {
        Intent openSelectCourseForm = new Intent(SetupActivity.this, SetupMenuActivity.class);
        // SetupMenuActivity reads both extras back as Serializable objects and pairs the customer
        // with each menu type of the kitchen.
        openSelectCourseForm.putExtra("menu", menu);
        openSelectCourseForm.putExtra("customer", menu.getCustomer());
        // Launched through resultLauncher so the picked menu comes back to onFoodProviderResult.
        resultLauncher.launch(openSelectCourseForm);
    }

    private void filterMenus(final String query) {
        // A pasted URL with "anro" and "k" parameters selects that kitchen directly
        if (URLUtil.isValidUrl(query)) {
            try {
                URL url = new URL(query);
                // A URL with no query, a pair without "=", or a non-numeric "k" throws here; the
                // catch below swallows it and the plain name filter runs instead.
                Map<String, String> data = parseQuery(url.getQuery());
                data.toString();
                if (data.containsKey("anro") && data.containsKey("k")) {
                    String anro = data.get("anro");
                    int k = Integer.parseInt(Objects.requireNonNull(data.get("k")));
                    Customer customer = new Customer(anro, null);
                    // The kitchen carries only the integer k and a customer holding the "anro"
                    // value, with no menu types, so the floating button fetches them before
                    // opening; for example "...?anro=12&k=5" gives customer "12" and kitchen
                    // number 5.
                    Kitchen kitchen = new Kitchen(getString(R.string.own_jamix_kitchen), k, null, null, null, null);
                    kitchen.setCustomer(customer);
                    shownMenus.clear();
                    shownMenus.add(kitchen);
                    menuAdapter.notifyDataSetChanged();
                    return;
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        // Case-insensitive substring match on the kitchen name; an empty query keeps every
        // non-null kitchen, and "ma" keeps "Main School".
        Collection<Kitchen> filtered = Collections2.filter(allMenus, new Predicate<Kitchen>() {
            @Override
            public boolean apply(Kitchen kitchen) {
                return kitchen != null && kitchen.getKitchenName().toLowerCase().contains(query.toLowerCase());
            }
        });
        shownMenus.clear();
        shownMenus.addAll(filtered);
        menuAdapter.notifyDataSetChanged();
    }

    private Map<String, String> parseQuery(String uriQuery) {
        // Values are not URL-decoded, a repeated key keeps its last value, and "a=b=c" yields key
        // "a" with value "b"; a pair without "=" throws ArrayIndexOutOfBoundsException, which
        // filterMenus catches.
        String[] paramsPairs = uriQuery.split("&");
        Map<String, String> paramsMap = new HashMap<>();
        for (String paramsPair : paramsPairs) {
            paramsMap.put(paramsPair.split("=")[0], paramsPair.split("=")[1]);
        }
        return paramsMap;
    }

    /**
     * Registered as a field initializer because AndroidX requires registration before the activity
     * reaches the started state.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFoodProviderResult);

    private void hideProgress() {
        findViewById(R.id.progressBar7).setVisibility(View.INVISIBLE);
        fab.setEnabled(true);
    }

    private void onFoodProviderResult(ActivityResult result) {
        // Back or up navigation in SetupMenuActivity leaves its default RESULT_CANCELED, so
        // nothing is saved and this screen stays open.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            MenuInfo menu = (MenuInfo) result.getData().getSerializableExtra("selected_menu");
            // Slot 21 gets "3" here, where the tuusula SetupActivity writes "1" to the same slot;
            // slot 22 gets the chosen MenuInfo as JSON.
            prefs.setKeyValueByIndex(21, String.valueOf(3));
            prefs.setKeyValueByIndex(22, new Gson().toJson(menu));
            // Sent after both writes, so the saved values are already in place when the broadcast
            // goes out.
            sendBroadcast(new Intent("com.example.alrara.FOODPROVIDER_CHANGED"));
            finish();
        }
    }

    private void loadMenus() {
        showProgress();
        menuLoader.fetchMenuList(new WilmaClient2.MenuLoaderListener() {
            @Override
            public void onMenuSelected(Kitchen menu, int status) {

            }

            @Override
            public void onMenusLoaded(List<Customer> customers, int status) {
                hideProgress();
                shownMenus.clear();
                for (Customer customer : customers) {
                    for (Kitchen main : customer.getKitchens()) {
                        // Each kitchen gets its own copy of its customer with the kitchen list
                        // cleared; a customer with kitchens A and B yields two entries, each
                        // pointing at a separate kitchen-less copy.
                        Customer newCustomer = CustomerCopier.copy(customer);
                        newCustomer.setKitchens(null);
                        main.setCustomer(newCustomer);
                        shownMenus.add(main);
                    }
                }
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                Collections.sort(shownMenus, (o1, o2) -> o1.getKitchenName().compareTo(o2.getKitchenName()));
                allMenus.clear();
                allMenus.addAll(shownMenus);
                menuAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HashMap<String, String> errors, int status) {
                hideProgress();
                // The raw error map becomes a message for the snackbar, whose action restarts the
                // whole load.
                ErrorResult errorResult = ResponseErrorMapper.parseWebResponse(SetupActivity.this, errors);
                showRetrySnackbar(errorResult.getMessage(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMenus();
                    }
                });
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_setup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.jamix);
        RecyclerView menu = findViewById(R.id.foodmenu);
        menu.setAdapter(menuAdapter = new RoleAdapter(this, shownMenus, this));
        menu.setLayoutManager(new LinearLayoutManager(this));

        menuLoader = WilmaClient2.getInstance(this);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            // The selection is looked up in allMenus first, so a kitchen from the loaded list
            // opens straight away.
            Kitchen selected = menuAdapter.findSelected(allMenus);
            if (selected == null) {
                // Kitchens without loaded menu types are fetched before opening
                Kitchen shownSelected = menuAdapter.findSelected(shownMenus);
                // A fetch is needed when the kitchen has no menu types and its customer has no
                // kitchen list, as with a kitchen built from a URL; the reply arrives in
                // onMenuSelected or onError.
                if (shownSelected != null && shownSelected.getMenuTypes() == null && shownSelected.getCustomer().getKitchens() == null) {
                    showLoadingDialog();
                    menuLoader.loadKitchenMenus(shownSelected.getCustomer(), shownSelected, this);
                    return;
                }
            }

            new Gson().toJson(selected);
            if (selected != null) {
                selected.getKitchenName();
                // When neither branch applies, the click has no effect.
                openMenu(selected);
            }

        });
        // Loading starts only after fab is assigned, because showProgress disables it.
        loadMenus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aroma_setup, menu);
        MenuItem menuItem = menu.findItem(R.id.ruokalista_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }


    @Override
    public void onRoleSelected(int groupPosition, Kitchen item) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters on every keystroke; returning false here and in onQueryTextSubmit leaves the
        // SearchView's default handling in place.
        filterMenus(query);
        return false;
    }


    @Override
    public void onMenusLoaded(List<Customer> customers, int status) {

    }

    @Override
    public void onError(HashMap<String, String> errors, int status) {
        // Reached when loadKitchenMenus fails; the loading dialog is closed before the retry
        // snackbar appears.
        if (loadingDialog != null && loadingDialog.getDialog().isShowing()) {
            loadingDialog.getDialog().dismiss();
        }
        SessionDialogs.showRetrySnackbar(this, errors, new SessionDialogs.SessionCallback() {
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
                // Retry replays the floating-button click, which finds the same selection and
                // fetches its menus again.
                fab.performClick();
            }

            @Override
            public void onScheduleMissing() {

            }
        });
    }

    @Override
    public void onMenuSelected(Kitchen menu, int status) {
        // The fetched kitchen is opened in place of the selected row, so it takes that row's
        // customer, which SetupMenuActivity pairs with each menu type.
        Kitchen selected = menuAdapter.findSelected(shownMenus);
        if (loadingDialog != null && loadingDialog.getDialog().isShowing()) {
            loadingDialog.getDialog().dismiss();
        }
        menu.setCustomer(selected.getCustomer());
        openMenu(menu);
    }
}
