/*
 * Shows the food menu periods of the configured restaurant provider and lets the user open a meal.
 * Loading runs as a chain: refresh asks the client for the rating table, onFoodTableLoaded stores
 * it and rebuilds the adapter, loadData fetches each menu period one request after another, and
 * loadRatings trims and sorts the periods and then fetches the markings that end the chain. Every
 * step and every adapter share the menus and markings lists. An adapter observer switches between
 * the list and the empty view whenever the data changes, and a provider-change broadcast recreates
 * the host activity.
 */
package app.foodtable.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities.MenuItemActivity;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.dialog.ReceiverRegistry;
import app.chat.ProviderKeys;
import app.chat.ProviderPicker;

import account.AccountRepository;

import app.session.SessionDialogs;

import app.wilma.WilmaClient2;

import app.menu3.AromiInfo;
import app.menu3.Marking;
import app.menu3.Meal;
import app.menu3.Menu2;
import app.menu3.MenuDay;
import app.menu3.MenuPeriod;
import app.menu3.RestaurantEntry;
import app.menu3.RestaurantMenus;

import app.model2.MealRating;

import app.schedule2.FoodTable;

import ui.menu.MealAdapter;
import ui.menu.MenuAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FoodTableFragment extends Fragment implements WilmaClient2.ApiCallback, MealAdapter.OnMealClickListener {

    private static final String TAG = FoodTableFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private MenuAdapter adapter;
    private ProgressBar progressBar;
    private IndexListener listener;

    private WilmaClient2 apiClient;
    /**
     * Filled in place by fetchMenuItems, trimmed and sorted by loadRatings, and passed to every
     * adapter made here. It is final, so the steps clear and refill it rather than replace it.
     */
    private final List<MenuPeriod> menus = new ArrayList<>();
    /**
     * Replaced by clear and addAll when the restaurant menus arrive, and sent with each meal
     * click.
     */
    private final ArrayList<Marking> markings = new ArrayList<>();

    private AccountRepository prefs;
    private View errorLayout;
    private View emptyView;
    private TextView leftHoursText;
    private LinearLayoutManager layoutManager;
    /**
     * Provider settings, set by newInstance and restored from the arguments in onCreate. refresh
     * needs its URL and store to be non-null.
     */
    private AromiInfo config;
    private ReceiverRegistry broadcastManager;

    private BroadcastReceiver foodProviderReceiver;
    private RecyclerView.AdapterDataObserver dataObserver;
    /**
     * Rating table from the latest onFoodTableLoaded. It is null until then, including when
     * onViewCreated builds the first adapter.
     */
    private FoodTable ratings;
    /**
     * Set by the provider-change receiver. When it is true at view creation, the receiver is not
     * registered and no load starts.
     */
    private boolean cancelActions = false;

    /**
     * The empty public constructor lets the system rebuild the fragment; the arguments then supply
     * the config and the cancel flag.
     */
    public FoodTableFragment() {
    }

    /**
     * Shows the list only when some period holds a meal and the adapter has rows, and shows the
     * empty view otherwise. The adapter observer calls this after each data change.
     */
    private void updateVisibility(RecyclerView.Adapter adapter) {
        boolean hasContent = hasMenuItems() && (adapter.getItemCount() > 0);
        recyclerView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasContent ? View.GONE : View.VISIBLE);
    }

    /**
     * The break only leaves the inner loop, but hasItems stays true once set. An empty menus list
     * gives false.
     */
    private boolean hasMenuItems() {
        boolean hasItems = false;
        for (MenuPeriod menu : menus) {
            if (!menu.getDays().isEmpty()) {
                for (MenuDay day : menu.getDays()) {
                    if (!day.getMeals().isEmpty()) {
                        hasItems = true;
                        break;
                    }
                }
            }
        }

        new StringBuilder().append("CC, RESULT: ").append(hasItems);
        return hasItems;
    }

    /**
     * Fetches one menu period per call, and the success callback calls this method again for the
     * next menu. The requests therefore run one after another, and periods are added in the
     * iterator's order. The caller must make sure the iterator has a next element. A failure or an
     * empty body goes to onError and stops the chain, so later menus are not fetched and
     * loadRatings does not run. With three menus the order is: fetch 1, add, fetch 2, add, fetch
     * 3, add, then loadRatings.
     */
    private void fetchMenuItems(Iterator menuIterator, WilmaClient2.MenuService service) {
        final Menu2 menu = (Menu2) menuIterator.next();


        service.getMenuPeriod(config.getAromiStore(), menu.getMenuId()).enqueue(new Callback<MenuPeriod>() {
            @Override
            public void onFailure(Call<MenuPeriod> call, Throwable t) {
                HashMap<String, String> data = new HashMap<>();
                data.put("Exception", t.getMessage());
                onError(data, 500);
            }

            @Override
            public void onResponse(Call<MenuPeriod> call, Response<MenuPeriod> response) {
                MenuPeriod period = response.body();
                if (period == null) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("Exception", response.message());
                    onError(data, 500);
                    return;
                }
                // Links the period to the menu it came from before the period joins the shared
                // list.
                period.setMenu(menu);
                menus.add(period);

                if (menuIterator.hasNext()) {
                    // Fetch the next menu
                    fetchMenuItems(menuIterator, service);
                } else {
                    // All menus are fetched
                    loadRatings(service);
                }
            }
        });
    }

    /**
     * Hides the loading and error views; the empty view is left to updateVisibility.
     */
    private void showContent() {
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        leftHoursText.setVisibility(View.GONE);
    }

    /**
     * Builds a receiver for the provider-changed action that sets the cancel flag, saves it in the
     * arguments and recreates the host activity. The receiver is registered only if the registry
     * does not already hold it.
     */
    private void registerProviderReceiver() {
        foodProviderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String TAG = FoodTableFragment.TAG;
                // Refresh UI
                cancelActions = true;
                // The flag goes into the arguments so that, when the fragment returns with these
                // arguments, onCreate reads it back and onViewCreated skips a second registration
                // and load.
                Bundle bundle = getArguments();
                if (bundle != null)
                    bundle.putBoolean("cancelactions", cancelActions);
                getActivity().recreate();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.alrara.FOODPROVIDER_CHANGED");

        if (!broadcastManager.isRegistered(foodProviderReceiver)) {
            broadcastManager.register(foodProviderReceiver, filter);
        }
    }

    /**
     * Created in a field initializer because the Activity Result API requires registration before
     * the fragment is created.
     */
    private final ActivityResultLauncher<Intent> menuItemLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        onMenuItemResult(result);
                    }
            );

    private void onMenuItemResult(ActivityResult result) {
        // Only RESULT_FIRST_USER from the meal screen triggers a reload; any other result,
        // including cancel, leaves the list as it is.
        if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
            refresh();
        }
    }

    private void onChangeClicked(View view) {
        ProviderPicker.showProviderPicker(getActivity(), prefs);
    }

    /**
     * The config is both set directly and saved in the arguments, so a fragment rebuilt through
     * the empty constructor gets it back in onCreate.
     */
    public static FoodTableFragment newInstance(AromiInfo config) {
        FoodTableFragment fragment = new FoodTableFragment();
        fragment.setConfig(config);
        Bundle args = new Bundle();
        args.putSerializable("config", config); // Store the configuration
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after the last period is fetched, or directly when the entry lists no menus. It drops
     * periods that ended before today, sorts the rest by start, then requests the restaurant menus
     * and copies their markings.
     */
    private void loadRatings(WilmaClient2.MenuService service) {
        Iterator<MenuPeriod> iterator = menus.iterator();
        Calendar today = Calendar.getInstance();

        // Drop periods that ended before today
        while (iterator.hasNext()) {
            MenuPeriod menu = iterator.next();
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(menu.getEnd());

            // A period whose end falls on today's calendar day is kept even if its end time has
            // passed. Example: with an end of today 00:00 and a current time of 14:00,
            // isCurrentDay is true and the period is kept. With an end of yesterday 23:00, the end
            // is neither today nor in the future, so the period is removed.
            boolean isCurrentDay = endCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
                    endCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR);

            if (!isCurrentDay && new Date().after(menu.getEnd())) {
                iterator.remove();
            }
        }

        // Sort the list by start date
        Collections.sort(menus, new Comparator<MenuPeriod>() {
            @Override
            public int compare(MenuPeriod menu1, MenuPeriod menu2) {
                return menu1.getStart().compareTo(menu2.getStart());
            }
        });

        service.getRestaurantMenus(config.getAromiStore()).enqueue(new Callback<RestaurantMenus>() {
            @Override
            public void onFailure(Call<RestaurantMenus> call, Throwable t) {
                // Handle failure
                HashMap<String, String> data = new HashMap<>();
                data.put("Exception", t.getMessage());
                onError(data, 500);
            }

            @Override
            public void onResponse(Call<RestaurantMenus> call, Response<RestaurantMenus> response) {
                // The content views are shown before the body check; a null body then switches to
                // the error view.
                showContent();
                RestaurantMenus menu = response.body();
                if (menu == null) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("Exception", response.message());
                    onError(data, 500);
                    return;
                }
                markings.clear();
                markings.addAll(menu.getMarkings());
                // This notify fires the observer, and so updateVisibility, at the end of a full
                // load.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Parses the stored restaurant entry from the account repository as JSON, builds a menu
     * service on the provider URL, clears the periods and starts the fetch chain.
     */
    private void loadData() {
        RestaurantEntry entry = new Gson()
                .fromJson(prefs.getCurrentUserValue(22), RestaurantEntry.class);

        WilmaClient2.MenuService service = apiClient.getRetrofit(config.getAromiUrl()).create(WilmaClient2.MenuService.class);

        showLoading();

        // Clear the menus list before adding new items
        menus.clear();

        Iterator<Menu2> menuIterator = entry.getMenus().iterator();
        if (menuIterator.hasNext()) {
            // If there is at least one menu, start fetching
            fetchMenuItems(menuIterator, service);
        } else {
            // If there are no menus, continue directly
            loadRatings(service);
        }
    }

    /**
     * Starts a full reload by asking the client for the rating table, with this fragment as the
     * callback; onFoodTableLoaded continues from there. It does nothing when the fragment is not
     * attached.
     */
    private void refresh() {
        if (getContext() == null || getActivity() == null) return;

        showLoading();

        // Clears the old periods and notifies at once so stale rows do not stay on screen during
        // the load.
        if (!menus.isEmpty()) {
            menus.clear();
            adapter.notifyDataSetChanged();
        }

        RestaurantEntry entry = new Gson()
                .fromJson(prefs.getCurrentUserValue(22), RestaurantEntry.class);

        new StringBuilder().append("Is conf null: ").append(this.config == null);

        // The config, its URL and its store must all be set. Otherwise the provider picker opens,
        // unless the activity is already finishing.
        if (this.config != null && this.config.getAromiUrl() != null && this.config.getAromiStore() != null) {
            apiClient.loadFoodTable(
                    this,
                    entry.getRestaurantId(),
                    config.getFullUrl(),
                    ProviderKeys.aromaProvider
            );
        } else if (!getActivity().isFinishing()) {
            ProviderPicker.showProviderPicker(getActivity(), prefs);
        }
    }

    private void setConfig(AromiInfo config) {
        this.config = config;
    }

    /**
     * The list stays visible under the progress bar, and the hours text shows the loading message
     * until showContent hides it.
     */
    private void showLoading() {
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        leftHoursText.setVisibility(View.VISIBLE);
        leftHoursText.setText(getString(R.string.wilma_loading));
    }

    @Override
    public void onFoodTableLoaded(FoodTable ratingTable, int id) {
        // Does nothing when detached: the screen may be left while the ratings load.
        if (!isAdded()) {
            return;
        }
        // Stored before loadData so the later steps and meal clicks see this table; the list's
        // adapter holds the table it was made with, so it is made again with this one.
        this.ratings = ratingTable;
        adapter = new MenuAdapter(getContext(), menus, ratings, this);
        // Each new adapter needs the observer again; without it the list and empty view would stop
        // following data changes.
        if (dataObserver != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        recyclerView.setAdapter(adapter);
        loadData();
    }

    @Override
    public void onRatingAdded(MealRating mealRating, int id) {
        // Not available
        return;
    }

    public interface IndexListener {
        void onPositionChanged(int pos);
    }

    /**
     * Returns this for chaining after newInstance. The scroll listener reports the first visible
     * row position to the listener.
     */
    public FoodTableFragment setListener(IndexListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onError(HashMap<String, String> errors, int code) {
        new StringBuilder().append(errors.toString());

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        SessionDialogs.handleViewResult(errorLayout, errors, new SessionDialogs.SessionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onRetry(View view1) {
                refresh();
            }

            @Override
            public void onRedirect() {
            }

            @Override
            public void onPasswordEntered(String password) {
            }

            @Override
            public void onScheduleMissing() {
            }
        });
    }

    @Override
    public void onMealClick(int position, Meal menuItem, Menu2 menu) {
        Intent intent = new Intent(getContext(), MenuItemActivity.class);
        intent.putExtra("menu", menu);
        intent.putExtra("menuitem", menuItem);
        intent.putExtra("ratings", ratings);
        intent.putExtra("markings", markings);
        menuItemLauncher.launch(intent);
    }

    @Override
    public void onRatingDeleted(int id) {
        // Not available
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("config")) {
                config = (AromiInfo) getArguments().getSerializable("config");
            }
            if (getArguments().containsKey("cancelactions")) {
                cancelActions = getArguments().getBoolean("cancelactions");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homepage_foodtable, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (broadcastManager != null && foodProviderReceiver != null) {
            if (broadcastManager.isRegistered(foodProviderReceiver)) {
                broadcastManager.unregister(foodProviderReceiver);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.wilmaScheduleProgressbar);
        recyclerView = view.findViewById(R.id.lessonsRecyclerView);
        leftHoursText = view.findViewById(R.id.left_hours);
        progressBar.setVisibility(View.VISIBLE);

        errorLayout = view.findViewById(R.id.errorLayout);
        emptyView = view.findViewById(R.id.emptyView);

        apiClient = WilmaClient2.getInstance(view.getContext());
        prefs = AccountRepository.getInstance(view.getContext());
        // A recreated view replaces the registry, so a receiver held by the old registry is
        // unregistered first rather than left registered.
        if (broadcastManager != null && foodProviderReceiver != null
                && broadcastManager.isRegistered(foodProviderReceiver)) {
            broadcastManager.unregister(foodProviderReceiver);
        }
        broadcastManager = new ReceiverRegistry(getContext());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                listener.onPositionChanged(layoutManager.findFirstVisibleItemPosition());
            }
        });

        // ratings may still be null here; onFoodTableLoaded replaces this adapter once the table
        // arrives.
        adapter = new MenuAdapter(getContext(), menus, ratings, this);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Reads the adapter field, so the observer checks whichever adapter is current.
                updateVisibility(adapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateVisibility(adapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateVisibility(adapter);
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);

        // The list starts visible and the empty view hidden until the first data change decides.
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        if (!cancelActions) {
            registerProviderReceiver();
            if (getContext() != null) {
                refresh();
            }
        }

        Button changeButton = view.findViewById(R.id.change);
        changeButton.setOnClickListener(view1 -> {
            onChangeClicked(view1);
        });
    }

    @Override
    public void onSuccess(int id) {
        // Not available
        return;
    }

    @Override
    public void onRatingUpdated(MealRating mealRating, int id) {
        // Not available
        return;
    }

}
