/*
 * Shows a home-screen summary of upcoming lessons as a headline text and a list of lesson rows.
 * When the view is created, a background task loads the cached school schedule and renders it. If
 * the cache held data, the device is online and the fragment is not in storage-only mode, it then
 * asks the lesson client for the next 30 days. The client's onSchoolScheduleLoaded callback sorts
 * the term boundary dates, saves the schedule on a second background task and renders it again.
 * displaySchedule picks one day, and the matching show method writes the headline and refills the
 * shared lessons list that backs the adapter. Broadcast receivers reload on profile updates and on
 * clock ticks or time changes.
 */
package app.homepage.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.LessonAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.dialogs.LessonDialog;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;

import com.google.gson.Gson;

import app.chat.NetworkUtils;
import app.chat.LessonUtils;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.model2.Reservation;
import app.model2.Schedule;
import app.model2.ReservationDay;
import app.model2.ScheduleWithTerms;
import app.model2.DateRange;
import app.model2.ChildProfile;
import app.model2.SchoolSchedule;

import app.session.SessionDialogs;

import app.schedule3.ScheduleRepository;

import account.AccountRepository;

import app.sync.MigrationState;

import app.dialog.ReceiverRegistry;

import app.wilma.WilmaClient2;

import org.joda.time.Days;
import org.joda.time.DateTime;

/**
 * Of the client callbacks, only onError and onSchoolScheduleLoaded do any work. The adapter
 * listener opens a lesson dialog for a tapped row.
 */
public class HomeScheduleFragment extends Fragment implements LessonAdapter.LessonListener, WilmaClient2.LessonsCallback {
    private TextView messageText;
    private ProgressBar progressBar;
    private RecyclerView lessonsRecycler;
    private View errorLayout;
    private LessonAdapter adapter;
    private AccountRepository session;
    /**
     * Read from the "fromStorage" argument in onCreate. When true, a cache load never goes on to
     * request lessons from the network.
     */
    private boolean fromStorage = false;
    private WilmaClient2 lessonRepository;
    private ScheduleRepository scheduleCache;
    /**
     * The one list the adapter is built on. displaySchedule clears it, exactly one show method
     * refills it, and then it is sorted and the adapter refreshed.
     */
    private final List<Reservation> lessons = new ArrayList<>();
    /**
     * Start and end dates of every term that has both. It is static, so all instances share it.
     * displaySchedule reads element 0, so a load or a network result must set it before any
     * render. Only the network path sorts it; the cache path keeps term order.
     */
    private static List<Date> scheduleDates;
    /**
     * Holds whichever task started last, load or save, so onDestroy and onDetach can cancel it.
     */
    private AsyncTask loadTask;
    private Context appContext;
    /**
     * Set only after the first cache render. onError uses it to choose between the blocking error
     * view and a non-blocking notice.
     */
    private boolean loaded = false;
    /**
     * Supplies the server URL, cookies and id for requests, and is the cache key together with the
     * current account. authReceiver refreshes it.
     */
    private ChildProfile authParams;

    private final String tag = getClass().getSimpleName();


