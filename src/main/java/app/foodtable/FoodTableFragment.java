/*
 * Shows a kitchen's food menu as a list of weekly periods and opens a day's meals in a detail
 * screen. Loading takes two steps through the shared client: loadSchedule asks for the food table,
 * onFoodTableLoaded hands it to the adapter and asks for the kitchen's menus for the next two
 * weeks, and onMenuSelected groups the returned days into weeks. The weeks list is the state
 * shared by this loader and the adapter. Each refill clears it first and ends with
 * notifyDataSetChanged, whose observer chooses between the list and the empty view. A broadcast
 * that the food provider changed recreates the activity with a flag that stops the next view from
 * loading again.
 */
package app.foodtable;

import account.AccountRepository;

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
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.MealAdapter;
import app.menu.MenuAdapter;

import app.model.Customer;
import app.model.Day;
import app.model.Kitchen;
import app.model.Menu2;
import app.model.MealOption;
import app.model.MenuType;

import app.model2.MealRating;

import app.schedule2.FoodTable;

import app.session.SessionDialogs;

import app.wilma.WilmaClient2;

import app.dialog.ReceiverRegistry;
import app.chat.ProviderKeys;
import app.chat.ProviderPicker;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities.MenuItemActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.setup.SetupActivity;

import com.google.gson.Gson;

import food.model.MenuDay;
import food.model.MenuInfo;
import food.model.MenuPeriod;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for the client's menu and rating callbacks and for meal clicks from the
 * adapter. config comes from newInstance or, after recreation, from the "config" argument.
 */
public class FoodTableFragment extends Fragment implements WilmaClient2.MenuLoaderListener, WilmaClient2.ApiCallback, MealAdapter.MealClickListener {

