/*
 * Binds one row per menu week, each holding a nested day list from DayAdapter, which in turn
 * builds MealAdapter lists. For each bound week it sets a week label and then drops days that have
 * already passed. When the user's hide setting is on, it also drops today once all of today's
 * scheduled reservations have ended. The account settings and the profile are fetched on the first
 * bind and kept afterwards, while the schedule repository is created in the constructor. Options,
 * the rating table and the meal click listener are passed down unchanged to each day list.
 */
package app.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.gson.Gson;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model.Day;
import app.model2.ChildProfile;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.SchoolSchedule;
import app.schedule2.FoodTable;
import app.schedule3.ScheduleRepository;
import food.model.MenuInfo;
import food.model.MenuPeriod;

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

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.WeekViewHolder> {
    private final List<MenuPeriod> weeks;
    private final MealAdapter.MealClickListener mealListener;
    private final Context context;
    private final String tag = this.getClass().getSimpleName();
    private FoodTable ratingStore;
    private ScheduleRepository filterHelper;
    /**
     * Cached after the first bind and reused by later binds, since it is only fetched while still
     * null.
     */
    private ChildProfile session;
    private AccountRepository settings;
    private final MenuInfo options;


    public MenuAdapter(Context context, List<MenuPeriod> weeks, MenuInfo options, FoodTable ratings, MealAdapter.MealClickListener mealClickListener) {
        this.context = context;
        this.weeks = weeks;
        this.ratingStore = ratings;
        this.mealListener = mealClickListener;
        this.options = options;
        filterHelper = new ScheduleRepository(context);
    }

    /** Rows bound afterwards rate their meals from this table. */
    public void setRatings(FoodTable ratings) {
        this.ratingStore = ratings;
    }

    public class WeekViewHolder extends RecyclerView.ViewHolder {
        TextView weekLabel;
        private final RecyclerView dayList;

        WeekViewHolder(View itemView) {
            super(itemView);
            weekLabel = itemView.findViewById(R.id.week);
            dayList = itemView.findViewById(R.id.items);
        }
    }

    @Override
    public WeekViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        WeekViewHolder viewHolder = new WeekViewHolder(layoutInflater.inflate(R.layout.menu, parent, false));
        return viewHolder;

    }

    /**
     * Ascending date order, used to sort the days that remain after filtering.
     */
    private static int compareByDate(Day d1, Day d2) {
        return d1.getDate().compareTo(d2.getDate());
    }

    @Override
    public void onBindViewHolder(WeekViewHolder holder, int position) {
        // Fetched here rather than in the constructor, then kept for later binds.
        if (settings == null)
            settings = AccountRepository.getInstance(context);
        final MenuPeriod week = weeks.get(position);
        Calendar currentCal = Calendar.getInstance();
        Calendar menuCal = Calendar.getInstance();
        menuCal.setTime(week.getStartDate());
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.WEEK_OF_YEAR, 1);
        // Set back to visible first, because a recycled row may have been hidden by an earlier
        // bind.
        holder.weekLabel.setVisibility(View.VISIBLE);
        // Only week-of-year numbers are compared. For example, if now is week 35, a start in week
        // 35 hides the label, week 36 shows the next-week string, and week 37 shows the week
        // template filled with 37.
        if (menuCal.get(Calendar.WEEK_OF_YEAR) == currentCal.get(Calendar.WEEK_OF_YEAR)) {
            holder.weekLabel.setVisibility(View.GONE);
        } else if (menuCal.get(Calendar.WEEK_OF_YEAR) == nextWeek.get(Calendar.WEEK_OF_YEAR)) {
            holder.weekLabel.setText(context.getString(R.string.menu_next_week));
        } else {
            holder.weekLabel.setText(context.getString(R.string.menu_week, String.valueOf(menuCal.get(Calendar.WEEK_OF_YEAR))));
        }

        holder.dayList.setLayoutManager(new LinearLayoutManager(context));
        // Set when all of today's reservations have already ended
        boolean hideTodays = false;
        SchoolSchedule schedule = null;
        // The account and profile select which saved schedule is loaded. When nothing is saved,
        // schedule stays null and hideTodays stays false.
        if (session == null) {
            session = settings.getMergedCurrentProfile();
        }
        SchoolAccount account = settings.getCurrentAccount();
        if (filterHelper.hasSavedData(account, session)) {
            schedule = filterHelper.load(account, session);
        }
        if (schedule != null) {
            // Sorts the schedule days by date in place, so the loop below meets them in order.
            Collections.sort(schedule.getScheduleDays(), new Comparator<ReservationDay>() {
                @Override
                public int compare(ReservationDay o1, ReservationDay o2) {
                    return o1.getDay().compareTo(o2.getDay());
                }
            });


            new StringBuilder().append("SCDATES: ").append(new Gson().toJson(schedule.getScheduleDays()));
            // Only the first schedule day that falls on today is examined, and the loop breaks
            // after it.
            for (ReservationDay day : schedule.getScheduleDays()) {
                if (isSameDay(new Date(), day.getDay())) {
                    // Works on a copy, so removing ended lessons leaves the loaded schedule's
                    // lesson list untouched.
                    List<Reservation> reservations = new ArrayList<>(day.getLessons());

                    for (Iterator<Reservation> iterator = reservations.iterator(); iterator.hasNext(); ) {
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        try {
                            Reservation reservation = iterator.next();
                            Calendar currenttime = Calendar.getInstance();
                            Calendar startTime = Calendar.getInstance();
                            Calendar endTime = Calendar.getInstance();
                            // Parsing HH:mm alone gives a time on the epoch date, so year, month
                            // and day-of-year are then copied from now, which lets the times be
                            // compared with the current moment.
                            startTime.setTime(format.parse(reservation.getStart()));
                            endTime.setTime(format.parse(reservation.getEnd()));
                            startTime.set(Calendar.YEAR, currenttime.get(Calendar.YEAR));
                            startTime.set(Calendar.MONTH, currenttime.get(Calendar.MONTH));
                            startTime.set(Calendar.DAY_OF_YEAR, currenttime.get(Calendar.DAY_OF_YEAR));
                            endTime.set(Calendar.YEAR, currenttime.get(Calendar.YEAR));
                            endTime.set(Calendar.MONTH, currenttime.get(Calendar.MONTH));
                            endTime.set(Calendar.DAY_OF_YEAR, currenttime.get(Calendar.DAY_OF_YEAR));
                            Calendar reservationCal = Calendar.getInstance();
                            reservationCal.setTime(day.getDay());
                            Calendar currentDay = Calendar.getInstance();
                            boolean isSameDay = currentDay.get(Calendar.YEAR) == reservationCal.get(Calendar.YEAR) &&
                                    currentDay.get(Calendar.MONTH) == reservationCal.get(Calendar.MONTH) &&
                                    currentDay.get(Calendar.DAY_OF_YEAR) == reservationCal.get(Calendar.DAY_OF_YEAR);

                            // A reservation counts as ended when now is after both its start and
                            // its end. For example, at 12:30 a 08:00–11:45 lesson is removed,
                            // while a 12:00–13:00 lesson stays.
                            if (currenttime.after(endTime) && currenttime.after(startTime) && isSameDay) {
                                iterator.remove();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                    // Once every lesson of today has ended, today's menu becomes a candidate for
                    // hiding.
                    if (isSameDay(day.getDay(), new Date()) && reservations.isEmpty()) {
                        hideTodays = true;
                    }
                    break;
                }
            }
        }
        // An absent or empty per-user value is stored as "true", which makes hiding the default.
        String hideMealKey = settings.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey);
        if (hideMealKey == null || hideMealKey.isEmpty()) {
            settings.setCurrentKeyValue(AuthenticatorService.custFtdHideExpiredKey, "true");
        }
        // Boolean.valueOf returns true only for "true" in any letter case, so any other stored
        // text turns hiding off.
        if (!Boolean.valueOf(settings.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey))) {
            hideTodays = false;
        }
        new StringBuilder().append("MENUDAYS: ").append(week.getMenuDays());
        // Days are removed through the list's own iterator while the week is bound.
        for (Iterator<Day> iterator = week.getMenuDays().iterator(); iterator.hasNext(); ) {
            Day meal = iterator.next();
            Calendar cal = Calendar.getInstance();
            cal.setTime(meal.getDate());
            // The minute, second and hour fields are raised, so a day is judged late in the day
            // rather than at its stored time.
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.HOUR, 23);
            boolean isToday = cal.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR) &&
                    cal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR);
            // Since && binds tighter than ||, a day is dropped if its adjusted time is already
            // past, or if it is today while hideTodays is set.
            if (isToday && hideTodays || cal.getTime().before(new Date())) {
                iterator.remove();
            }
        }


        // Sorting comes after filtering, so the day list shows only the remaining days, in date
        // order.
        Collections.sort(week.getMenuDays(), (o1, o2) -> compareByDate(o1, o2));
        new StringBuilder().append("MENUDAYS: ").append(week.getMenuDays());

        // A new DayAdapter is built on each bind from the filtered, sorted days.
        DayAdapter adapter = new DayAdapter(week.getMenuDays(), options, ratingStore, mealListener);
        holder.dayList.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return weeks.size();
    }

    /**
     * Compares day-of-year and year in the default time zone, ignoring the time of day.
     */
    private boolean isSameDay(final Date a, final Date b) {
        Calendar first = Calendar.getInstance();
        Calendar sec = Calendar.getInstance();
        first.setTime(a);
        sec.setTime(b);
        return first.get(Calendar.DAY_OF_YEAR) == sec.get(Calendar.DAY_OF_YEAR)
                && first.get(Calendar.YEAR) == sec.get(Calendar.YEAR);
    }
}
