/*
 * Lists WeeklyMenu items, each row showing a week label and a nested DayAdapter of that week's
 * daily menus. Before handing the days over, onBindViewHolder drops days that are already over. It
 * also drops today when the hide setting allows it and today's saved schedule has no reservation
 * left. Account data comes from the AccountRepository singleton on first bind, and the schedule
 * from a ScheduleRepository built in the constructor. Each week's menu list is filtered and sorted
 * in place, so binding changes the WeeklyMenu objects passed in.
 */
package app.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import account.AccountRepository;
import account2.SchoolAccount;
import app.menu4.DailyMenu;
import app.menu4.WeeklyMenu;
import app.model2.ChildProfile;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.SchoolSchedule;
import app.schedule2.FoodTable;
import app.schedule3.ScheduleRepository;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    private final List<WeeklyMenu> items;
    private final MealAdapter.OnMealClickListener listener;
    private final String tag = getClass().getSimpleName();
    private final ScheduleRepository timeTracker;
    private final Context context;
    /**
     * Filled on the first bind and reused for every later bind.
     */
    private ChildProfile session;
    /**
     * Replaced through setRatings; only rows bound afterwards pick up the new table.
     */
    private FoodTable ratings;
    private AccountRepository settings;

    public MenuAdapter(Context context, List<WeeklyMenu> items, FoodTable ratings, MealAdapter.OnMealClickListener listener) {
        this.context = context;
        this.items = items;
        this.ratings = ratings;
        this.listener = listener;

        // Built once from the context and read on every bind to find the saved schedule.
        this.timeTracker = new ScheduleRepository(context);
    }

    /**
     * Orders daily menus by ascending date.
     */
    private static int compareByDate(DailyMenu o, DailyMenu t1) {
        return o.getDate().compareTo(t1.getDate());
    }

    /**
     * Same calendar date in the default time zone: year and day of year must both match.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu, parent, false);
        return new MenuViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        // Fetched lazily here, so the repository is first reached on the first bind rather than in
        // the constructor.
        if (settings == null)
            settings = AccountRepository.getInstance(context);
        WeeklyMenu menu = items.get(position);

        Calendar today_cal = Calendar.getInstance();
        Calendar weekCal = Calendar.getInstance();
        weekCal.setTime(menu.getStartDate());

        Calendar nextWeek = Calendar.getInstance();
        // Now plus one week, used to spot the week after the current one.
        nextWeek.add(Calendar.WEEK_OF_YEAR, 1);

        holder.weekLabel.setVisibility(View.VISIBLE);
        // Only week numbers are compared, not years, so a menu in week 10 of any year counts as
        // the current week while the current week is 10; the current week gets no label, the next
        // one a fixed text, and others their number.
        if (weekCal.get(Calendar.WEEK_OF_YEAR) == today_cal.get(Calendar.WEEK_OF_YEAR))
            holder.weekLabel.setVisibility(View.GONE);
        else if ((weekCal.get(Calendar.WEEK_OF_YEAR) == nextWeek.get(Calendar.WEEK_OF_YEAR)))
            holder.weekLabel.setText(context.getString(R.string.menu_next_week));
        else
            holder.weekLabel.setText(context.getString(R.string.menu_week, String.valueOf(weekCal.get(Calendar.WEEK_OF_YEAR))));

        holder.itemsList.setLayoutManager(
                new LinearLayoutManager(context)
        );

        if (session == null) session = settings.getMergedCurrentProfile();

        SchoolAccount account = settings.getCurrentAccount();

        SchoolSchedule curScd = null;
        // Without saved data curScd stays null, hideExp stays false and today's menu is kept
        // unless it is already over.
        if (this.timeTracker.hasSavedData(account, session)) {
            curScd = this.timeTracker.load(account, session);
        }
        boolean hideExp = false;

        if (curScd != null) {
            // Sorts the loaded schedule's days in place by date, so the loop meets days in order.
            Collections.sort(curScd.getScheduleDays(), new Comparator<ReservationDay>() {
                @Override
                public int compare(ReservationDay o, ReservationDay t1) {
                    return o.getDay().compareTo(t1.getDay());
                }
            });


            new StringBuilder().append("SCDATES: ").append(new com.google.gson.Gson().toJson(curScd.getScheduleDays()));
            for (ReservationDay scheduleDay : curScd.getScheduleDays()) {
                if (isSameDay(new Date(), scheduleDay.getDay())) {

                    // A copy, so removing ended reservations leaves the loaded schedule's lesson
                    // list untouched.
                    List<Reservation> res = new ArrayList<>(scheduleDay.getLessons());

                    for (Iterator<Reservation> iterator = res.iterator(); iterator.hasNext(); ) {
                        // Parsing "HH:mm" yields only a time, so the year, month and day of year
                        // are then copied from now to compare the reservation with the current
                        // moment.
                        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        try {
                            Reservation reservation = iterator.next();
                            Calendar cal = Calendar.getInstance();
                            Calendar resStart = Calendar.getInstance();
                            Calendar resEnd = Calendar.getInstance();
                            resStart.setTime(fmt.parse(reservation.getStart()));
                            resEnd.setTime(fmt.parse(reservation.getEnd()));

                            resStart.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                            resStart.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                            resStart.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR));

                            resEnd.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                            resEnd.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                            resEnd.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR));

                            Calendar scCal = Calendar.getInstance();
                            scCal.setTime(scheduleDay.getDay());
                            Calendar today = Calendar.getInstance();
                            boolean isSameDay = today.get(Calendar.YEAR) == scCal.get(Calendar.YEAR) && today.get(Calendar.MONTH) == scCal.get(Calendar.MONTH) &&
                                    today.get(Calendar.DAY_OF_YEAR) == scCal.get(Calendar.DAY_OF_YEAR);

                            // A reservation is removed once now is past both its start and end on
                            // today's schedule day: at 14:05, 08:00–13:30 goes and 13:00–15:00
                            // stays.
                            if (cal.after(resEnd) && cal.after(resStart) && isSameDay)
                                iterator.remove();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }

                    if (isSameDay(scheduleDay.getDay(), new Date())) {
                        // An empty list means every reservation today has ended, or there were
                        // none, which marks today's menu as hideable.
                        if (res.isEmpty()) {
                            hideExp = true;
                        }
                    }
                    // Only the first schedule day matching today is checked
                    break;
                }
            }

        }

        // When the per-user setting is missing or empty it is stored as "true", so hiding is on by
        // default.
        String hideExpired = settings.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey);
        if (hideExpired == null || hideExpired.isEmpty()) {
            settings.setCurrentKeyValue(AuthenticatorService.custFtdHideExpiredKey, "true");
        }
        // Boolean.valueOf is true only for "true", ignoring case; any other stored value keeps
        // today's menu visible.
        boolean displayExpired = Boolean.valueOf(settings.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey));
        if (!displayExpired) hideExp = false;
        new StringBuilder().append("MENUDAYS: ").append(menu.getMenus());
        for (Iterator<DailyMenu> iterator = menu.getMenus().iterator(); iterator.hasNext(); ) {
            DailyMenu item = iterator.next();
            Calendar day_cal = Calendar.getInstance();
            day_cal.setTime(item.getDate());

            // For a date at midnight these sets give 23:59:59 of that same day, so the before-now
            // test removes a day only once it is over.
            day_cal.set(Calendar.MINUTE, 59);
            day_cal.set(Calendar.SECOND, 59);
            day_cal.set(Calendar.HOUR, 23);


            boolean is_today = day_cal.get(Calendar.DAY_OF_YEAR) == today_cal.get(Calendar.DAY_OF_YEAR)
                    && day_cal.get(Calendar.YEAR) == today_cal.get(Calendar.YEAR);

            // Removes today when hiding applies, and any day whose end time is already past.
            if ((is_today && hideExp) || day_cal.getTime().before(new Date())) {
                iterator.remove();
            }
        }

        // Sorts the remaining days in place by ascending date before they are shown.
        Collections.sort(menu.getMenus(), (o, t1) -> {
            return compareByDate(o, t1);
        });

        // The nested adapter receives the filtered and sorted list itself, not a copy.
        DayAdapter adapter = new DayAdapter(
                menu.getMenus(),
                ratings,
                listener
        );

        holder.itemsList.setAdapter(adapter);
    }

    /**
     * Triggers no refresh; rows already bound keep the old table until they are bound again.
     */
    public void setRatings(FoodTable ratings) {
        this.ratings = ratings;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {
        TextView weekLabel;
        private final RecyclerView itemsList;

        MenuViewHolder(View view) {
            super(view);
            weekLabel = view.findViewById(R.id.week);
            itemsList = view.findViewById(R.id.items);
        }
    }
}
