/*
 * Shows lunch-menu weeks as rows, each filled with a DayAdapter, plus a trailing loader row while
 * hasMore is true. Binding the loader row stores its holder and attaches a scroll listener that
 * calls onLoadMore when the last row becomes visible, then sets loadingMore so that no further
 * call fires until setLoadingMore(false). Binding a week drops days already past. When the
 * per-user hide-expired setting is on, it also drops today's menu once no reservation is left in
 * today's saved schedule after ended ones are removed. The ratings, session and meal click
 * listener are handed through to the nested adapters.
 */
package app.menu2;

import account.AccountRepository;

import account2.SchoolAccount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.menus.DailyMenu;
import app.model.menu.LunchMenuWeek;
import app.model.menu.RestaurantHolder;
import app.model2.ChildProfile;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.SchoolSchedule;
import app.schedule2.FoodTable;
import app.schedule3.ScheduleRepository;
import app.util3.WeekUtils;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LoadMoreListener loadMoreListener;
    private final List<LunchMenuWeek> weeks;
    private final MealAdapter.MealClickListener listener;
    private final Context context;
    private final RestaurantHolder session;
    private final RecyclerView recyclerView;
    private final String logTag = getClass().getSimpleName();
    private final ScheduleRepository menuProvider;
    /**
     * When true, adds the loader row; it is changed only through setHasMore, which also refreshes
     * the list.
     */
    private boolean hasMore = false;
    /**
     * Set when the scroll listener requests a load; setLoadingMore(false) must be called before
     * another request can fire.
     */
    private boolean loadingMore = false;
    private AccountRepository settings;
    private LoaderViewHolder loaderHolder;
    private FoodTable ratings;
    /**
     * Fetched on the first week bind and reused for every later bind.
     */
    private ChildProfile account;

    public MenuAdapter(Context context, List<LunchMenuWeek> menuList, RestaurantHolder session, FoodTable ratings, MealAdapter.MealClickListener listener, LoadMoreListener loadMoreListener, RecyclerView recyclerView) {
        this.context = context;
        this.weeks = menuList;
        this.ratings = ratings;
        this.listener = listener;
        this.session = session;
        this.menuProvider = new ScheduleRepository(context);
        this.loadMoreListener = loadMoreListener;
        this.recyclerView = recyclerView;
    }

    /**
     * Each bind of the loader row adds another listener, and earlier ones stay registered;
     * listeners run one after another and the first one sets loadingMore, so a scroll event still
     * produces at most one onLoadMore call.
     */
    private void attachScrollListener(LoadMoreListener loadMoreListener) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Throws if no layout manager is set, and the cast needs a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager());
                // Check if user has scrolled to the last item in RecyclerView
                if ((layoutManager.findLastVisibleItemPosition() + 1) == getItemCount()) {
                    // Check if there are more items to load and if a request is already in progress
                    if (hasMore && !loadingMore) {
                        // Example: two weeks plus the loader give a count of 3, so this fires once
                        // the last visible position is 2.
                        loadMoreListener.onLoadMore();
                        // Set loadingMore to true to prevent multiple requests
                        setLoadingMore(true);
                    }
                }
            }
        });
    }

    private void bindWeek(final int position, final WeekViewHolder holder) {
        if (settings == null) {
            settings = AccountRepository.getInstance(context);
        }
        final LunchMenuWeek menu = weeks.get(position);
        Calendar currentCalendar = Calendar.getInstance();
        Calendar itemCalendar = Calendar.getInstance();
        // The label is hidden when the WEEK_OF_YEAR of the week's Monday equals today's. It reads
        // as next week when that week equals today plus one week, and otherwise shows the week
        // number.
        itemCalendar.setTime(WeekUtils.getMondayOfWeek(menu.getWeekNumber()));
        Calendar nextWeekCalendar = Calendar.getInstance();
        nextWeekCalendar.add(Calendar.WEEK_OF_YEAR, 1);
        holder.weekLabel.setVisibility(itemCalendar.get(Calendar.WEEK_OF_YEAR) == currentCalendar.get(Calendar.WEEK_OF_YEAR) ? View.GONE : View.VISIBLE);
        if (itemCalendar.get(Calendar.WEEK_OF_YEAR) == nextWeekCalendar.get(Calendar.WEEK_OF_YEAR)) {
            holder.weekLabel.setText(context.getString(R.string.menu_next_week));
        } else {
            holder.weekLabel.setText(context.getString(R.string.menu_week, String.valueOf(itemCalendar.get(Calendar.WEEK_OF_YEAR))));
        }
        holder.itemsList.setLayoutManager(new LinearLayoutManager(context));
        if (account == null) {
            account = settings.getMergedCurrentProfile();
        }
        final SchoolAccount currentAccount = settings.getCurrentAccount();
        SchoolSchedule schedule = null;
        // The saved schedule is read only when the repository reports data for the current account
        // and the cached profile.
        if (menuProvider.hasSavedData(currentAccount, account)) {
            schedule = menuProvider.load(currentAccount, account);
        }
        boolean isMenuExpired = false;
        if (schedule != null) {
            // Sorts the saved schedule's days ascending by date, in place.
            Collections.sort(schedule.getScheduleDays(), new Comparator<ReservationDay>() {
                @Override
                public int compare(ReservationDay menuDay, ReservationDay t1) {
                    return menuDay.getDay().compareTo(t1.getDay());
                }
            });
            // Only today's entry matters: its lessons are copied so that removals leave the saved
            // schedule untouched, and the loop stops after the first match.
            for (ReservationDay day : schedule.getScheduleDays()) {
                if (isSameDay(new Date(), day.getDay())) {
                    List<Reservation> reservations = new ArrayList<>(day.getLessons());
                    Iterator<Reservation> i = reservations.iterator();
                    while (i.hasNext()) {
                        Reservation reservation = i.next();

                        // Drop today's reservations whose time has already passed
                        SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        try {
                            Calendar calendarStart = Calendar.getInstance();
                            Calendar calendarEnd = Calendar.getInstance();
                            // Parsing HH:mm yields a time on 1 January 1970, so today's year,
                            // month and day of year are copied onto start and end before comparing
                            // them with now; DAY_OF_YEAR is set last and decides the day.
                            calendarStart.setTime(simpleDate.parse(reservation.getStart()));
                            calendarEnd.setTime(simpleDate.parse(reservation.getEnd()));

                            Calendar currentTime = Calendar.getInstance();

                            // Reset date
                            calendarStart.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
                            calendarStart.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
                            calendarStart.set(Calendar.DAY_OF_YEAR, currentTime.get(Calendar.DAY_OF_YEAR));

                            calendarEnd.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
                            calendarEnd.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
                            calendarEnd.set(Calendar.DAY_OF_YEAR, currentTime.get(Calendar.DAY_OF_YEAR));

                            Calendar tomorrow = Calendar.getInstance();
                            tomorrow.setTime(day.getDay());

                            Calendar now = Calendar.getInstance();

                            boolean isToday = now.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && now.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR);


                            // Removed only when now is after both start and end; for example, a
                            // 10:30–11:00 reservation is removed at 11:15 and kept at 10:45. A
                            // time that fails to parse leaves its reservation in place.
                            if (currentTime.after(calendarEnd) && currentTime.after(calendarStart) && isToday) {
                                i.remove();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isSameDay(day.getDay(), new Date())) {
                        // Expired means no reservation is left for today, which includes a day
                        // that had none to begin with.
                        isMenuExpired = reservations.isEmpty();
                    }
                    break;
                }
            }
        }
        // The hide-expired setting is stored as "true" whenever it is read back missing or empty.
        String key = settings.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey);
        if (key == null || key.isEmpty()) {
            settings.setCurrentKeyValue(AuthenticatorService.custFtdHideExpiredKey, "true");
        }

        // Boolean.valueOf gives true only for "true", ignoring case, so any other stored value
        // turns hiding off.
        boolean hideExpired = Boolean.valueOf(settings.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey));
        if (!hideExpired) {
            isMenuExpired = false;
        }

        Iterator<DailyMenu> dailyMenus = menu.getLunchMenus().iterator();
        while (dailyMenus.hasNext()) {
            DailyMenu dailyMenu = dailyMenus.next();
            try {
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.setTime(dailyMenu.getDate());
                // For a date at midnight these fields resolve to 23:59:59 the same day, so a day
                // counts as past only after it has ended.
                tomorrow.set(Calendar.MINUTE, 59);
                tomorrow.set(Calendar.SECOND, 59);
                tomorrow.set(Calendar.HOUR, 23);
                boolean isToday = tomorrow.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR) && tomorrow.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR);

                // Removes past days, and today's menu as well when it is expired; a date that
                // fails to parse keeps its menu.
                if ((isToday && isMenuExpired) || tomorrow.getTime().before(new Date())) {
                    dailyMenus.remove();
                }
            } catch (ParseException ex) {
                // ignored
            }
        }
        // Sorted by date; DayAdapter then prunes this same list in place.
        Collections.sort(menu.getLunchMenus(), (dailyMenu, t1) -> compareWeeks(dailyMenu, t1));
        holder.itemsList.setAdapter(new DayAdapter(menu.getLunchMenus(), session, ratings, listener));
    }

    /**
     * A parse failure compares as equal, so such a menu keeps no defined order relative to the
     * others.
     */
    private static int compareWeeks(DailyMenu dailyMenu, DailyMenu t1) {
        try {
            return dailyMenu.getDate().compareTo(t1.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same calendar day in the default time zone, compared by year and day of year.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Week rows get their content; binding the loader row stores it for hideLoading and
        // registers the scroll listener.
        if (holder instanceof WeekViewHolder) {
            bindWeek(position, (WeekViewHolder) holder);
        } else if (holder instanceof LoaderViewHolder) {
            this.loaderHolder = (LoaderViewHolder) holder;
            attachScrollListener(loadMoreListener);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is a week row, and any other type, which getItemViewType gives only as 1, is the
        // loader.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu, parent, false);
            return new WeekViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.amica_menuloader, parent, false);
            return new LoaderViewHolder(view);
        }
    }

    /**
     * Does nothing until the loader row has been bound at least once.
     */
    public void hideLoading() {
        if (this.loaderHolder != null && this.loaderHolder.progressBar != null) {
            this.loaderHolder.progressBar.setVisibility(View.GONE);
        }
    }

    public void setLoadingMore(boolean loading) {
        loadingMore = loading;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        // Refreshes the whole list because both the item count and the type of the last row depend
        // on this flag.
        notifyDataSetChanged();
    }

    public void setRatings(FoodTable ratings) {
        // Nothing is refreshed here; rows use the new ratings when they are next bound.
        this.ratings = ratings;
    }

    @Override
    public int getItemCount() {
        // With no weeks the count is 0 even when hasMore is true, so the loader never shows before
        // the first week exists; two weeks with hasMore give 3.
        if (weeks.isEmpty()) {
            return weeks.size();
        }
        return hasMore ? weeks.size() + 1 : weeks.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The loader is the row after the last week, so with two weeks it is position 2.
        if (hasMore) {
            if (weeks.isEmpty()) {
                return 1;
            }
            if (weeks.size() + 1 == position + 1) {
                return 1;
            }
        }
        return 0;
    }

    public class WeekViewHolder extends RecyclerView.ViewHolder {
        TextView weekLabel;
        private final RecyclerView itemsList;

        WeekViewHolder(View itemView) {
            super(itemView);
            weekLabel = itemView.findViewById(R.id.week);
            itemsList = itemView.findViewById(R.id.items);
        }
    }

    public class LoaderViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoaderViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }


    public interface LoadMoreListener {
        void onLoadMore();
    }
}
