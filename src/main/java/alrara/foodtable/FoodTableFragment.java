/*
 * Shows a venue's food menu as a list of week groups together with meal ratings, and reloads
 * everything when the food provider changes. After the view is created, reload calls
 * client.loadMenu with this fragment as the ApiCallback. onFoodTableLoaded then receives the
 * ratings, hands them to the adapter and calls fetchMenu, which queues the menu request with this
 * fragment as the Retrofit callback. onResponse sorts the daily menus by date, splits them into
 * runs of the same week of year, drops weeks that have already ended and notifies the adapter,
 * whose data observer switches between the list and the empty view. The weeks list given to the
 * adapter is cleared and refilled in place rather than replaced.
 */
package alrara.foodtable;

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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities.MenuItemActivity;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.ReceiverRegistry;
import app.chat.ProviderKeys;
import app.chat.ProviderPicker;
import app.errors.ErrorMessages;
import app.foodmenu.MenuResponse;
import app.menu4.Category;
import app.menu4.DailyMenu;
import app.menu4.MealPlan;
import app.menu4.NamedItem;
import app.menu4.Venue;
import app.menu4.WeeklyMenu;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import app.session.SessionDialogs;
import app.ui.menu.MealAdapter;
import app.ui.menu.MenuAdapter;
import app.wilma.WilmaClient2;
import account.AccountRepository;
import com.google.gson.Gson;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import norvotia.ResponseErrorMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as three callbacks at once: the client's ApiCallback for ratings and errors, the Retrofit
 * Callback for the menu request, and the adapter's meal-click listener.
 */
