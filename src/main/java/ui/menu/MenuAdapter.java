/*
 * Displays menu periods as week sections, each holding a DayAdapter list of that period's days.
 * Binding a period first sets its week label. It then loads the saved school schedule for the
 * current account and profile, and decides whether today should be hidden because all of today's
 * lessons have ended. Next it removes days from the period's own day list in place, sorts what
 * remains by date and hands that list to DayAdapter. The repository and profile are fetched on the
 * first bind and reused afterwards.
 */
package ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;

import account2.SchoolAccount;

import app.menu3.MenuDay;
import app.menu3.MenuPeriod;
import app.model2.ChildProfile;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.SchoolSchedule;
import app.schedule2.FoodTable;
import app.schedule3.ScheduleRepository;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import com.google.gson.Gson;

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

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    private final String tag = this.getClass().getSimpleName();
    private final List<MenuPeriod> menus;
    private final FoodTable ratingStore;
    private final MealAdapter.OnMealClickListener listener;
    /**
     * Obtained on the first bind from the context given to the constructor, then reused for every
     * later bind.
     */
    private AccountRepository accountRepository;
    private final Context context;
    /**
     * Filled from the merged current profile on the first bind and never cleared in this class, so
     * later binds reuse the same profile.
     */
    private ChildProfile profile;
    private final ScheduleRepository scheduleRepository;

    public MenuAdapter(Context context, List<MenuPeriod> menuList, FoodTable ratingStore, MealAdapter.OnMealClickListener listener) {
        this.context = context;
        this.menus = menuList;
        this.ratingStore = ratingStore;
        this.listener = listener;
        scheduleRepository = new ScheduleRepository(context);
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context viewContext = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(viewContext);

        View view = inflater.inflate(R.layout.menu, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MenuViewHolder holder, int position) {
        if (accountRepository == null)
            accountRepository = AccountRepository.getInstance(this.context);
        final MenuPeriod menu = this.menus.get(position);

        final Calendar now = Calendar.getInstance();
        final Calendar menuWeek = Calendar.getInstance();
        menuWeek.setTime(menu.getStart());

        final Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.WEEK_OF_YEAR, 1);

        // The label is chosen by week number: the current week shows no label, the next week shows
        // the next-week string, and any other week shows its number, for example week 12.
        if (menuWeek.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)) {
            // Hide label for current week
            holder.weekTextView.setVisibility(View.GONE);
        } else {
            holder.weekTextView.setVisibility(View.VISIBLE);
            if (menuWeek.get(Calendar.WEEK_OF_YEAR) == nextWeek.get(Calendar.WEEK_OF_YEAR)) {
                holder.weekTextView.setText(this.context.getString(R.string.menu_next_week));
            } else {
                holder.weekTextView.setText(this.context.getString(R.string.menu_week, String.valueOf(menuWeek.get(Calendar.WEEK_OF_YEAR))));
            }
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        holder.itemsRecyclerView.setLayoutManager(layoutManager);

        SchoolSchedule schedule = null;
        if (profile == null) {
            profile = accountRepository.getMergedCurrentProfile();
        }
        SchoolAccount currentAccount = accountRepository.getCurrentAccount();
        // Without saved data the schedule stays null and hideToday stays false, so today's menu is
        // not hidden on schedule grounds.
        if (scheduleRepository.hasSavedData(currentAccount, profile)) {
            schedule = scheduleRepository.load(currentAccount, profile);
        }
        boolean hideToday = false;
        if (schedule != null) {
            // Sort schedule by date
            Collections.sort(schedule.getScheduleDays(), new Comparator<ReservationDay>() {
                @Override
                public int compare(ReservationDay reservationDay, ReservationDay other) {
                    return reservationDay.getDay().compareTo(other.getDay());
                }
            });
            new StringBuilder().append("SCDATES: ").append(new Gson().toJson(schedule.getScheduleDays()));
            // Only the first schedule day matching today is examined, because the loop breaks
            // after handling it.
            for (ReservationDay availableDay : schedule.getScheduleDays()) {
                if (isSameDay(new Date(), availableDay.getDay())) {
                    // Today's lessons are copied, so removing finished ones here does not change
                    // the loaded schedule.
                    List<Reservation> todaysReservations = new ArrayList<>(availableDay.getLessons());
                    final Iterator<Reservation> iterator = todaysReservations.iterator();
                    while (iterator.hasNext()) {
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        try {
                            Reservation item = iterator.next();
                            Calendar currentTime = Calendar.getInstance();
                            Calendar startTime = Calendar.getInstance();
                            Calendar endTime = Calendar.getInstance();

                            // Times are parsed as HH:mm and then moved onto today's date so they
                            // can be compared with the current time.
                            startTime.setTime(dateFormat.parse(item.getStart()));
                            endTime.setTime(dateFormat.parse(item.getEnd()));

                            startTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
                            startTime.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
                            startTime.set(Calendar.DAY_OF_YEAR, currentTime.get(Calendar.DAY_OF_YEAR));
                            endTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
                            endTime.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
                            endTime.set(Calendar.DAY_OF_YEAR, currentTime.get(Calendar.DAY_OF_YEAR));

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(availableDay.getDay());
                            Calendar today = Calendar.getInstance();
                            boolean sameDay = today.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                                    today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                                    today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);

                            // A lesson is dropped once now is past both its start and its end. For
                            // example, with lessons 08:00–09:00 and 12:00–13:00, at 12:30 one
                            // lesson remains and today stays shown; at 13:30 none remain and
                            // hideToday becomes true.
                            if (currentTime.after(endTime) && currentTime.after(startTime) && sameDay) {
                                iterator.remove();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isSameDay(availableDay.getDay(), new Date()) && todaysReservations.isEmpty()) {
                        // No reservations left for today
                        hideToday = true;
                    } else {
                        hideToday = false;
                    }
                    break;
                }
            }
        }
        // A missing or empty setting is written back as "true", so expired items are hidden by
        // default.
        String hideExpiredSetVal = accountRepository.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey);
        if (hideExpiredSetVal == null || hideExpiredSetVal.isEmpty()) {
            accountRepository.setCurrentKeyValue(AuthenticatorService.custFtdHideExpiredKey, "true");
        }
        // Boolean.valueOf gives true only for "true" in any letter case; any other stored value
        // turns hiding off, which also keeps today visible.
        boolean hideOld = Boolean.valueOf(accountRepository.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey));
        if (!hideOld) {
            hideToday = false;
        }

        // Days are removed from the period's own list, so the MenuPeriod passed in loses them and
        // a later bind filters the already shortened list.
        for (Iterator<MenuDay> iterator = menu.getDays().iterator(); iterator.hasNext(); ) {
            MenuDay item = iterator.next();
            Calendar date = Calendar.getInstance();
            date.setTime(item.getDate());
            date.set(Calendar.MINUTE, 59);
            date.set(Calendar.SECOND, 59);
            date.set(Calendar.HOUR, 23);
            // A day is removed when it is today and hideToday is set, or when its adjusted time is
            // already before now.
            if ((date.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) && date.get(Calendar.YEAR) == now.get(Calendar.YEAR)) && hideToday || date.getTime().before(new Date())) {
                iterator.remove(); // Todays and old foods are omitted.
            }
        }
        // Sorting happens after filtering, so the day list reaches DayAdapter in date order.
        Collections.sort(menu.getDays(), new Comparator<MenuDay>() {
            @Override
            public int compare(MenuDay menuDay, MenuDay other) {
                return menuDay.getDate().compareTo(other.getDate());
            }
        });

        // The period's getMenu value becomes the profile that DayAdapter passes along with each
        // meal click.
        DayAdapter foodAdapter = new DayAdapter(menu.getDays(), ratingStore, menu.getMenu(), this.listener);
        holder.itemsRecyclerView.setAdapter(foodAdapter);

    }

    /**
     * Compares the calendar day and year in the default time zone, ignoring the time of day.
     */
    private boolean isSameDay(Date date, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date);
        cal2.setTime(date2);
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    @Override
    public int getItemCount() {
        return this.menus.size();
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {

        TextView weekTextView;
        private final RecyclerView itemsRecyclerView;

        MenuViewHolder(View itemView) {
            super(itemView);
            weekTextView = itemView.findViewById(R.id.week);
            itemsRecyclerView = itemView.findViewById(R.id.items);
        }
    }
}