    private static final String TAG = FoodTableFragment.class.getSimpleName();
    /**
     * Weekly periods on screen. processSchedule refills it, and hasAnyLessons and the adapter read
     * it.
     */
    private final List<MenuPeriod> weeks = new ArrayList<>();
    private MenuInfo config;
    /**
     * Food table from the first load step, null until onFoodTableLoaded. It is passed to the
     * adapter and to the meal detail screen.
     */
    private FoodTable ratings;
    /**
     * Set by the provider-change broadcast and carried through the arguments, so that the
     * recreated view neither registers the receiver nor loads.
     */
    private boolean cancelActions = false;
    private WilmaClient2 scheduleRepository;
    private LinearLayoutManager layoutManager;
    private RecyclerView lessonsRecycler;
    private View errorView, emptyView;
    private ProgressBar progressBar;
    private ScrollListener scrollListener;
    private MenuAdapter lessonAdapter;
    private TextView leftHoursText;
    private ReceiverRegistry receiverRegistrar;
    private BroadcastReceiver foodProviderReceiver;
    private final long lastRefresh = -1;
    private AccountRepository sessionStore;
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created. The result goes to onMenuItemResult.
     */
    private final ActivityResultLauncher<Intent> menuItemLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onMenuItemResult);


    public FoodTableFragment() {
    }

    /**
     * Called by the adapter's data observer after each change. The list shows only when some week
     * holds at least one menu item and the adapter has rows; otherwise the empty view shows.
     */
    private void updateVisibility(RecyclerView.Adapter<?> adapter) {
        boolean hasData = hasAnyLessons() && adapter.getItemCount() > 0;
        lessonsRecycler.setVisibility(hasData ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
    }

    /**
     * Walks weeks, then days, then meal options, and returns true at the first meal option with a
     * non-empty menu item list. An empty weeks list gives false.
     */
    private boolean hasAnyLessons() {
        for (final MenuPeriod d : weeks) {
            if (!d.getMenuDays().isEmpty()) {
                for (Day de : d.getMenuDays()) {
                    if (!de.getMealOptions().isEmpty()) {
                        for (MealOption tunti : de.getMealOptions()) {
                            if (!tunti.getMenuItems().isEmpty()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Second load step: asks for the configured customer's kitchen menus from now to two weeks
     * ahead. The answer arrives in onMenuSelected, and errors arrive in onError.
     */
    private void reloadSchedule() {
        final Map.Entry<Date, Date> currentWeek = currentWeekRange(2);
        scheduleRepository.loadKitchenMenus(config.getJamixCustomer(), config.getJamixKitchen(), currentWeek.getKey(), currentWeek.getValue(), this);
    }

    /**
     * The argument counts weeks, not days: with 2 the entry runs from now to now plus 14 days, and
     * both ends keep the current time of day. The key is the start and the value is the end.
     */
    private Map.Entry<Date, Date> currentWeekRange(int addDays) {
        final Calendar frstCal = Calendar.getInstance();
        final Calendar lastCal = Calendar.getInstance();
        lastCal.add(Calendar.DATE, addDays * 7);
        return new AbstractMap.SimpleEntry<>(frstCal.getTime(), lastCal.getTime());
    }

    /**
     * Week number of the default calendar, so where weeks start and how week 1 is chosen follow
     * the device locale. processSchedule uses it to split days into weeks.
     */
    protected static int getWeekOfYear(Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * refreshView calls this before notifying the adapter, so that the observer's updateVisibility
     * still has the last word and can swap in the empty view.
     */
    private void showResults() {
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        lessonsRecycler.setVisibility(View.VISIBLE);
        leftHoursText.setVisibility(View.GONE);
    }

    /**
     * A new receiver is built on each call and listens for the provider-changed action through the
     * registry. onDestroyView and onDestroy remove it.
     */
    private void registerFoodProviderReceiver() {
        foodProviderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The flag is written into the arguments before recreate. When the fragment is
                // restored with them, onCreate reads it back and onViewCreated skips registering
                // and loading.
                cancelActions = true;
                final Bundle args = getArguments();
                if (args != null) {
                    args.putBoolean("cancelactions", cancelActions);
                }

                getActivity().recreate();
            }
        };
        final IntentFilter foodProviderFilter = new IntentFilter();
        foodProviderFilter.addAction("com.example.alrara.FOODPROVIDER_CHANGED");
        if (!receiverRegistrar.isRegistered(foodProviderReceiver)) {
            receiverRegistrar.register(foodProviderReceiver, foodProviderFilter);
        }
    }

    /**
     * MenuItemActivity answering RESULT_FIRST_USER makes the whole schedule load again, food table
     * included. Any other code leaves the list as it is.
     */
    private void onMenuItemResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
            loadSchedule();
        }
    }

    /**
     * Opens the provider setup screen with a plain start, so no result comes back here.
     */
    private void onSetupClick(final View view ) {
        final Intent setupIntent = new Intent(getContext(), SetupActivity.class);
        startActivity(setupIntent);
    }

    /**
     * Keeps config both in the field and in the "config" argument. The argument is what onCreate
     * restores after recreation, so MenuInfo must be Serializable.
     */
    public static FoodTableFragment newInstance(MenuInfo config ) {
        final FoodTableFragment fragment = new FoodTableFragment();
        fragment.setConfig(config);
        if (config.getJamixCustomer() != null)
            new StringBuilder().append("CONFIG: ").append(config.getJamixCustomer().getCustomerId());
        Bundle bundle = new Bundle();
        bundle.putSerializable("config", config);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keeps only days from the configured menu type, sorts them by date and groups them into
     * weeks. A new group starts whenever a day's week of year differs from the day before it. For
     * days dated Monday and Tuesday of week 10 and Monday of week 11, group 1 gets two days and
     * group 2 gets one.
     */
    private void processSchedule(Kitchen keittio){
        weeks.clear();
        final List<Day> pvans = new ArrayList<>();
        for (MenuType menuType : keittio.getMenuTypes())
            if (menuType.getMenuTypeId() == config.getMenuType().getMenuTypeId())
                for(Menu2 menu : menuType.getMenus()) {
                    new StringBuilder().append("MENU ").append(menu.getMenuName());
                    new StringBuilder().append("MENU ").append(menu.getMenuAdditionalName());
                    pvans.addAll(menu.getDays());
                }
        Collections.sort(pvans, new WeekComparator());
        int currentWeekNum = -1;
        Collections.sort(pvans, new WeekComparator());
        int weekNum = 0;
        // Keys are group counters from 1 up, not week-of-year numbers, so weeks of different years
        // never share a key.
        HashMap<Integer, List<Day>> weekMap = new HashMap<>();
        for (Day day : pvans) {
            if (currentWeekNum != getWeekOfYear(day.getDate())) {
                currentWeekNum = getWeekOfYear(day.getDate());
                weekNum++;
                System.out.println("Week " + weekNum + ":");
            }
            System.out.println(day.getDate());
            List<Day> daysInWeek;
            // Appends the day to its group's list, starting a new list for the group's first day.
            if (weekMap.containsKey(weekNum)) {
                daysInWeek = weekMap.get(weekNum);
                daysInWeek.add(day);
                weekMap.remove(weekNum);
            } else {
                daysInWeek = new ArrayList<>();
                daysInWeek.add(day);
            }
            weekMap.put(weekNum, daysInWeek);
        }

        for (int week: weekMap.keySet()){
            List<Day> days = weekMap.get(week);
            // A period spans its first to its last day's date, which the date sort makes the
            // earliest and the latest.
            if (days != null && !days.isEmpty())
                weeks.add(new MenuPeriod(days.get(0).getDate(), days.get(days.size() - 1).getDate(), days ));
        }
        // Drop weeks that have already ended, unless they end today
        Iterator<MenuPeriod> weekIterator = weeks.iterator();
        Calendar today = Calendar.getInstance();
        while (weekIterator.hasNext()) {
            MenuPeriod week = weekIterator.next();
            Calendar c = Calendar.getInstance() ;
            c.setTime(week.getEndDate());

            // Compares calendar day and year, not time. A week whose last day is today therefore
            // stays, even though its end date, at an earlier hour, is already past.
            boolean endsToday = c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) && c.get(Calendar.YEAR) == today.get(Calendar.YEAR);
            if(!endsToday) {
                if ((new Date()).after(week.getEndDate())) {
                    weekIterator.remove();
                }
            }
        }
        new StringBuilder().append("FINAL DATA: ").append(new Gson().toJson(weeks));
        // refreshView ends with notifyDataSetChanged, which lets the observer show the empty view
        // when every week was dropped.
        refreshView();
    }

    /**
     * First load step. It returns while detached, because the picker and the client need the
     * activity and context.
     */
    private void loadSchedule() {
        if (getContext() == null || getActivity() == null) {
            return;
        }
        showLoading();

        // Clearing and notifying before the request keeps stale weeks off screen while loading.
        if (!weeks.isEmpty()) {
            weeks.clear();
            lessonAdapter.notifyDataSetChanged();
        }
        // Without a customer and kitchen no request is made. The provider picker is shown instead,
        // unless the activity is already finishing.
        if (config == null || config.getJamixCustomer() == null || config.getJamixKitchen() == null) {
            if (!getActivity().isFinishing()) {
                ProviderPicker.showProviderPicker(getActivity(), sessionStore);
            }
            return;
        }
        // Results come back to onFoodTableLoaded, which starts the menu request.
        scheduleRepository.loadFoodTable(this, config, ProviderKeys.jamixProvider);


    }

    private void setConfig(MenuInfo config) {
        this.config = config;
    }

    /**
     * Keeps the list visible under the progress bar and puts the loading text in the hours field.
     */
    private void showLoading() {
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        lessonsRecycler.setVisibility(View.VISIBLE);
        leftHoursText.setVisibility(View.VISIBLE);
        leftHoursText.setText(getString(R.string.wilma_loading));
    }

    private void refreshView() {
        showResults();
        lessonAdapter.notifyDataSetChanged();
    }


    @Override
    public void onFoodTableLoaded(FoodTable data, int currentRequest) {
        // The food table is stored before the menu request, so that the adapter and meal clicks
        // have it when the weeks arrive.
        this.ratings= data;
        lessonAdapter.setRatings(data);
        reloadSchedule();
    }

    @Override
    public void onRatingAdded(MealRating data, int currentRequest) {

    }

    /**
     * Returns this for chaining. It must be called before the list can scroll, since onScrolled
     * calls the listener directly.
     */
    public FoodTableFragment setScrollListener(final ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        return this;
    }

    @Override
    public void onError(HashMap<String, String> errors, int code) {

        errors.toString();
        progressBar.setVisibility(View.GONE);
        lessonsRecycler.setVisibility(View.GONE);
        // Retry repeats only the menu step, not the food-table request.
        SessionDialogs.handleViewResult(errorView, errors, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(final View view) {
                reloadSchedule();
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onPasswordEntered(String newPassword) {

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
    public void onMenuSelected(Kitchen keittio, int currentRequest) {
        // The client hands back the selected kitchen, and its menus become the weekly list.
        processSchedule(keittio);
    }

    @Override
    public void onRatingDeleted(int currentRequestCount) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores config and the cancel flag from the arguments set by newInstance and by the
        // provider-change receiver.
        if (getArguments() != null){
            if (getArguments().containsKey("config")) {
                config = (MenuInfo) getArguments().getSerializable("config");
            }
            if (getArguments().containsKey("cancelactions"))
                cancelActions = getArguments().getBoolean("cancelactions");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homepage_foodtable, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Checked against the registry so that onDestroy, which repeats this, does not unregister
        // twice.
        if (receiverRegistrar != null && foodProviderReceiver != null && receiverRegistrar.isRegistered(foodProviderReceiver)) {
            receiverRegistrar.unregister(foodProviderReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistrar != null && foodProviderReceiver != null) {
            if (receiverRegistrar.isRegistered(foodProviderReceiver)) {
                receiverRegistrar.unregister(foodProviderReceiver);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.wilmaScheduleProgressbar);
        lessonsRecycler = view.findViewById(R.id.lessonsRecyclerView);
        leftHoursText = view.findViewById(R.id.left_hours);
        progressBar.setVisibility(View.VISIBLE);
        errorView = view.findViewById(R.id.errorLayout);
        emptyView = view.findViewById(R.id.emptyView);
        // The client and the account store come from shared instances; the registry is created per
        // view.
        scheduleRepository = WilmaClient2.getInstance(view.getContext());
        sessionStore = AccountRepository.getInstance(view.getContext());
        receiverRegistrar = new ReceiverRegistry(getContext());
        // Reports the first visible position on every scroll. layoutManager is assigned below,
        // before any scroll can happen.
        lessonsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollListener.onPositionChanged(layoutManager.findFirstVisibleItemPosition());
            }
        });

        // Built over the fragment's weeks list. ratings may still be null here and reaches the
        // adapter later through setRatings.
        lessonAdapter = new MenuAdapter(getContext(), weeks, config, ratings, this);
        layoutManager = new LinearLayoutManager(getContext());
        lessonsRecycler.setLayoutManager(layoutManager);
        lessonsRecycler.setAdapter(lessonAdapter);
        // Every data change re-evaluates whether the list or the empty view is shown.
        lessonAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateVisibility(lessonAdapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateVisibility(lessonAdapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateVisibility(lessonAdapter);
            }
        });

        emptyView.setVisibility(View.GONE);
        lessonsRecycler.setVisibility(View.VISIBLE);

        // Skipped after a provider-change recreation, so the restored view stays idle.
        if (!cancelActions) {
            registerFoodProviderReceiver();
            if (getContext() != null)
                loadSchedule();
        }
        final Button button = view.findViewById(R.id.change);
        button.setOnClickListener(this::onSetupClick );
    }

    @Override
    public void onSuccess(int currentRequest) {

    }

    /**
     * Opens the meal screen with the config, the clicked day and the food table. Going through
     * menuItemLauncher routes its result to onMenuItemResult.
     */
    @Override
    public void onMealClicked(int position, MenuDay menuItem) {
        final Intent intent = new Intent(getContext(), MenuItemActivity.class);
        intent.putExtra("menu", config );
        intent.putExtra("menuitem", menuItem);
        intent.putExtra("ratings", ratings);
        menuItemLauncher.launch(intent);
    }

    @Override
    public void onMenusLoaded(List<Customer> kitchens, int currentRequest) {

    }

    @Override
    public void onRatingUpdated(MealRating data, int currentRequest) {

    }

    /**
     * Orders days by ascending date. processSchedule needs this so that the days of one week sit
     * next to each other.
     */
    public static class WeekComparator implements Comparator<Day> {

        @Override
        public int compare(Day o1, Day o2) {
            // By date: the week of year starts again at the year's end, so it can't order the days.
            return o1.getDate().compareTo(o2.getDate());
        }
    }
    /**
     * Receives the adapter position of the first visible row on each scroll of the list.
     */
    public interface ScrollListener {
        void onPositionChanged(int first_visible_it);
    }
}