public class FoodTableFragment extends Fragment implements
        WilmaClient2.ApiCallback, Callback<MenuResponse>, MealAdapter.OnMealClickListener {
    private static final String TAG = FoodTableFragment.class.getSimpleName();
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView leftHoursText;
    /**
     * Set through setScrollListener; the scroll handler calls it without a null check, so it must
     * be set before the list can scroll.
     */
    private ScrollListener scrollListener;
    /**
     * Read by the scroll handler to report the first visible position; it is assigned in
     * onViewCreated right after that handler is added, before any scroll can occur.
     */
    private LinearLayoutManager layoutManager;
    private WilmaClient2 client;
    private AccountRepository accountRepository;
    /**
     * Orders menus by date, so days of one week sit next to each other for grouping in onResponse
     * (the week of year starts again at the year's end, so it can't order the days).
     */
    public static class WeekComparator implements Comparator<DailyMenu> {
        @Override
        public int compare(DailyMenu dailyMenu1, DailyMenu dailyMenu2) {
            // Ascending order, earliest date first; a menu with a null date makes this throw
            // NullPointerException.
            return dailyMenu1.getDate().compareTo(dailyMenu2.getDate());
        }
    }

    /**
     * Its media type and url pick the menu endpoint; it is set by newInstance or setConfig and
     * restored from the "config" argument in onCreate.
     */
    private Venue config;
    /**
     * Parsed in onViewCreated only when the media type is "aromav2", and stays null otherwise; its
     * id is sent with getAromaMenu and it is passed as-is to loadMenu.
     */
    private NamedItem aromaConfig;
    private MenuAdapter adapter;
    /**
     * Null until onFoodTableLoaded stores the client's result; it is then given to the adapter and
     * to MenuItemActivity.
     */
    private FoodTable ratings;
    /**
     * Replaced with a new registry on every onViewCreated, after the old receiver has been
     * unregistered from the previous one.
     */
    private ReceiverRegistry receiverManager;
    private BroadcastReceiver foodProviderReceiver;
    private View errorView;
    private View emptyView;
    private WilmaClient2.FoodService foodService;

    private final List<WeeklyMenu> weeks = new ArrayList<>();
    /**
     * Categories from the last successful menu response, sent to MenuItemActivity as the
     * "markings" extra.
     */
    private final List<Category> menuItems = new ArrayList<>();

    /**
     * Runs after each adapter change through the observer. The list is shown only when it has
     * items, and the empty view takes its place otherwise; for example, when every week is dropped
     * as past, zero items leave the empty view showing.
     */
    private void updateEmptyState(RecyclerView.Adapter<?> adapter) {
        boolean contentAllowed = isContentAllowed();

        boolean shouldShowRecyclerView = contentAllowed && adapter.getItemCount() > 0;

        recyclerView.setVisibility(
                shouldShowRecyclerView ? View.VISIBLE : View.GONE
        );
        emptyView.setVisibility(
                shouldShowRecyclerView ? View.GONE : View.VISIBLE
        );
    }

    private boolean isContentAllowed() {
        return true;
    }

    /**
     * Uses the default Calendar, so the first day of the week and the week a date near the year's
     * end falls in depend on the device locale; December 31 can come out as week 1.
     */
    static protected int getWeekOfYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.WEEK_OF_YEAR);
    }



    /**
     * Clears the loading state before a response is handled; updateEmptyState settles the list's
     * final visibility once the adapter is notified.
     */
    private void showResults() {
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        leftHoursText.setVisibility(View.GONE);
    }


    /**
     * Listens for the FOODPROVIDER_CHANGED action through receiverManager; onDestroy unregisters
     * the receiver.
     */
    private void registerFoodProviderReceiver() {
        foodProviderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored in the arguments before recreate so the new fragment reads
                // "cancelactions" back in onCreate and, in onViewCreated, registers no receiver
                // and starts no automatic load.
                cancelActions = true;

                Bundle args = getArguments();
                if (args != null) {
                    args.putBoolean("cancelactions", cancelActions);
                }
                // Recreating the activity rebuilds this fragment, and onViewCreated then reads the
                // provider settings from the account again.
                getActivity().recreate();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.alrara.FOODPROVIDER_CHANGED");

        if (!receiverManager.isRegistered(foodProviderReceiver)) {
            receiverManager.register(foodProviderReceiver, filter);
        }
    }

    /**
     * When true, onViewCreated neither registers the provider receiver nor starts a load; only the
     * provider-change receiver sets it.
     */
    private boolean cancelActions = false;
    public FoodTableFragment() {
    }


    /**
     * A result code of 1 from MenuItemActivity starts a full reload of ratings and menu; any other
     * code, cancel included, leaves the list as it is.
     */
    private void onMenuResult(ActivityResult result) {
        if (result.getResultCode() == 1) {
            reload();
        }
    }

    private void onChangeClicked(View view) {
        ProviderPicker.showProviderPicker(getActivity(), accountRepository);
    }

    /**
     * Stores the venue on the field and in the arguments bundle. onCreate restores it from the
     * bundle when the system recreates the fragment, which is why it goes in through
     * putSerializable.
     */
    public static FoodTableFragment newInstance(Venue config) {
        FoodTableFragment fragment = new FoodTableFragment();
        fragment.setConfig(config);
        Bundle bundle = new Bundle();
        bundle.putSerializable("config", config);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Called from onFoodTableLoaded once the ratings are in. Media type "aromav2" requests the
     * aroma menu with aromaConfig's id, and any other type requests the dfj menu. The answer
     * arrives at onResponse or onFailure, which Retrofit runs on the Android main thread, so they
     * can touch views.
     */
    private void fetchMenu() {
        showLoading();
        weeks.clear();
        Call<MenuResponse> task;
        if (config.getMedia().getType().equals("aromav2")) {
            task = foodService.getAromaMenu(config.getMedia().getUrl(), aromaConfig.getId());
        } else {
            task = foodService.getDfjMenu(config.getMedia().getUrl());
        }
        task.enqueue(this);
    }

    /**
     * Every load and retry starts here. It returns silently when the fragment is not attached,
     * empties the shown weeks at once so stale days disappear, then asks the client for ratings;
     * the menu request follows from onFoodTableLoaded.
     */
    private void reload() {
        if (getContext() == null || getActivity() == null) {
            return;
        }
        showLoading();
        if (!weeks.isEmpty()) {
            weeks.clear();
            adapter.notifyDataSetChanged();
        }
        client.loadMenu(this, config.getMedia(), aromaConfig, ProviderKeys.dfjProvider);
    }

    /**
     * leftHoursText doubles as the loading label here, and showResults hides it again.
     */
    private void showLoading() {
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        leftHoursText.setVisibility(View.VISIBLE);
        leftHoursText.setText(this.getString(R.string.wilma_loading));
    }


    /**
     * Anchors to the activity's content view, so the fragment must still have an activity; the
     * action button runs tryAgainCallback.
     */
    private void showSnackbar(String message, View.OnClickListener tryAgainCallback) {
        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction(this.getString(R.string.try_again), tryAgainCallback).show();
    }

    @Override
    public void onFoodTableLoaded(FoodTable response, int status) {
        // Does nothing when detached: the screen may be left while the ratings load.
        if (!isAdded()) {
            return;
        }
        // The ratings reach the adapter before the menu is fetched, so they are already in place
        // when onResponse refreshes it.
        this.ratings = response;
        adapter.setRatings(ratings);
        fetchMenu();
    }

    @Override
    public void onRatingAdded(MealRating value, int statusCode) {

    }

    @Override
    public void onRatingUpdated(MealRating value, int statusCode) {

    }

    @Override
    public void onFailure(Call<MenuResponse> call, Throwable t) {
        // Does nothing when detached: the screen may be left while the menu loads.
        if (!isAdded()) {
            return;
        }
        showResults();

        // Puts the exception message, possibly null, under "Exception" so ResponseErrorMapper can
        // turn it into a readable message; the retry button starts over from reload, ratings
        // first.
        HashMap<String, String> errors = new HashMap<>();
        errors.put("Exception", t.getMessage());
        showSnackbar(ResponseErrorMapper.parseWebResponse(getContext(), errors).getMessage(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }}
        );
    }

    /**
     * Must run before onViewCreated, which decides from config whether to parse aromaConfig.
     */
    public void setConfig(Venue config) {
        this.config = config;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public FoodTableFragment setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
        return this;
    }

    @Override
    public void onSuccess(int status) {

    }

    @Override
    public void onMealClicked(int position, MealPlan mealPlan) {
        // Sends the meal, the current ratings and the last categories to MenuItemActivity; its
        // result comes back to onMenuResult.
        Intent intent = new Intent(getContext(), MenuItemActivity.class);
        intent.putExtra("menuitem", mealPlan);
        intent.putExtra("ratings", ratings);
        // The cast lets the categories go in as a Serializable extra, so each element must be
        // serializable too.
        intent.putExtra("markings", (ArrayList) menuItems);
        menuLauncher.launch(intent);
    }

    /**
     * Created in a field initializer because registerForActivityResult must be called before the
     * fragment is started.
     */
    private final ActivityResultLauncher<Intent> menuLauncher = registerForActivityResult(new StartActivityForResult(), this::onMenuResult);

    /**
     * The client's failure path. It hides the progress bar and the list and lets SessionDialogs
     * fill errorView from the errors map; its retry goes back to reload.
     */
    @Override
    public void onError(HashMap<String, String> errors, int requestCode) {
        errors.toString();
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        SessionDialogs.handleViewResult(this.errorView, errors, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View snack) {
                reload();
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onPasswordEntered(String pass) {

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
    public void onRatingDeleted(int status) {

    }

    @Override
    public void onResponse(Call<MenuResponse> call, Response<MenuResponse> response) {
        // Does nothing when detached: the screen may be left while the menu loads.
        if (!isAdded()) {
            return;
        }
        showResults();
        // Only status 200 counts as success and its body is read directly. Any other status, for
        // example 404, goes through ErrorMessages.extractCause into a snackbar with a retry.
        if (response.code() == 200) {
            MenuResponse result = response.body();
            menuItems.clear();
            menuItems.addAll(result.getCategories());
            weeks.clear();
            List<DailyMenu> combinedMenus = new ArrayList<>(result.getDailyMenus());

            // Starts at -1, which WEEK_OF_YEAR never returns (its range is 1 to 53), so the first
            // menu always opens group 1.
            int currentWeek = -1;
            // Sorting first makes grouping by week change work. For example, Mon 3 and Tue 4 in
            // week 10 followed by Mon 10 in week 11 give group 1 = [3, 4] and group 2 = [10]. A
            // week number that comes back a year later still opens a new group, because weekCount
            // counts changes, not week numbers.
            Collections.sort(combinedMenus, new WeekComparator());
            int weekCount = 0;
            HashMap<Integer, List<DailyMenu>> menusByWeek = new HashMap<Integer, List<DailyMenu>>();

            for (DailyMenu dailyMenu : combinedMenus) {
                if(currentWeek != getWeekOfYear(dailyMenu.getDate())){
                    weekCount ++;
                    currentWeek = getWeekOfYear(dailyMenu.getDate());
                    System.out.println("Week " + weekCount + ":");
                }
                System.out.println(dailyMenu.getDate());
                List<DailyMenu> dailyMenus = null;
                // Appends to the group under the current weekCount; the remove and put pair leaves
                // the same list under the same key.
                if(menusByWeek.containsKey(weekCount)){
                     dailyMenus = menusByWeek.get(weekCount);
                     dailyMenus.add(dailyMenu);
                     menusByWeek.remove(weekCount);
                }else{
                    dailyMenus = new ArrayList<>();
                    dailyMenus.add(dailyMenu);
                }
                menusByWeek.put(weekCount, dailyMenus);
            }

            List<DailyMenu> weekMenus;

            for(Integer weekIndex: menusByWeek.keySet()){
                weekMenus = menusByWeek.get(weekIndex);
                // Each group becomes one WeeklyMenu from its first to its last date, which are its
                // earliest and latest days because the input is sorted.
                if(weekMenus != null && !weekMenus.isEmpty())
                  weeks.add(new WeeklyMenu(weekMenus.get(0).getDate(), weekMenus.get(weekMenus.size() - 1).getDate(), weekMenus));
            }

            // Drops weeks that have fully ended. A week whose end date is today is kept even if
            // the current time is already past that date's time of day; a week ending Friday stays
            // all Friday and goes from Saturday on.
            Iterator<WeeklyMenu> iterator = weeks.iterator();
            Calendar now = Calendar.getInstance();

            while (iterator.hasNext()) {
                WeeklyMenu weeklyMenu = iterator.next();
                Calendar end = Calendar.getInstance();
                end.setTime(weeklyMenu.getEndDate());

                boolean isSameDay = (end.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                        && end.get(Calendar.YEAR) == now.get(Calendar.YEAR));

                if (!isSameDay && new Date().after(weeklyMenu.getEndDate())) {
                    iterator.remove();
                }
            }

            // Fires the observer, which runs updateEmptyState.
            adapter.notifyDataSetChanged();
        } else {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("status", "false");
            errors.put("cause", ErrorMessages.extractCause(response));
            showSnackbar(ResponseErrorMapper.parseWebResponse(getContext(), errors).getMessage(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }}
            );
        }
    }

    /**
     * Restores config and cancelActions from the arguments, which survive recreation of the
     * activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("config")) {
                config = (Venue) getArguments().getSerializable("config");
            }
            if (getArguments().containsKey("cancelactions")) {
                cancelActions = getArguments().getBoolean("cancelactions");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        return inflater.inflate(R.layout.homepage_foodtable, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both checks are needed: when cancelActions was set, onViewCreated created no receiver
        // and foodProviderReceiver stays null.
        if (receiverManager != null && foodProviderReceiver != null) {
            if (receiverManager.isRegistered(foodProviderReceiver)) {
                receiverManager.unregister(foodProviderReceiver);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.progressBar = view.findViewById(R.id.wilmaScheduleProgressbar);
        this.recyclerView = view.findViewById(R.id.lessonsRecyclerView);
        this.leftHoursText = view.findViewById(R.id.left_hours);
        progressBar.setVisibility(View.VISIBLE);
        this.errorView = view.findViewById(R.id.errorLayout);
        this.emptyView = view.findViewById(R.id.emptyView);
        client = WilmaClient2.getInstance(view.getContext());
        accountRepository = AccountRepository.getInstance(view.getContext());
        // Unregisters the receiver left from a previous view of this fragment before the registry
        // is replaced, so that receiver stops firing.
        if (receiverManager != null && foodProviderReceiver != null && receiverManager.isRegistered(foodProviderReceiver)) {
            receiverManager.unregister(foodProviderReceiver);
        }
        receiverManager = new ReceiverRegistry(getContext());


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollListener.onPositionChanged(layoutManager.findFirstVisibleItemPosition());
            }
        });
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        String configJson = new Gson().toJson(config);
        // With no config, aromaConfig stays null.
        if (config != null) {
            if (config.getMedia().getType().equals("aromav2")) {
                // For "aromav2", the provider settings come from the current user's stored JSON
                // under foodDfjProviderKey.
                aromaConfig = new Gson().fromJson(accountRepository.getCurrentUserString(AuthenticatorService.foodDfjProviderKey), NamedItem.class);
                configJson = new Gson().toJson(aromaConfig);
                String res = "RES: " +configJson;
            }
        }

        // fetchMenu uses this service, built from the client's Retrofit instance.
        foodService = client.getRetrofit().create(WilmaClient2.FoodService.class);
        // ratings is usually still null at this point; onFoodTableLoaded passes it in later.
        adapter = new MenuAdapter(getContext(), weeks, ratings, this);
        recyclerView.setAdapter(adapter);
        // Every change notification, including the clear in reload, re-checks the empty state.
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

        // Shows the list and hides the empty view while the first load is running.
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        if (!cancelActions) {
            registerFoodProviderReceiver();
            if (getContext() != null) {
                reload();
            }
        }

        Button change = view.findViewById(R.id.change);


        // Opens the provider picker for the current account.
        change.setOnClickListener(this::onChangeClicked);
    }


    /**
     *  Interface for scroll listener
     */
    public interface ScrollListener {
        void onPositionChanged(int position);
    }

}
