/*
 * Shows a scrolling list of weekly lunch menus for the restaurant in `config`, loading one week at
 * a time through `WilmaClient2`. `onViewCreated` wires the views and the adapter, then calls
 * `loadMenus`. `loadMenus` clears the list and either opens the provider picker (when no
 * restaurant is set) or asks the client for menus. When the ratings table arrives in
 * `onFoodTableLoaded`, the week starting today is requested. Each loaded week is appended and
 * supplies the start date that the adapter's load-more request uses next. A provider-change
 * broadcast marks the fragment through its arguments and recreates the activity, so the recreated
 * view skips loading.
 */
package app.homepage;

import account.AccountRepository;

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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ReceiverRegistry;
import app.chat.ProviderKeys;
import app.chat.ProviderPicker;
import com.google.gson.Gson;
import app.menu2.MealAdapter;
import app.menu2.MenuAdapter;
import app.menus.DailyMenu;
import app.menus.DietaryOption;
import app.menus.SetMenu;
import app.model.menu.LunchMenuWeek;
import app.model.menu.Recipe;
import app.model.menu.RestaurantHolder;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities.MenuItemActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.setup.SetupActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HomepageFragment extends Fragment implements WilmaClient2.MenusCallback, WilmaClient2.ApiCallback, MealAdapter.MealClickListener, MenuAdapter.LoadMoreListener {
    private static final String TAG = HomepageFragment.class.getSimpleName();
    private final ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * The same list object is handed to `MenuAdapter` in `onViewCreated`, so every add or clear
     * here is followed by an adapter notification to keep the rows in step.
     */
    private final List<LunchMenuWeek> lessons = new ArrayList<>();
    private final long defaultId = -1;
    private ProgressBar progressBar;
    private RecyclerView lessonsRecyclerView;
    private TextView leftHoursText;
    private WilmaClient2 presenter;
    private MenuAdapter adapter;
    private View errorLayout, emptyLayout;
    /**
     * Date of the most recent week request; `onLoadMore` compares it with `pendingDate` to avoid
     * requesting the same week twice.
     */
    private Date lastSelectedDate;
    /**
     * Start of the next week as reported by the last loaded week. It is null before any week
     * arrives and after a parse failure, and null ends paging.
     */
    private Date pendingDate;
    private RestaurantHolder config;
    private LinearLayoutManager layoutManager;
    private PositionListener positionListener;
    private ReceiverRegistry broadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set when the provider-change broadcast arrives and restored from the arguments in
     * `onCreate`; while true, `onViewCreated` neither registers the receiver nor loads menus.
     */
    private boolean cancelActions = false;
    private AccountRepository wilmaHelper;
    /**
     * Ratings table from the client; it is null until `onFoodTableLoaded` runs, so a meal opened
     * earlier carries a null "ratings" extra.
     */
    private FoodTable ratings;

    public HomepageFragment() {
        // Registered in the constructor because the Activity Result API requires registration
        // before the fragment is created; results go to `onResultReceived`.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onResultReceived);
    }

    /**
     * Called by the adapter data observer, so every notify re-decides between the list and the
     * empty view.
     */
    private void updateVisibility() {
        boolean hasData = isDataReady();

        lessonsRecyclerView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        emptyLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true as soon as any set menu in any loaded week has at least one meal. A week with
     * daily menus but no meals counts as empty.
     */
    private boolean hasAnyMenu() {
        boolean hasMenu = false;

        for (LunchMenuWeek lunchMenuWeek : lessons) {
            if (!lunchMenuWeek.getLunchMenus().isEmpty()) {
                outer:
                for (DailyMenu dailyMenu : lunchMenuWeek.getLunchMenus()) {
                    if (!dailyMenu.getSetMenus().isEmpty()) {
                        for (SetMenu setMenu : dailyMenu.getSetMenus()) {

                            if (!setMenu.getMeals().isEmpty()) {
                                hasMenu = true;
                                // The label sits on the daily-menu loop, so this only leaves the
                                // current week; later weeks are still walked, but `hasMenu` stays
                                // true.
                                break outer;
                            }
                        }
                    }
                }
            }
        }
        return hasMenu;
    }

    /**
     * Turns on the adapter's loading-more row before fetching; `addLesson` and `onError` turn it
     * off again.
     */
    private void requestMenus(Date date) {
        adapter.setLoadingMore(true);
        lastSelectedDate = date;
        presenter.fetchMenusForDate(this, config, date);
    }

    private void showContent() {
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        lessonsRecyclerView.setVisibility(View.VISIBLE);
        leftHoursText.setVisibility(View.GONE);
    }

    private void registerReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Written into the arguments bundle as well as the field. Fragment arguments
                // survive activity recreation, so the new instance reads the flag back in
                // `onCreate`.
                cancelActions = true;

                Bundle args = getArguments();
                if (args != null) {
                    args.putBoolean("cancelactions", cancelActions);
                }

                // `requireActivity` throws if the fragment is no longer attached; that case, like
                // any failure of `recreate`, is ignored.
                try {
                    requireActivity().recreate();
                } catch (Exception e) {
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.alrara.FOODPROVIDER_CHANGED");

        if (!broadcastManager.isRegistered(broadcastReceiver)) {
            broadcastManager.register(broadcastReceiver, filter);
        }
    }

    /**
     * Both conditions must hold: the adapter has rows and at least one meal exists, so rows
     * without meals still show the empty view.
     */
    private boolean isDataReady() {
        return hasAnyMenu() && adapter.getItemCount() > 0;
    }

    private void onResultReceived(ActivityResult result) {
        // Only result code 1 from the meal details screen triggers a full reload; any other code
        // leaves the list as it is.
        if (result.getResultCode() == 1) {
            loadMenus();
        }

    }

    /**
     * Started with `startActivity`, not the launcher, so returning from setup does not reload the
     * menus.
     */
    private void openSetup(View view) {
        Intent setupActivity = new Intent(getContext(), SetupActivity.class);
        startActivity(setupActivity);
    }

    /**
     * The config is set directly and also stored in the arguments, so `onCreate` can restore it
     * after the system recreates the fragment.
     */
    public static HomepageFragment newInstance(RestaurantHolder config) {
        HomepageFragment fragment = new HomepageFragment();

        fragment.setConfig(config);

        Bundle args = new Bundle();
        args.putSerializable("config", config);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Appends a loaded week and refreshes the list. Only the first week of a load is checked for
     * age.
     */
    private void addLesson(LunchMenuWeek schedule) {
        // With one element the loop checks only the new week. It is removed when its next-week
        // start date is earlier than now and not today. For example, on a Wednesday a week whose
        // next-week start date was the previous Monday is dropped, leaving the list empty.
        if (lessons.isEmpty()) {
            lessons.add(schedule);
            Iterator<LunchMenuWeek> i = lessons.iterator();
            Calendar today = Calendar.getInstance();

            while (i.hasNext()) {
                try {
                    LunchMenuWeek day = i.next();
                    Calendar dayCal = Calendar.getInstance();
                    dayCal.setTime(day.getNextWeekMenuStartDate());

                    boolean isToday = dayCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
                            dayCal.get(Calendar.YEAR) == today.get(Calendar.YEAR);

                    boolean isPast = !isToday && new Date().after(day.getNextWeekMenuStartDate());
                    if (isPast) {
                        i.remove();
                    }
                } catch (Exception e) {
                    // A date that fails to parse keeps the week instead of dropping it.
                    e.printStackTrace();
                }
            }

        } else {
            lessons.add(schedule);
        }

        Gson jsonMapper = new Gson();

        jsonMapper.toJson(lessons);

        refreshList();

        // Cleared after the list refresh so the loading row disappears once the new week is shown.
        adapter.setLoadingMore(false);
    }

    /**
     * Does nothing if the fragment is detached, since the picker and the client both need the
     * activity and context.
     */
    private void loadMenus() {
        if (getContext() == null || getActivity() == null) {
            return;
        }

        showLoading();

        // Weeks already loaded are cleared before a new load, so the load replaces them.
        if (!lessons.isEmpty()) {
            lessons.clear();
            adapter.notifyDataSetChanged();
        }

        if (config == null || config.getRestaurant() == null) {
            // The picker is not shown on a finishing activity; showing a dialog there would fail.
            if (!getActivity().isFinishing()) {
                ProviderPicker.showProviderPicker(getActivity(), wilmaHelper);
            }
        } else {
            presenter.fetchMenus(this, config, ProviderKeys.amicaProvider);
        }
    }

    private void setConfig(RestaurantHolder config) {
        this.config = config;
    }

    private void showLoading() {
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        lessonsRecyclerView.setVisibility(View.VISIBLE);
        leftHoursText.setVisibility(View.VISIBLE);
        leftHoursText.setText(getString(R.string.wilma_loading));
    }

    private void refreshList() {
        showContent();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLessonsLoaded(LunchMenuWeek week, int component) {
        addLesson(week);
        // Reset before the try, so a `ParseException` leaves `pendingDate` null and load-more
        // stops.
        pendingDate = null;
        try {
            pendingDate = week.getNextWeekMenuStartDate();
            // A null next-week date means no further week exists, so the adapter stops offering
            // more.
            adapter.setHasMore(week.getNextWeekMenuStartDate() != null);

        } catch (ParseException e) {
            e.printStackTrace();
            adapter.setHasMore(false);
        }
    }

    @Override
    public void onFoodTableLoaded(FoodTable lessons, int component) {
        // Ratings are handed to the adapter before the first menu request, so the first week
        // renders with them.
        ratings = lessons;

        adapter.setRatings(ratings);

        requestMenus(lastSelectedDate = new Date());

    }

    @Override
    public void onRecipeLoaded(Recipe recipe, int component) {

    }

    @Override
    public void onRatingAdded(MealRating lessons, int component) {

    }

    @Override
    public void onRestaurantsLoaded(List<RestaurantHolder> restaurants, int component) {

    }

    @Override
    public void onRatingUpdated(MealRating result, int component) {

    }


    /**
     * Returns this so the call can be chained after `newInstance`. The listener must be set before
     * the list scrolls, because the scroll listener calls it without a null check.
     */
    public HomepageFragment setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
        return this;
    }

    @Override
    public void onError(HashMap<String, String> errorDetails, int component) {
        // Hides both the progress bar and the list and ends the loading row, leaving `errorLayout`
        // for `SessionDialogs` to fill.
        progressBar.setVisibility(View.GONE);
        lessonsRecyclerView.setVisibility(View.GONE);
        adapter.setLoadingMore(false);

        SessionDialogs.handleViewResult(errorLayout, errorDetails, new SessionDialogs.SessionCallback() {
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
            public void onScheduleMissing() {
            }

            // Of the session callbacks, only retry acts: it repeats the whole load from scratch.
            @Override
            public void onRetry(View view) {
                loadMenus();
            }
        });
    }

    @Override
    public void onLoadMore() {
        // Forces the list visible even when `updateVisibility` last chose the empty view, so the
        // loading row can be seen.
        emptyLayout.setVisibility(View.GONE);
        lessonsRecyclerView.setVisibility(View.VISIBLE);

        // The dates are compared by object identity. After `requestMenus(pendingDate)` both fields
        // hold the same object, so repeated scroll events do nothing until `onLessonsLoaded`
        // stores a new date.
        if (pendingDate != null && lastSelectedDate != pendingDate) {
            lastSelectedDate = pendingDate;

            requestMenus(pendingDate);
        } else {
            adapter.hideLoading();
        }
    }

    @Override
    public void onRatingDeleted(int status) {

    }

    @Override
    public void onSuccess(int progress) {

    }

    /**
     * Packs the tapped set menu, the ratings, the restaurant and the diet filters into the intent.
     * The launcher routes the result to `onResultReceived`.
     */
    @Override
    public void onMealClick(int position, SetMenu setMenu) {
        Intent intent = new Intent(getContext(), MenuItemActivity.class);
        intent.putExtra("menuSet", setMenu);
        intent.putExtra("ratings", ratings);
        ArrayList<DietaryOption> dietFilters = new ArrayList<>();

        if (!lessons.isEmpty()) {
            // Filters come only from the most recently loaded week: required filters first, then
            // excluded ones. With no weeks the list is sent empty.
            LunchMenuWeek lastWeek = lessons.get(lessons.size() - 1);

            dietFilters.addAll(lastWeek.getRequireDietFilters());
            dietFilters.addAll(lastWeek.getExcludeDietFilters());
        }

        intent.putExtra("dietFilters", dietFilters);
        intent.putExtra("restaurant", config);
        activityResultLauncher.launch(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the config passed to `newInstance` and the cancel flag written by the broadcast
        // receiver.
        if (getArguments() != null) {
            if (getArguments().containsKey("config")) {
                config = (RestaurantHolder) getArguments().getSerializable("config");
            }
            if (getArguments().containsKey("cancelactions")) {
                cancelActions = getArguments().getBoolean("cancelactions");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homepage_foodtable, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // `broadcastManager` and `broadcastReceiver` are only set in `onViewCreated`, so both are
        // checked before unregistering.
        if (broadcastManager != null && broadcastReceiver != null && broadcastManager.isRegistered(broadcastReceiver)) {
            broadcastManager.unregister(broadcastReceiver);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.progressBar = view.findViewById(R.id.wilmaScheduleProgressbar);
        lessonsRecyclerView = view.findViewById(R.id.lessonsRecyclerView);
        leftHoursText = view.findViewById(R.id.left_hours);
        progressBar.setVisibility(View.VISIBLE);
        errorLayout = view.findViewById(R.id.errorLayout);
        emptyLayout = view.findViewById(R.id.emptyView);
        presenter = WilmaClient2.getInstance(view.getContext());
        wilmaHelper = AccountRepository.getInstance(view.getContext());
        broadcastManager = new ReceiverRegistry(getContext());
        lessonsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // `layoutManager` is assigned a few lines later, before any scroll can happen;
                // `positionListener` must already be set.
                positionListener.onPositionChanged(layoutManager.findFirstVisibleItemPosition());
            }
        });
        // Ratings are usually still null here; `onFoodTableLoaded` supplies them later through
        // `setRatings`.
        adapter = new MenuAdapter(getContext(), lessons, config, ratings, this, this, lessonsRecyclerView);
        layoutManager = new LinearLayoutManager(getContext());

        lessonsRecyclerView.setLayoutManager(layoutManager);
        lessonsRecyclerView.setAdapter(adapter);
        // Every notify, insert or remove re-runs `updateVisibility`, which chooses between the
        // list and the empty view.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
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
        });


        // The initial state shows the list rather than the empty view, so the loading indicator
        // shown by `loadMenus` is visible.
        emptyLayout.setVisibility(View.GONE);
        lessonsRecyclerView.setVisibility(View.VISIBLE);

        // Skipped after a provider change: the recreated fragment shows an empty list until the
        // user acts, for example through the change button.
        if (!cancelActions) {
            registerReceiver();

            if (getContext() != null) {
                loadMenus();
            }
        }

        Button changeButton = view.findViewById(R.id.change);

        changeButton.setOnClickListener(v -> openSetup(v));
    }

    public interface PositionListener {
        void onPositionChanged(int position);
    }
}
