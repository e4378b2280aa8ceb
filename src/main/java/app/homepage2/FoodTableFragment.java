/*
 * Shows a week's food menu in a list and lets the user open single menu items or change the menu
 * setup. On view creation the fragment wires up its views, the shared client and the account
 * store. loadMenu then reads the saved setup and either asks the client to fetch the menu or opens
 * setup, and the client answers through onFoodTableLoaded or onError. menuItems is shared with the
 * adapter, so each change to it is followed by a notify call, and an adapter observer keeps the
 * empty view in step with the item count.
 */
package app.homepage2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;

import androidx.activity.result.contract.ActivityResultContracts;
import com.google.gson.Gson;
import app.menu.list.MenuAdapter;
import app.menu.list.MenuItemHolder;
import app.menu.model.Menu2;
import app.menu.model.MenuItem2;
import app.menu.model.MenuResponse;
import app.menu.model.MenuSection;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula.SetupActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula.activities.MenuItemActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FoodTableFragment extends Fragment implements WilmaClient2.ApiCallback, MenuItemHolder.Listener {

    /**
     * Receives the first visible list position on each scroll. It must be set before the list
     * scrolls, because onScrolled calls it without a null check.
     */
    private ScrollListener scrollListener;

    private LinearLayoutManager layoutManager;


    /**
     * This is the same list instance the adapter reads, so it is changed in place and never
     * reassigned.
     */
    private final List<app.menu.model.MenuSection> menuItems = new ArrayList<>();
    private MenuAdapter adapter;
    private WilmaClient2 foodTableManager;
    private View errorLayout;
    private RecyclerView lessonsList;
    private ProgressBar progressBar;
    private TextView hoursLeftText;
    private View emptyView;
    private Menu2 menuData;
    /**
     * Holds the last loaded food table. It is null until the first load succeeds and is passed
     * both to the adapter and to the item screen.
     */
    private FoodTable ratings = null;
    @Override
    public void onRatingDeleted(int first) {

    }


    private AccountRepository userStore;
    public FoodTableFragment setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
        return this;
    }
    @Override
    public void onFoodTableLoaded(FoodTable menu, int weekNum) {
        this.ratings = menu;
        this.menuData = menu.getMenu();
        // Ratings reach the adapter before the list is refilled, so the single notify below
        // redraws the rows with them.
        adapter.setRatings(menu);
        showContent();
        menuItems.clear();
        menuItems.addAll(this.menuData.getData());
        // Drops sections with a negative offset; for example, offsets -1, 0 and 2 leave two
        // sections. Removing through the iterator avoids a concurrent modification error.
        for (Iterator<MenuSection> iterator = menuItems.iterator(); iterator.hasNext(); ) {
            MenuSection val = iterator.next();
            if (val.getOffset() < 0) {
                iterator.remove();
            }
        }
        // Also fires the observer's onChanged, which updates the empty view.
        adapter.notifyDataSetChanged();
    }

    /**
     * Launches the item screen; only a result code of 1 coming back from it triggers a reload.
     */
    private final androidx.activity.result.ActivityResultLauncher<android.content.Intent> menuLauncher;
    private void showContent() {
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        lessonsList.setVisibility(View.VISIBLE);
        hoursLeftText.setVisibility(View.GONE);
    }

    public FoodTableFragment() {
        // Registered in the constructor because AndroidX requires result launchers to be
        // registered before the fragment is started.
        menuLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleSetupResult);
    }

    private void handleSetupResult(androidx.activity.result.ActivityResult result) {
            if (result.getResultCode() == 1) {
                loadMenu();
            }
    }

    /**
     * Uses startActivity rather than the launcher, so returning from setup does not pass through
     * handleSetupResult.
     */
    private void openSetupActivity(View view) {
        startActivity(new Intent(getContext(), SetupActivity.class));
    }

    private void loadMenu() {
            showLoading();

            // Clear previous menu data if it exists
            if (!menuItems.isEmpty()) {
                menuItems.clear();
                adapter.notifyDataSetChanged();
            }


            // Read the menu setup stored for the user
            MenuResponse response = new Gson().fromJson(userStore.getCurrentUserValue(22), MenuResponse.class);



            // A fetch needs both a location path and the menu identifier. Without a usable setup
            // the user is sent to setup instead, and the loading state stays on screen.
            if (response != null && response.getLocationPath() != null) {
                foodTableManager.fetchMenu(this, response.getMenu().getIdentifier());
            } else {
                startActivity(new Intent(getContext(), SetupActivity.class));
            }

    }

    private void showLoading() {
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        lessonsList.setVisibility(View.VISIBLE);
        hoursLeftText.setVisibility(View.VISIBLE);
        hoursLeftText.setText(getString(R.string.wilma_loading));
    }


    private void updateEmptyState(RecyclerView.Adapter<?> recyclerAdapter) {
        // Both views follow one count: with zero items the list is hidden and the empty view
        // shown, and with one or more it is the reverse.
        lessonsList.setVisibility(recyclerAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(recyclerAdapter.getItemCount() >= 1 ? View.GONE : View.VISIBLE);
    }


    @Override
    public void onRatingUpdated(MealRating lesson, int position) {

    }

    @Override
    public void onRatingAdded(MealRating lesson, int position) {

    }

    @Override
    public void openMenuItem(int adapterPosition, MenuItem2 menuItem) {
        // The item and the current ratings travel as extras; ratings may be null if no table has
        // loaded yet.
        Intent intent = new Intent(getContext(), MenuItemActivity.class).putExtra("menuitem", menuItem);
        intent.putExtra("ratings", ratings);
        menuLauncher.launch(intent);
    }


    @Override
    public void onSuccess(int count) {

    }


    @Override
    public void onError(HashMap<String, String> data, int code) {
        data.toString();
        lessonsList.setVisibility(View.GONE);
        hoursLeftText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // The helper decides what goes into the error layout. Of the callbacks only onRetry acts,
        // by running loadMenu again.
        SessionDialogs.handleViewResult(errorLayout, data, new SessionDialogs.SessionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onRedirect() {

            }

            @Override
            public void onScheduleMissing() {
            }

            @Override
            public void onRetry(View view) {
                loadMenu();
            }

            @Override
            public void onPasswordEntered(String password) {
            }
        });
    }






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homepage_foodtable, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.wilmaScheduleProgressbar);
        lessonsList = view.findViewById(R.id.lessonsRecyclerView);
        hoursLeftText = view.findViewById(R.id.left_hours);
        progressBar.setVisibility(View.VISIBLE);
        errorLayout = view.findViewById(R.id.errorLayout);
        emptyView = view.findViewById(R.id.emptyView);
        // The client and the account store are obtained only here, so loadMenu must not run before
        // this point.
        foodTableManager = WilmaClient2.getInstance(view.getContext());
        userStore = AccountRepository.getInstance(view.getContext());
        adapter = new MenuAdapter(view.getContext(), menuItems, ratings, this);

        layoutManager = new LinearLayoutManager(getContext());
        lessonsList.setLayoutManager(layoutManager);
        lessonsList.setAdapter(adapter);
        lessonsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reports the top visible row, which is NO_POSITION (-1) when the list has no
                // rows.
                scrollListener.onPositionChanged(layoutManager.findFirstVisibleItemPosition());
            }
        });

        // Loads only while the fragment is attached to a context, since the intents and strings
        // used by the load need one.
        if (getContext() != null) {
            loadMenu();
        }


        // Each whole-list change or range insert or removal recomputes the empty state; item
        // updates and moves do not.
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
            public void onItemRangeRemoved(int fromPosition, int toPosition) {
                super.onItemRangeRemoved(fromPosition, toPosition);
                updateEmptyState(adapter);
            }
        });

        view.findViewById(R.id.change).setOnClickListener(this::openSetupActivity);
    }



    /**
     * Implemented by the host to follow the list's scroll position.
     */
    public interface ScrollListener {
        void onPositionChanged(int position);
    }
}