    /**
     * On the homepage update broadcast, rereads the merged profile and requests lessons again. It
     * returns early when the fragment is no longer added, because the views and repositories may
     * be gone.
     */
    private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String logTag = tag;
            new Gson().toJson(authParams);
            // Must come before requestLessons, which reads the server URL and cookies from
            // authParams.
            authParams = session.getMergedCurrentProfile();
            requestLessons();
        }
    };

    /**
     * Runs on every minute tick and on time or timezone changes. It reloads from the cache so
     * countdown headlines such as "starts in" stay current, then queues the widget update.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String logTag = tag;

            loadSchedule();
            scheduleTimeUpdates();
        }
    };
    private ReceiverRegistry receiverRegistry;

    /**
     * Before the first render, (true, true) hides the message and the list and shows the error
     * layout. After it, (false, false) keeps the list visible and only a notice is added.
     */
    @Override
    public void onError(HashMap<String, String> avain, int request) {
        setLoadingState(!loaded, !loaded);

        if (!loaded) {
            showErrorDialog(avain, request);
        } else {
            showNotice(avain);
        }
    }

    /**
     * Required by the callback interface; this fragment ignores PDF results.
     */
    @Override
    public void onPdfReady(InputStream copy, Date selectedDate, int requestId) {

    }


    /**
     * Reads the saved schedule off the main thread. It returns null when nothing is saved for the
     * current account and profile, or when the load returns null; a null result skips both the
     * render and the network refresh.
     */
    private class LoadScheduleTask extends AsyncTask<Context, Void, ScheduleWithTerms> {
        private Context applicationContext;

        @Override
        protected ScheduleWithTerms doInBackground(Context... contexts) {
            // Kept so onPostExecute renders only when a context was passed. getContext() can be
            // null if loadSchedule runs while the fragment is detached.
            applicationContext = contexts[0];
            if (scheduleCache.hasSavedData(session.getCurrentAccount(), authParams)) {
                SchoolSchedule schoolSchedule = scheduleCache.load(session.getCurrentAccount(), authParams);
                if (schoolSchedule == null) return null;


                List<Date> allScheduleUrls = new ArrayList<>();
                // Collects each term's start and end as a pair. A term missing either date is
                // skipped whole, so the list always has an even size.
                for (DateRange dateRange : schoolSchedule.getTerms()) {
                    if (dateRange.getEndDate() != null && dateRange.getStartDate() != null) {
                        allScheduleUrls.add(dateRange.getStartDate());
                        allScheduleUrls.add(dateRange.getEndDate());
                    }
                }

                return new ScheduleWithTerms(schoolSchedule, allScheduleUrls);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ScheduleWithTerms schedule) {
            if (schedule != null && applicationContext != null) {
                SchoolSchedule schoolSchedule = schedule.getSchedule();
                // Must be assigned before displaySchedule, which compares today with its first
                // element.
                scheduleDates = schedule.getTerms();
                setLoadingState(false, false);
                displaySchedule(schoolSchedule);
                loaded = true;

            }

            // Refresh from the network only when a cached schedule exists
            if (!fromStorage && getContext() != null && NetworkUtils.isOnline(getContext()) && schedule != null) {
                // Sets the loading text. requestLessons, called right after, shows the list again
                // through showLoadingList, so cached rows stay visible under the progress bar
                // while the request runs.
                showLoading(true);
                String logTag = tag;
                requestLessons();
            }

        }
    }

    /**
     * Persists a schedule fetched from the network, then renders it and queues the widget update
     * on the main thread.
     */
    private class SaveScheduleTask extends AsyncTask<Context, Void, String> {
        private final ScheduleWithTerms pendingSchedule;

        public SaveScheduleTask(ScheduleWithTerms pendingSchedule) {
            this.pendingSchedule = pendingSchedule;
        }

        @Override
        protected String doInBackground(Context... contexts) {
            try {
                String logTag = tag;
                new Gson().toJson(pendingSchedule.getSchedule());
                scheduleCache.save(pendingSchedule.getSchedule(), session.getCurrentAccount(), authParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            HomeScheduleFragment.this.displaySchedule(pendingSchedule.getSchedule());
            scheduleTimeUpdates();
        }
    }


    /**
     * Does nothing without an activity. Otherwise it shows the error layout and hands it, with the
     * error map, to SessionDialogs; of the callbacks, only retry does anything, by requesting
     * lessons again.
     */
    private void showErrorDialog(HashMap<String, String> avain, int request) {
        if (getActivity() == null) return;

        (new Gson()).toJson(avain);
        setLoadingState(true, true);
        SessionDialogs.handleForcedViewResult(errorLayout, avain, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View dialog) {
                requestLessons();
            }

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
        });
    }

    /**
     * Unlike showErrorDialog, it attaches the retry view to the fragment's root view and leaves
     * the error layout and list state as onError set them.
     */
    private void showNotice(HashMap<String, String> avain) {
        if (getActivity() == null) return;

        (new Gson()).toJson(avain);
        new StringBuilder().append("KeySet: ").append((new Gson()).toJson(avain.keySet()));
        SessionDialogs.showRetryView(getView(), avain, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View dialog) {
                requestLessons();
            }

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
        });
    }

    /**
     * Always hides the progress bar. loading hides the message text, and error swaps the list for
     * the error layout. For example, (false, false) after a render shows the message and the list
     * and hides the error layout.
     */
    private void setLoadingState(boolean loading, boolean error) {
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(loading ? View.GONE : View.VISIBLE);
        errorLayout.setVisibility(error ? View.VISIBLE : View.GONE);
        lessonsRecycler.setVisibility(error ? View.GONE : View.VISIBLE);
    }

    /**
     * Creates the adapter once, on the shared lessons list, with a shown flag parsed from a JSON
     * user value read from the session. Later calls only reattach it to the recycler.
     */
    private void setupAdapter() {
        if (adapter == null) {
            // Gson maps the stored JSON string onto MigrationState, and getShown supplies the flag
            // passed to the adapter.
            MigrationState migrationState = (new Gson()).fromJson(session.getCurrentUserValue(6), MigrationState.class);
            adapter = new LessonAdapter(HomeScheduleFragment.this.getContext(), lessons, this, migrationState.getShown());
        }
        lessonsRecycler.setAdapter(adapter);
    }

    /**
     * Each receiver is checked first, so a repeated onViewCreated does not register it twice.
     * ACTION_TIME_TICK arrives once a minute and only reaches receivers registered at runtime, as
     * here.
     */
    private void registerReceivers() {
        if (!receiverRegistry.isRegistered(authReceiver)) {
            IntentFilter authFilter = new IntentFilter();
            authFilter.addAction("com.example.alrara.HOMEPAGE.UPDATE_ITEMS");
            receiverRegistry.register(authReceiver, authFilter);
        }
        if (!receiverRegistry.isRegistered(timeReceiver)) {
            IntentFilter timeFilter = new IntentFilter();
            timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
            timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            timeFilter.addAction(Intent.ACTION_TIME_TICK);
            receiverRegistry.register(timeReceiver, timeFilter);
        }
    }

    /**
     * Every show and loading method writes to these views, so this must run before any of them.
     * onViewCreated calls it before showLoading and loadSchedule.
     */
    private void bindViews(View v) {
        progressBar = v.findViewById(R.id.wilmaScheduleProgressbar);
        messageText = v.findViewById(R.id.left_hours);
        lessonsRecycler = v.findViewById(R.id.lessonsRecyclerView);
        errorLayout = v.findViewById(R.id.errorLayout);
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without the argument, fromStorage stays false and a cache hit is followed by a network
        // refresh.
        super.onCreate(savedInstanceState);
         if (getArguments() != null && getArguments().containsKey("fromStorage"))
            fromStorage = getArguments().getBoolean("fromStorage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.homepage_schedule, container, false);
        ((ViewGroup) v.findViewById(R.id.view_group_root)).getLayoutTransition().setAnimateParentHierarchy(false);
        return v;
    }

    @Override
    public void onDestroy() {
        // onDestroy and onDetach do the same cleanup. The isRegistered checks make running both
        // harmless, and the null check covers a fragment whose view was never created.
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (receiverRegistry != null) {
            if (receiverRegistry.isRegistered(timeReceiver)) {
                receiverRegistry.unregister(timeReceiver);
            }
            if (receiverRegistry.isRegistered(authReceiver)) {
                receiverRegistry.unregister(authReceiver);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (receiverRegistry != null) {
            if (receiverRegistry.isRegistered(timeReceiver)) {
                receiverRegistry.unregister(timeReceiver);
            }
            if (receiverRegistry.isRegistered(authReceiver)) {
                receiverRegistry.unregister(authReceiver);
            }
        }
    }

    /**
     * Creates the repositories, profile and receiver registry only when a context exists. It then
     * binds views, registers receivers, shows the loading text and starts the cache load.
     * registerReceivers needs receiverRegistry, so this order matters.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (!isAdded()) return;


        if (!isDetached()) {
            if (getContext() != null) {
                lessonRepository = WilmaClient2.getInstance(getContext());
                session = AccountRepository.getInstance(getContext());
                scheduleCache = new ScheduleRepository(getContext());
                authParams = session.getMergedCurrentProfile();
                receiverRegistry = new ReceiverRegistry(getContext());
                appContext = getContext().getApplicationContext();
            }

            bindViews(v);
            registerReceivers();
            showLoading(true);
            loadSchedule();
        }
    }



    /**
     * Maps a Calendar weekday to a Monday-based index from 0 to 6 for the weekdays array.
     * Wednesday is 4 - 2 = 2 and Sunday is 6. Any other value falls back to 0.
     */
    private int dayIndex(Calendar date) {
        int day = date.get(Calendar.DAY_OF_WEEK);
        if (Calendar.MONDAY == day) {
            return Calendar.MONDAY - Calendar.MONDAY;
        }
        if (Calendar.TUESDAY == day) {
            return Calendar.TUESDAY - Calendar.MONDAY;
        }

        if (Calendar.WEDNESDAY == day) {
            return Calendar.WEDNESDAY - Calendar.MONDAY;
        }

        if (Calendar.THURSDAY == day) {
            return Calendar.THURSDAY - Calendar.MONDAY;
        }

        if (Calendar.FRIDAY == day) {
            return Calendar.FRIDAY - Calendar.MONDAY;
        }
        if (Calendar.SATURDAY == day) {
            return Calendar.SATURDAY - Calendar.MONDAY;
        }
        if (Calendar.SUNDAY == day) {
            return 6;
        }
        return Calendar.MONDAY - Calendar.MONDAY;
    }

    /**
     * Runs on the background thread started by scheduleTimeUpdates, using the application context
     * kept in onViewCreated.
     */
    private void refreshMessagingService() {
        WilmaFirebaseMessagingService.updateScheduleWidget(appContext);
    }

    /**
     * Parses both start times as HH:mm, so only clock time counts: "08:15" sorts before "10:00".
     * If either fails to parse, the pair compares as equal (0).
     */
    private static int compareByStartTime(Reservation lesson1, Reservation lesson2) {
        int res = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return dateFormat.parse(lesson1.getStart()).compareTo(dateFormat.parse(lesson2.getStart()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Each call starts a new task and stores it in loadTask, which onDestroy and onDetach cancel.
     */
    private void loadSchedule() {
        loadTask = new LoadScheduleTask().execute(getContext());
    }

    /**
     * Requests the window from now to 30 days ahead; a call at 10:00 on 1 March ends at 10:00 on
     * 31 March. It needs authParams and lessonRepository from onViewCreated, and the result comes
     * back through onSchoolScheduleLoaded or onError.
     */
    private void requestLessons() {
        showLoadingList(false);

        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_YEAR, 30);
        Date endDate = calendar.getTime();
        new StringBuilder().append("Using authparams: ").append((new Gson()).toJson(authParams));
        lessonRepository.requestSchedule(this, authParams.getWilmaServerUrl(), authParams.getCookies(), authParams.getPrimusId(), currentDate, endDate);
    }

    public static HomeScheduleFragment newInstance(boolean loadStorage) {
        HomeScheduleFragment fragment = new HomeScheduleFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromStorage", loadStorage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the list, which marks a load with nothing to show yet. showLoadingList below differs
     * only in keeping the list visible.
     */
    private void showLoading(boolean withMessage) {
        progressBar.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        if (withMessage)
            messageText.setText(R.string.wilma_message_content_loading);
        errorLayout.setVisibility(View.GONE);
        lessonsRecycler.setVisibility(View.GONE);
    }

    private void showLoadingList(boolean withMessage) {
        progressBar.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        if (withMessage)
            messageText.setText(R.string.wilma_message_content_loading);

        errorLayout.setVisibility(View.GONE);
        lessonsRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Picks one unit range. 45 gives "45 min", 90 gives "1 h, 30 min", 120 gives "2 h" and 1500
     * gives "1 d"; from a day up, leftover hours and minutes are dropped.
     */
    public static String formatDuration(long minutes) {
        if (minutes < 60) {
            return String.format(Locale.getDefault(), "%d min", minutes);
        } else if (minutes < 24 * 60) {
            long hours = minutes / 60;
            long remainingMinutes = minutes % 60;
            if (remainingMinutes == 0) {
                return String.format(Locale.getDefault(), "%d h", hours);
            } else {
                return String.format(Locale.getDefault(), "%d h, %d min", hours, remainingMinutes);
            }
        } else {
            long days = minutes / (24 * 60);
            return String.format(Locale.getDefault(), "%d d", days);
        }
    }

    /**
     * Sorts all term dates and compares now with the latest one. If now is at or past the last
     * term end, it shows vacation text with the season name and emoji for that date's month.
     * Before the end, or with no terms at all, it shows the near-future text.
     */
    private void showNoLessons(List<DateRange> terms) {
        List<Date> dates = new ArrayList<>();
        for (DateRange term : terms) {
            if (term.getStartDate() != null && term.getEndDate() != null) {
                dates.add(term.getStartDate());
                dates.add(term.getEndDate());
            }
        }
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date date1, Date date2) {
                return date1.compareTo(date2);
            }
        });

        new StringBuilder().append("SIZE: ").append(dates.size());

        if ((dates.size() > 0) && (new Date()).compareTo(dates.get(dates.size() - 1)) > 0) {
            String daText = getString(R.string.wilma_on_vacation, getSeasonName(dates.get(dates.size() - 1)), getSeasonEmoji(dates.get(dates.size() - 1)));
            messageText.setText(getString(R.string.wilma_no_lessons, daText));
        } else if ((dates.size() > 0) && (new Date()).compareTo(dates.get(dates.size() - 1)) == 0) {
            String daText = getString(R.string.wilma_on_vacation, getSeasonName(dates.get(dates.size() - 1)), getSeasonEmoji(dates.get(dates.size() - 1)));
            messageText.setText(getString(R.string.wilma_no_lessons, daText));
        } else {
            String daText = getString(R.string.wilma_in_near_future);
            messageText.setText(getString(R.string.wilma_no_lessons, daText));
        }

    }

    /**
     * Splits a duration into whole days, hours and minutes and reports only the largest non-zero
     * unit. For example, 93,600,000 ms is 1 day and 2 hours, so it returns the days text with
     * count "1" and a suffix. A count of exactly one adds a suffix resource; all zeros gives the
     * ending-shortly text, and a negative value throws.
     */
    private String formatTimeUntil(long startMillis) {
        if (startMillis < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        final long days = TimeUnit.MILLISECONDS.toDays(startMillis);
        startMillis -= TimeUnit.DAYS.toMillis(days);
        final long hours = TimeUnit.MILLISECONDS.toHours(startMillis);
        startMillis -= TimeUnit.HOURS.toMillis(hours);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(startMillis);

        String unit = "";

        String result;
        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    result = getString(R.string.wilma_lesson_end_shortly);
                    return result;
                }
                unit = "";
                if (minutes == 1) {
                    unit = getString(R.string.wilma_multiplier_letter2);
                }

                result = getString(R.string.wilma_minutes, String.valueOf(minutes), unit);
                return result;
            }
            unit = "";
            if (hours == 1) {
                unit = getString(R.string.wilma_multiplier_letter2);
            }
            result = getString(R.string.wilma_hours, String.valueOf(hours), unit);
            return result;
        }
        unit = "";
        if (days == 1) {
            unit = getString(R.string.wilma_multiplier_letter);
        }
        result = getString(R.string.wilma_days, String.valueOf(days), unit);
        return result;
    }



    /**
     * Sorts term dates so element 0 is the earliest, which displaySchedule compares with today.
     * The save and the render happen only while a context exists; otherwise the fetched schedule
     * is not kept.
     */
    @Override
    public void onSchoolScheduleLoaded(SchoolSchedule schedule, int requestId) {
        setLoadingState(false, false);
        List<Date> allScheduleUrls = new ArrayList<>();

        for (DateRange dateRange : schedule.getTerms()) {
            if (dateRange.getEndDate() != null && dateRange.getStartDate() != null) {
                allScheduleUrls.add(dateRange.getStartDate());
                allScheduleUrls.add(dateRange.getEndDate());
            }
        }

        Collections.sort(allScheduleUrls, new Comparator<Date>() {
            @Override
            public int compare(Date date1, Date date2) {
                return date1.compareTo(date2);
            }
        });

        scheduleDates = allScheduleUrls;

        if (getContext() != null) {
            ScheduleWithTerms sch = new ScheduleWithTerms(schedule, scheduleDates);
            // Stored in loadTask so a detach or destroy can cancel the save, and with it the
            // render.
            loadTask = new SaveScheduleTask(sch).execute(getContext());
        }
    }

    /**
     * Both schedule callbacks in this block are required by the interface and do nothing here.
     */
    @Override
    public void onScheduleFetched(SchoolSchedule schedule, int requestId) {

    }

    /**
     * Writes the headline for the day displaySchedule chose because today is before the earliest
     * term date. For next week, it says "next" when today's weekday is the same or earlier, and
     * plain weekday otherwise. A week other than this or next gets a dd.MM date. The same week
     * uses the day count: one or fewer is "tomorrow", more is the weekday name.
     */
    private void showUpcomingDay(ReservationDay upcomingDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());
        Calendar todayCal = Calendar.getInstance();

        Calendar upcomingCal = Calendar.getInstance();
        Calendar upcomingWeekCal = Calendar.getInstance();
        upcomingWeekCal.add(Calendar.WEEK_OF_YEAR, 1);

        upcomingCal.setTime(upcomingDate.getDay());

        if (upcomingWeekCal.get(Calendar.WEEK_OF_YEAR) == upcomingCal.get(Calendar.WEEK_OF_YEAR)) {
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. With today Wednesday (4) and the
            // day on Friday (6), 4 < 6 selects the "on next day" text with weekday index 4.
            if (todayCal.get(Calendar.DAY_OF_WEEK) < upcomingCal.get(Calendar.DAY_OF_WEEK) || todayCal.get(Calendar.DAY_OF_WEEK) == upcomingCal.get(Calendar.DAY_OF_WEEK)) {
                if (upcomingDate.getLessons().size() == 1) {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), "", getString(R.string.wilma_on_next_day, getWeekdayName(dayIndex(upcomingCal)))));
                } else {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), getString(R.string.wilma_multiplier_letter2), getString(R.string.wilma_on_next_day, getWeekdayName(dayIndex(upcomingCal)))));
                }
            } else {

                if (upcomingDate.getLessons().size() == 1) {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), "", getString(R.string.wilma_on_day, getWeekdayName(dayIndex(upcomingCal)))));
                } else {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), getString(R.string.wilma_multiplier_letter2), getString(R.string.wilma_on_day, getWeekdayName(dayIndex(upcomingCal)))));
                }

            }
        } else if (todayCal.get(Calendar.WEEK_OF_YEAR) != upcomingCal.get(Calendar.WEEK_OF_YEAR)) {
            if (upcomingDate.getLessons().size() == 1) {
                messageText.setText(getString(R.string.wilma_on_date, dateFormat.format(upcomingDate.getDay()), getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), "", "")));
            } else {
                messageText.setText(getString(R.string.wilma_on_date, dateFormat.format(upcomingDate.getDay()), getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), getString(R.string.wilma_multiplier_letter2), "")));
            }
        } else {
            // Counts calendar days between the two dates' local dates, ignoring time of day, so
            // 23:00 today to 08:00 tomorrow is 1.
            long leftDays = Days.daysBetween(new DateTime(todayCal).toLocalDate(), new DateTime(upcomingCal).toLocalDate()).getDays();
            if (leftDays == 1 || leftDays < 1) {
                if (upcomingDate.getLessons().size() == 1) {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), "", getString(R.string.wilma_tomorrow)));
                } else {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), getString(R.string.wilma_multiplier_letter2), getString(R.string.wilma_tomorrow)));
                }
            } else {
                if (upcomingDate.getLessons().size() == 1) {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), "", getString(R.string.wilma_on_day, getWeekdayName(dayIndex(upcomingCal)))));
                } else {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(upcomingDate.getLessons().size()), getString(R.string.wilma_multiplier_letter2), getString(R.string.wilma_on_day, getWeekdayName(dayIndex(upcomingCal)))));
                }
            }
        }

        // displaySchedule cleared lessons first, so the loop adds this day's date only to this
        // day's lessons.
        lessons.addAll(upcomingDate.getLessons());
        for (Reservation lesson : lessons) {
            lesson.getDates().add(upcomingDate.getDay());
        }
    }

    /**
     * Shows the headline for the first day two or more days away. This week gets the weekday name,
     * a week other than next gets a dd.MM.yy date, and next week says "next" or the plain weekday
     * by the same weekday comparison as showUpcomingDay.
     */
    private void showLaterDay(ReservationDay later) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        Calendar todayCal = Calendar.getInstance();
        Calendar upcomingWeekCal = Calendar.getInstance();
        upcomingWeekCal.add(Calendar.WEEK_OF_YEAR, 1);

        Calendar laterCal = Calendar.getInstance();
        laterCal.setTime(later.getDay());

        if (laterCal.get(Calendar.WEEK_OF_YEAR) == todayCal.get(Calendar.WEEK_OF_YEAR)) {
            if (later.getLessons().size() == 1) {
                messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(later.getLessons().size()), "", getString(R.string.wilma_on_day, getWeekdayName(dayIndex(laterCal)))));
            } else {
                messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(later.getLessons().size()), getString(R.string.wilma_multiplier_letter2), getString(R.string.wilma_on_day, getWeekdayName(dayIndex(laterCal)))));
            }
        } else if (upcomingWeekCal.get(Calendar.WEEK_OF_YEAR) != laterCal.get(Calendar.WEEK_OF_YEAR)) {
            if (later.getLessons().size() == 1) {
                messageText.setText(getString(R.string.wilma_on_date, dateFormat.format(later.getDay()), getString(R.string.wilma_left_hours, String.valueOf(later.getLessons().size()), "", "")));
            } else {
                messageText.setText(getString(R.string.wilma_on_date, dateFormat.format(later.getDay()), getString(R.string.wilma_left_hours, String.valueOf(later.getLessons().size()), getString(R.string.wilma_multiplier_letter2), "")));
            }
        } else {
            if (todayCal.get(Calendar.DAY_OF_WEEK) < laterCal.get(Calendar.DAY_OF_WEEK) || todayCal.get(Calendar.DAY_OF_WEEK) == laterCal.get(Calendar.DAY_OF_WEEK)) {
                if (later.getLessons().size() == 1) {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(later.getLessons().size()), "", getString(R.string.wilma_on_next_day, getWeekdayName(dayIndex(laterCal)))));
                } else {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(later.getLessons().size()), getString(R.string.wilma_multiplier_letter2), getString(R.string.wilma_on_next_day, getWeekdayName(dayIndex(laterCal)))));
                }
            } else {
                if (later.getLessons().size() == 1) {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(later.getLessons().size()), "", getString(R.string.wilma_on_day, getWeekdayName(dayIndex(laterCal)))));
                } else {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(later.getLessons().size()), getString(R.string.wilma_multiplier_letter2), getString(R.string.wilma_on_day, getWeekdayName(dayIndex(laterCal)))));
                }
            }
        }
        lessons.addAll(later.getLessons());
        for (Reservation lesson : lessons) {
            lesson.getDates().add(later.getDay());
        }
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the day's lessons with those LessonUtils reports as remaining, then times the first
     * of them against now. It picks one of four headlines: a far-off count, time left in the
     * current lesson, next lesson starts in, or school starts in. A parse failure skips the
     * headline and leaves lessons empty.
     */
    private void showTodayLessons(ReservationDay todaysLessons) {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            List<Reservation> oldTodayLessons = new ArrayList<>(todaysLessons.getLessons());
            List<Reservation> orderedTodaysLessons = LessonUtils.getRemainingLessons(todaysLessons.getLessons());
            todaysLessons.setLessons(orderedTodaysLessons);


            // Parsing "HH:mm" yields that clock time on a base date, so the next two calls move it
            // onto today's day and year before the difference is taken.
            Date lessonStart = simpleDateFormat.parse(todaysLessons.getLessons().get(0).getStart());
            Calendar lessonStartCalendar = Calendar.getInstance();
            lessonStartCalendar.setTime(lessonStart);
            lessonStartCalendar.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
            lessonStartCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
            long lessonStartInMillis = lessonStartCalendar.getTimeInMillis() - today.getTimeInMillis();


            Calendar firstLessonEnding = Calendar.getInstance();
            Date lessonEnd = simpleDateFormat.parse(todaysLessons.getLessons().get(0).getEnd());
            Objects.requireNonNull(lessonEnd);
            firstLessonEnding.setTime(lessonEnd);
            firstLessonEnding.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
            firstLessonEnding.set(Calendar.YEAR, today.get(Calendar.YEAR));
            long firstLessonMillis = firstLessonEnding.getTimeInMillis() - today.getTimeInMillis();
            // Adding 1 rounds up partial minutes: 29 min 30 s left truncates to 29 and shows 30.
            long firstLessonEndingTime = TimeUnit.MILLISECONDS.toMinutes(firstLessonMillis) + 1;

            // Divides the start distance in whole minutes by 3600. A start 2 hours away is 7,200
            // s, which is 120 min, and 120 / 3600 = 0, so this branch is not taken.
            int secondsLongDifference = (int) (TimeUnit.SECONDS.toMinutes(lessonStartInMillis / 1000) / 3600);
            long minuteTime = TimeUnit.MILLISECONDS.toMinutes(lessonStartInMillis) + 1;
            boolean lessonStared = lessonStartCalendar.getTime().before(today.getTime());
            if (secondsLongDifference > 5) {
                if (todaysLessons.getLessons().size() == 1) {
                    messageText.setText(formatTimeUntil(lessonStartInMillis));
                } else {
                    messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(todaysLessons.getLessons().size()), getString(R.string.wilma_multiplier_letter2), getString(R.string.wilma_today)));
                }
            } else {

                // A lesson that has started and whose end is still ahead gets the time left in it.
                if (lessonStared && firstLessonMillis > 0) {
                    if (firstLessonEndingTime != 0)
                        messageText.setText(getString(R.string.wilma_left_current_lesson, formatDuration(firstLessonEndingTime)));
                    else
                        messageText.setText(getString(R.string.wilma_lesson_end_shortly));

                } else if (oldTodayLessons.size() != todaysLessons.getLessons().size()) {
                    // Some of today's lessons are already over
                    if (minuteTime != 0)
                        messageText.setText(getString(R.string.wilma_starts_in, formatDuration(minuteTime)));
                    else
                        messageText.setText(getString(R.string.wilma_lesson_starts_shortly));
                } else {
                    if (minuteTime != 0)
                        messageText.setText(getString(R.string.wilma_school_starts_in, formatDuration(minuteTime)));
                    else messageText.setText(getString(R.string.wilma_school_starts_shortly));
                }
            }
            // lessons was cleared by displaySchedule, so these are the only rows, each tagged with
            // today's date.
            lessons.addAll(todaysLessons.getLessons());
            for (Reservation lesson : lessons) {
                lesson.getDates().add(todaysLessons.getDay());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexes the array by Calendar.MONTH, which runs from 0 to 11, so the array needs one entry
     * per month. getSeasonEmoji below relies on the same rule.
     */
    public String getSeasonName(Date date) {
        String[] seasonNames = getResources().getStringArray(R.array.seasons);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return seasonNames[cal.get(Calendar.MONTH)];
    }

    public String getSeasonEmoji(Date date) {
        String[] seasonNames = getResources().getStringArray(R.array.seasonEmojis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return seasonNames[cal.get(Calendar.MONTH)];
    }

    /**
     * A single lesson passes an empty suffix; more pass the suffix resource, as in the other
     * headline methods.
     */
    private void showTomorrowLessons(ReservationDay tomorrowsLesons) {
        if (tomorrowsLesons.getLessons().size() == 1) {
            messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(tomorrowsLesons.getLessons().size()), "", getString(R.string.wilma_tomorrow)));
        } else {

            messageText.setText(getString(R.string.wilma_left_hours, String.valueOf(tomorrowsLesons.getLessons().size()), getString(R.string.wilma_multiplier_letter2), getString(R.string.wilma_tomorrow)));
        }
        lessons.addAll(tomorrowsLesons.getLessons());
        for (Reservation lesson : lessons) {
            lesson.getDates().add(tomorrowsLesons.getDay());
        }
    }

    /**
     * Picks one day to present, in priority order: today with lessons still to come, tomorrow, the
     * pre-term upcoming day, the first later day, and otherwise the no-lessons text. It then sorts
     * the rows and refreshes the adapter.
     */
    private void displaySchedule(SchoolSchedule schoolSchedule) {
        setupAdapter();
        try {

            Calendar calendar = Calendar.getInstance();
            Date date = new Date();
            ReservationDay todaysLessons = null;
            ReservationDay upcomingDate = null;
            ReservationDay tomorrowsLessons = null;
            List<ReservationDay> laterDates = new ArrayList<>();

            // Upcoming vacation day(s)
            if (schoolSchedule.getScheduleDays().size() > 0 && !scheduleDates.isEmpty() && date.compareTo(scheduleDates.get(0)) < 0) {
                upcomingDate = schoolSchedule.getScheduleDays().get(0);
            } else {
                for (ReservationDay day : schoolSchedule.getScheduleDays()) {
                    if (!day.getLessons().isEmpty()) {
                        Calendar today = Calendar.getInstance();
                        Calendar calendar2 = Calendar.getInstance();
                        new StringBuilder().append("DATEFORMATTED: ").append(DateFormat.getDateTimeInstance().format(day.getDay()));

                        today.setTime(day.getDay());
                        calendar2.setTime(day.getDay());
                        calendar2.add(Calendar.DAY_OF_YEAR, 1);

                        // Measures from now to the end of the stored day. For a day stored at
                        // midnight with now at 14:00: today gives 10 h, which is 0 days (today);
                        // tomorrow gives 34 h, which is 1 day; yesterday gives -14 h, which
                        // becomes -1 and is skipped.
                        long diff = calendar2.getTime().getTime() - calendar.getTime().getTime();
                        long days = diff <= 0 ? -1 : TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                        if (days == 0) {
                            todaysLessons = day;
                        } else if (days == 1) {
                            tomorrowsLessons = day;
                        } else if (days > 1) {
                            laterDates.add(day);
                        }
                    }

                }
            }

            if (todaysLessons != null) {
                new StringBuilder().append("Todays count: ").append(todaysLessons.getLessons().size());
                todaysLessons.setLessons(todaysLessons.getLessons());
            }
            // Must run before any show method, since each one appends to lessons and tags every
            // element in it.
            lessons.clear();
            // Today is chosen only if lessons remain. After the last lesson ends, control falls
            // through to tomorrow and the later days.
            if (todaysLessons != null && !LessonUtils.getRemainingLessons(new ArrayList<>(todaysLessons.getLessons())).isEmpty()) {
                new StringBuilder().append("Todays count: ").append(todaysLessons.getLessons().size());
                showTodayLessons(todaysLessons);
            } else if (tomorrowsLessons != null && !tomorrowsLessons.getLessons().isEmpty())
                showTomorrowLessons(tomorrowsLessons);
            else if (upcomingDate != null && !upcomingDate.getLessons().isEmpty())
                showUpcomingDay(upcomingDate);
            else if (laterDates.isEmpty())
                showNoLessons(schoolSchedule.getTerms());
            else
                showLaterDay(laterDates.get(0));

            // Sorts by HH:mm start only, which orders the single day's rows shown.
            Collections.sort(lessons, (lesson1, lesson2) -> compareByStartTime(lesson1, lesson2));
            adapter.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setLoadingState(false, false);
    }

    /**
     * Each call creates a new single-thread executor to run the widget update off the main thread.
     */
    public void scheduleTimeUpdates() {
        Executors.newSingleThreadExecutor().execute(this::refreshMessagingService);
    }

    @Override
    public void onTermsLoaded(Schedule wilmaLessons, Date date, int requestId) {

    }

    @Override
    public void onScheduleLoaded(Schedule wilmaLessons, Date date, int requestId) {

    }

    /**
     * Expects a 0–6 index from dayIndex, where 0 is Monday, into the weekdays array.
     */
    public String getWeekdayName(int index) {
        String[] daysOfWeek = getResources().getStringArray(R.array.weekdays);
        return daysOfWeek[index];
    }

    @Override
    public void onLessonClick(int position, Reservation lesson) {
        Intent dialogIntent = new Intent(getContext(), LessonDialog.class);
        // The lesson travels as an intent extra, so Reservation must be Parcelable or Serializable
        // for this putExtra call.
        dialogIntent.putExtra(LessonDialog.LESSON_EXTRA, lesson);
        startActivity(dialogIntent);
    }
}
