/*
 * Supplies the rows of a home-screen lesson widget: for one widget id it loads that widget's
 * stored config and saved timetable, picks a single day to show, and turns each lesson of that day
 * into a coloured card. The host calls onCreate or onDataSetChanged, both of which run reload;
 * reload fills the shared items list through buildItems and the add*Items helpers, then getCount
 * and getViewAt read that list by position. Card colour comes either from one fixed colour or from
 * a per-course hash, and text colour is chosen against it with contrastColor.
 */
package app.widget.lesson;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.dialogs.LessonDialog;

import app.chat.ColorUtils;
import app.chat.LessonUtils;

import com.google.gson.Gson;

import app.storage.WidgetConfigDao;

import app.sync.MigrationState;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.model2.Course;
import app.model2.SchoolSchedule;
import app.model2.Reservation;
import app.model2.Room;
import app.model2.ReservationDay;
import app.model2.TeacherRecipient;
import app.model2.DateRange;

import app.schedule3.ScheduleRepository;

import actions.NewsAction;

import account.AccountRepository;
import app.model2.ChildProfile;

import json.JsonObjectWrapper;

public class LessonRemoteViewsFactory
        implements RemoteViewsService.RemoteViewsFactory
{
    /**
     * Lessons of the chosen day, sorted by start time; cleared and refilled on every reload and
     * read by position in getCount and getViewAt.
     */
    private final List<Reservation> items =
            new ArrayList<>();

    private final Context context;

    private final AccountRepository prefs;

    private final ScheduleRepository scheduleDb;

    /**
     * Parsed from the scheme-specific part of the intent's data URI, so the intent must carry a
     * data URI whose part after the scheme is a decimal integer, or the constructor throws.
     */
    private final int appWidgetId;

    /**
     * Set in reload only when the widget has a stored entry, and kept from the previous reload
     * otherwise; getViewAt reads its account without a null check, which holds because items are
     * only filled when it is non-null.
     */
    private NewsAction savedConfig;

    private final String tag =
            this.getClass().getSimpleName();

    /**
     * When true, each card's background is derived from its first group's course id instead of
     * itemColor.
     */
    private boolean hashColors = false;

    /**
     * Background colour for every card when hashColors is false; starts from the user's saved
     * schedule colour and may be replaced by the widget's own itembg parameter in reload.
     */
    private int itemColor;

    public LessonRemoteViewsFactory(
            Context context,
            Intent intent)
    {
        this.context =
                context;

        this.scheduleDb =
                new ScheduleRepository(context);

        this.prefs =
                AccountRepository.getInstance(context);

        this.appWidgetId =
                Integer.parseInt(intent.getData().getSchemeSpecificPart());

        String savedBg =
                prefs.getCurrentUserString(AuthenticatorService.custScheduleLbgKey);

        // On first use the user's primary theme colour is stored as a #RRGGBB string, keeping only
        // the low 24 bits, so the read just below always finds a value to parse.
        if (savedBg == null || savedBg.isEmpty()) {
            prefs.setCurrentKeyValue(
                    AuthenticatorService.custScheduleLbgKey,
                    String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(context, R.attr.colorPrimary)))
            );
        }

        String savedColor =
                prefs.getCurrentUserString(AuthenticatorService.custScheduleLbgKey);

        // A stored value that Color.parseColor rejects falls back to the primary theme colour
        // instead of failing the widget.
        try {
            int parsedColor =
                    Color.parseColor(savedColor);

            itemColor =
                    parsedColor;
        } catch (Exception e) {
            itemColor =
                    ColorUtils.resolveAttrColor(
                            context,
                            R.attr.colorPrimary
                    );
        }
    }

    @Override
    public void onCreate() {
        reload();
    }

    @Override
    public void onDataSetChanged() {
        reload();
    }

    private static final double BT709_ML_LIMIT = 128f;

    private static final int ML_BLACK = Color.BLACK;

    private static final int ML_WHITE = Color.WHITE;

    // Black text on light backgrounds, white text on dark ones
    public static int contrastColor(int rgbaColor) {
        // Weighted brightness of the RGB channels, scaled to 0..255 and compared with 128; alpha
        // is ignored. Pure red gives 255*299/1000 = 76, so white text; yellow gives (76245 +
        // 149685)/1000 = 225, so black text.
        return (Color.red(rgbaColor) * 299 + Color.green(rgbaColor) * 587 + Color.blue(rgbaColor) * 114) / 1000 >= BT709_ML_LIMIT ? ML_BLACK : ML_WHITE;
    }

    /**
     * Picks exactly one day's lessons: today if there is a today entry, else a non-empty tomorrow,
     * else the first day when the first term has not started yet, else the first later day in list
     * order. Any exception is printed and whatever had been added so far is returned, possibly an
     * empty list.
     */
    private List<Reservation> buildItems(
            SchoolSchedule schedule,
            List<Date> holidayRange
    ) {
        List<Reservation> scheduleList =
                new ArrayList<>();

        try {
            Calendar calendar =
                    Calendar.getInstance();

            ReservationDay todaySchedule =
                    null;

            ReservationDay tomorrowSchedule =
                    null;

            ReservationDay upcomingSchedule =
                    null;

            List<ReservationDay> otherSchedules =
                    new ArrayList<>();

            // holidayRange holds start,end pairs per term, so index 0 is the start of the first
            // term with both dates set.
            if (schedule.getScheduleDays().size() > 0 && holidayRange.size() > 0) {
                Date scheduleStart =
                        holidayRange.get(0);

                Date today =
                        new java.util.Date();

                // Before that start date the first schedule day is taken as the upcoming day and
                // no day is classified as today or tomorrow.
                if (today.compareTo(scheduleStart) < 0) {
                    upcomingSchedule =
                            schedule.getScheduleDays().get(0);
                } else {
                    for (ReservationDay daySchedule : schedule.getScheduleDays()) {
                        Calendar dayStart =
                                Calendar.getInstance();

                        Calendar dayEnd =
                                Calendar.getInstance();

                        dayStart.setTime(daySchedule.getDay());

                        dayEnd.setTime(daySchedule.getDay());

                        // The distance is measured to the end of the day rather than its start, so
                        // a day that is still in progress counts as 0. For a day stored at 00:00
                        // and now 10:00, the end is 14 hours away and truncates to 0 days (today);
                        // the next day's end is 38 hours away, giving 1 (tomorrow).
                        dayEnd.add(Calendar.DAY_OF_YEAR, 1);

                        long todayMillis =
                                dayEnd.getTime().getTime() - calendar.getTime().getTime();

                        // A day whose end has already passed gets -1 and falls through every
                        // branch below, so past days are dropped; if two days map to the same
                        // bucket the later one in the list wins.
                        long days =
                                todayMillis <= 0 ? -1 : TimeUnit.DAYS.convert(
                                        todayMillis,
                                        TimeUnit.MILLISECONDS
                                );

                        if (days == 0) {
                            todaySchedule =
                                    daySchedule;
                        } else if (days == 1) {
                            tomorrowSchedule =
                                    daySchedule;
                        } else if (days > 1) {
                            otherSchedules.add(daySchedule);
                        }
                    }
                }
            } else {
                // Same classification as above, used when there are no days or no complete term,
                // so a schedule with days but no term dates is still classified against the
                // current time.
                for (ReservationDay daySchedule : schedule.getScheduleDays()) {
                    Calendar dayStart =
                            Calendar.getInstance();

                    Calendar dayEnd =
                            Calendar.getInstance();

                    dayStart.setTime(daySchedule.getDay());

                    dayEnd.setTime(daySchedule.getDay());

                    dayEnd.add(Calendar.DAY_OF_YEAR, 1);

                    long todayMillis =
                            dayEnd.getTime().getTime() - calendar.getTime().getTime();

                    long days =
                            todayMillis <= 0 ? -1 : TimeUnit.DAYS.convert(
                                    todayMillis,
                                    TimeUnit.MILLISECONDS
                            );

                    if (days == 0) {
                        todaySchedule =
                                daySchedule;
                    } else if (days == 1) {
                        tomorrowSchedule =
                                daySchedule;
                    } else if (days > 1) {
                        otherSchedules.add(daySchedule);
                    }
                }
            }

            scheduleList.clear();

            // A today entry is shown even when it has no lessons, while tomorrow and the upcoming
            // day are only taken when non-empty.
            if (todaySchedule != null) {
                addTodayItems(
                        todaySchedule,
                        scheduleList
                );
            } else if (tomorrowSchedule != null && !tomorrowSchedule.getLessons().isEmpty()) {
                addTomorrowItems(
                        tomorrowSchedule,
                        scheduleList
                );
            } else if (upcomingSchedule != null && !upcomingSchedule.getLessons().isEmpty()) {
                addUpcomingDay(
                        upcomingSchedule,
                        scheduleList
                );
            } else if (!otherSchedules.isEmpty()) {
                // otherSchedules keeps schedule order, so the first entry is the earliest later
                // day only if getScheduleDays is sorted by date.
                ReservationDay nextDay =
                        otherSchedules.get(0);

                addOtherDay(
                        nextDay,
                        scheduleList
                );
            }

            // Sorting uses the HH:mm start strings; items whose times fail to parse compare as
            // equal and keep their relative order, since Collections.sort is stable.
            Collections.sort(
                    scheduleList,
                    (item0, item1) -> compareByStartTime(
                            item0,
                            item1
                    )
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scheduleList;
    }

    /**
     * Returns the MD5 of the course id written as a decimal string, as 32 lowercase hex digits, or
     * null if the digest fails.
     */
    private String md5Hex(Course course) {
        String MD5Text =
                String.valueOf(course.getCourseId());

        new StringBuilder()
                .append("MD5Text: ")
                .append(MD5Text);

        String returnMD5 = null;

        try {
            MessageDigest digest =
                    MessageDigest.getInstance("MD5");

            digest.reset();

            digest.update(MD5Text.getBytes());

            byte[] bytes =
                    digest.digest();

            // BigInteger with signum 1 reads the digest as unsigned, and toString(16) drops
            // leading zeros, which the loop below puts back to reach 32 characters.
            returnMD5 = new BigInteger(1, bytes).toString(16);

            while (returnMD5.length() < 32) {
                returnMD5 = "0" + returnMD5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnMD5;
    }

    /**
     * Same polynomial as String.hashCode, h = 31*h + c with int overflow wrapping; for "ab" it
     * gives 31*97 + 98 = 3105.
     */
    private int javaStringHash(String string) {
        int h = 0;

        for (int i = 0; i < string.length(); i++) {
            h = 31 * h + string.charAt(i);
        }

        return h;
    }

    /**
     * Runs on the host's binder thread; the caller's identity is cleared so stored config and
     * schedule reads run as this app, and restored as the last step.
     */
    private void reload() {
        final long token =
                Binder.clearCallingIdentity();

        WidgetConfigDao database =
                new WidgetConfigDao(context);

        new StringBuilder()
                .append("pushauth configsaved (")
                .append(appWidgetId)
                .append("): ")
                .append(database.hasWidget(appWidgetId));

        new StringBuilder()
                .append("Reading Intent (")
                .append(appWidgetId)
                .append(")");

        if (database.hasWidget(appWidgetId)) {
            savedConfig =
                    database.getEntry(appWidgetId);

            new StringBuilder()
                    .append("pushauth null (")
                    .append(appWidgetId)
                    .append("): ")
                    .append(savedConfig == null);

            if (savedConfig != null) {
                // filter selects which child profile's timetable is loaded from scheduleDb further
                // down.
                filter =
                        savedConfig.getProfile(prefs);

                new StringBuilder()
                        .append("pushauth: (")
                        .append(appWidgetId)
                        .append("):")
                        .append(new Gson().toJson(savedConfig));

                // Reads the account's stored value under key 6 as JSON and uses its shown flag to
                // enable per-course colours; a missing value or a non-object JSON would make this
                // throw out of reload.
                hashColors =
                        new Gson().fromJson(
                                prefs.getUserValue(
                                        savedConfig.getAccount(),
                                        6
                                ),
                                MigrationState.class
                        ).getShown();

                try {
                    // Per-widget background colour override
                    JsonObjectWrapper config =
                            database.getParams(appWidgetId);

                    // An itembg parameter replaces the colour picked in the constructor for this
                    // widget only; a bad colour string is printed and the previous colour is kept.
                    if (config != null) {
                        if (config.has("itembg")) {
                            itemColor =
                                    Color.parseColor(config.getString("itembg"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        items.clear();

        // Without a config or saved data for its account and profile, items stays empty and the
        // widget shows no rows.
        if (savedConfig != null && scheduleDb.hasSavedData(savedConfig.getAccount(), filter)) {
            schedule =
                    scheduleDb.load(
                            savedConfig.getAccount(),
                            filter
                    );

            List<Date> holidayRange =
                    new ArrayList<>();

            // Only terms with both dates are recorded, as start then end, so the list always has
            // even length.
            for (DateRange term : schedule.getTerms()) {
                Date endDate =
                        term.getEndDate();

                Date startDate =
                        term.getStartDate();

                if (endDate != null && startDate != null) {
                    holidayRange.add(startDate);

                    holidayRange.add(endDate);
                }
            }

            items.addAll(buildItems(
                    schedule,
                    holidayRange
            ));

            new StringBuilder()
                    .append("Added items: ")
                    .append(items.size());
        }

        Binder.restoreCallingIdentity(token);
    }

    /**
     * Keeps the low 24 bits as #RRGGBB, so the result is always opaque when parsed; a hash of 97
     * becomes "#000061".
     */
    private String toHexColor(int intColor) {
        String hexColor =
                String.format("#%06X", 0xFFFFFF & intColor);

        return hexColor.toUpperCase();
    }

    // Compares the first item's start time with the second item's start time
    private static int compareByStartTime(
            Reservation item0,
            Reservation item1
    ) {
        // A new SimpleDateFormat is made per call, since instances are not thread-safe; an
        // unparseable time makes the pair compare as equal.
        try {
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat(
                            "HH:mm",
                            Locale.getDefault()
                    );

            String startTimeString =
                    item0.getStart();

            String endTimeString =
                    item1.getStart();

            java.util.Date startTime =
                    simpleDateFormat.parse(startTimeString);

            java.util.Date endTime =
                    simpleDateFormat.parse(endTimeString);

            // Both strings parse to the same base date, so only hour and minute decide the order:
            // "08:15" against "10:00" gives a negative result.
            return startTime.compareTo(endTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public void onDestroy() { }

    /**
     * The host reads this after onDataSetChanged, so it reflects the list built by the latest
     * reload.
     */
    @Override
    public int getCount() {
        new StringBuilder()
                .append("Reading count: (")
                .append(appWidgetId)
                .append("): ")
                .append(items.size());

        new StringBuilder()
                .append("pushauth null (")
                .append(appWidgetId)
                .append("): ")
                .append(savedConfig == null);

        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Builders for the code line, filled from the same per-group loop as the lesson name.
        StringBuilder shortNameBuilder =
                new StringBuilder();

        RemoteViews item_row =
                new RemoteViews(
                        context.getPackageName(),
                        R.layout.widgetlessoncard
                );

        StringBuilder lessonNameBuilder =
                new StringBuilder();

        StringBuilder roomNameBuilder =
                new StringBuilder();

        StringBuilder timeBuilder =
                new StringBuilder();

        String and =
                context.getString(R.string.wilma_and);

        StringBuilder teacherNameBuilder =
                new StringBuilder();

        // Teachers and rooms are collected across all groups of the lesson, each deduplicated by
        // id.
        List<TeacherRecipient> teachers = new ArrayList<>();

        List<Room> addedRooms = new ArrayList<>();

        // Get item
        Reservation reservation =
                items.get(position);

        if (items.get(position).getGroups() != null) {
            for (int groupIndex = 0; groupIndex < items.get(position).getGroups().size(); groupIndex++) {
                Course courseGroupObj =
                        items.get(position).getGroups().get(groupIndex);

                for (int teacherIndex = 0; teacherIndex < courseGroupObj.getTeachers().size(); teacherIndex++) {
                    TeacherRecipient teacher =
                            courseGroupObj.getTeachers().get(teacherIndex);

                    if (!containsTeacher(teacher, teachers)) {
                        teachers.add(teacher);
                    }
                }

                // The loop only runs on the last group, after every group's teachers have been
                // gathered, and writes them once joined by ", ".
                for (int teacherIndex = 0; groupIndex == items.get(position).getGroups().size() - 1 && teacherIndex < teachers.size(); teacherIndex++) {
                    teacherNameBuilder
                            .append(teachers.get(teacherIndex).getTeacherName());

                    if (teacherIndex != teachers.size() - 1) {
                        teacherNameBuilder.append(", ");
                    }
                }

                lessonNameBuilder
                        .append(courseGroupObj.getCourseName());

                // Names are joined with "," up to the second-to-last group, which is followed by
                // the localised "and". For groups A, B, C this gives "A,B and C"; for two groups
                // "A and B"; for one group just "A".
                if ((groupIndex) < items.get(position).getGroups().size() - 2) {
                    lessonNameBuilder.append(",");
                } else {
                    // indexOf compares with equals, so if the same group appears twice the "and"
                    // is placed after the first occurrence's position check.
                    if (items.get(position).getGroups().indexOf(courseGroupObj) == items.get(position).getGroups().size() - 2) {
                        lessonNameBuilder.append(" ");
                        lessonNameBuilder.append(and);
                        lessonNameBuilder.append(" ");
                    }
                }

                try {
                    // The short caption is used only when LessonUtils prefers it for this caption
                    // and it is present; otherwise, or if that check throws, the full caption is
                    // used.
                    shortNameBuilder
                            .append(
                                    (LessonUtils.prefersShortCaption(courseGroupObj.getCaption())) ?
                                            (courseGroupObj.getShortCaption() != null ?
                                                    courseGroupObj.getShortCaption() :
                                                        courseGroupObj.getCaption()) :
                                                    courseGroupObj.getCaption()
                            );
                } catch (Exception e) {
                    shortNameBuilder
                            .append(courseGroupObj.getCaption());
                }

                if ((groupIndex) < items.get(position).getGroups().size() - 2) {
                    shortNameBuilder.append(",");
                } else {
                    if (items.get(position).getGroups().indexOf(courseGroupObj) == items.get(position).getGroups().size() - 2) {
                        shortNameBuilder.append(" ");
                        shortNameBuilder.append(and);
                        shortNameBuilder.append(" ");
                    }
                }

                List<Room> rooms =
                        new ArrayList<>();

                // Only rooms not seen in earlier groups are added, so a room shared by two groups
                // is listed once.
                for (Room room : courseGroupObj.getRooms()) {
                    if (!containsRoom(room, addedRooms)) {
                        addedRooms.add(room);

                        rooms.add(room);
                    }
                }

                for (Room room : rooms) {
                    // A comma is written before every room except the first one added for the
                    // whole lesson, which also separates rooms coming from different groups.
                    if (addedRooms.indexOf(room) > 0) {
                        roomNameBuilder.append(", ");
                    }

                    roomNameBuilder.append(room.getCaption());
                }
            }
        }

        String showShortCodes =
                prefs.getUserString(
                        savedConfig.getAccount(),
                        AuthenticatorService.custMsgShowDisabledKey
                );

        timeBuilder
                .append(items.get(position).getStart())
                .append("-")
                .append(items.get(position).getEnd());

        item_row.setTextViewText(R.id.serverName, lessonNameBuilder);

        item_row.setTextViewText(R.id.serverStatus, roomNameBuilder);

        item_row.setTextViewText(R.id.serverUrl, teacherNameBuilder.toString());

        item_row.setTextViewText(R.id.time, timeBuilder);

        // "both" sets the code text and leaves its visibility as the layout has it, "only" forces
        // it visible, and any other value hides it; a missing setting would throw here.
        if (!showShortCodes.equals("both")) {
            if (showShortCodes.equals("only")) {
                item_row.setViewVisibility(R.id.codename, View.VISIBLE);

                item_row.setTextViewText(R.id.codename, shortNameBuilder);
            } else {
                item_row.setViewVisibility(R.id.codename, View.GONE);
            }
        } else {
            item_row.setTextViewText(R.id.codename, shortNameBuilder);
        }

        // Start and end hours of the class
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(
                        "HH:mm",
                        Locale.getDefault()
                );

        // Colours are applied inside this block, so if either time fails to parse the card keeps
        // the layout's default colours.
        try {
            Calendar todayCalendar =
                    Calendar.getInstance();

            Calendar calendarStart =
                    Calendar.getInstance();

            Calendar calendarEnd =
                    Calendar.getInstance();

            calendarStart.setTime(simpleDateFormat.parse(items.get(position).getStart()));

            calendarEnd.setTime(simpleDateFormat.parse(items.get(position).getEnd()));

            calendarStart.set(
                    Calendar.YEAR,
                    todayCalendar.get(Calendar.YEAR)
            );

            calendarStart.set(
                    Calendar.MONTH,
                    todayCalendar.get(Calendar.MONTH)
            );

            calendarStart.set(
                    Calendar.DAY_OF_YEAR,
                    todayCalendar.get(Calendar.DAY_OF_YEAR)
            );

            calendarEnd.set(
                    Calendar.YEAR,
                    todayCalendar.get(Calendar.YEAR)
            );

            calendarEnd.set(
                    Calendar.MONTH,
                    todayCalendar.get(Calendar.MONTH)
            );

            calendarEnd.set(
                    Calendar.DAY_OF_YEAR,
                    todayCalendar.get(Calendar.DAY_OF_YEAR)
            );

            Date startDate =
                    items.get(position).getDates().get(0);

            Calendar startDateCalendar =
                    Calendar.getInstance();

            startDateCalendar.setTime(startDate);

            // In hash mode the colour chain is course id to MD5 hex to 31-based string hash to low
            // 24 bits; the same course id always yields the same colour, and it uses the first
            // group only.
            item_row.setInt(R.id.rootCard, "setBackgroundColor", (hashColors) ? Color.parseColor(toHexColor(javaStringHash(md5Hex(items.get(position).getGroups().get(0))))) : itemColor);

            // The same background value is recomputed so the text colour matches whichever
            // background was set.
            int textColor =
                    contrastColor(
                            (hashColors) ?
                                    Color.parseColor(toHexColor(
                                            javaStringHash(
                                                    md5Hex(
                                                            items.get(position).getGroups().get(0)
                                                    )
                                            )
                                    )) :
                                    itemColor
                    );

            item_row.setTextColor(R.id.serverName, textColor);

            item_row.setTextColor(R.id.serverStatus, textColor);

            item_row.setTextColor(R.id.serverUrl, textColor);

            item_row.setTextColor(R.id.time, textColor);

            item_row.setTextColor(R.id.codename, textColor);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A fill-in intent is merged with the collection's pending intent template, so a tap on
        // the card delivers this reservation under the LessonDialog extra.
        Intent intent =
                new Intent();

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        intent.putExtra(LessonDialog.LESSON_EXTRA, reservation);

        item_row.setOnClickFillInIntent(R.id.rootCard, intent);

        return item_row;
    }

    /**
     * Every lesson of the day gets that day's date appended to its dates list, which getViewAt
     * reads at index 0; the four add helpers do the same thing for their own day.
     */
    private void addUpcomingDay(
            ReservationDay upcomingDay,
            List<Reservation> itemList
    ) {
        itemList.addAll(upcomingDay.getLessons());

        for (Reservation reservation : itemList) {
            reservation.getDates().add(upcomingDay.getDay());
        }
    }

    private void addOtherDay(
            ReservationDay otherDay,
            List<Reservation> itemList
    ) {
        itemList.addAll(otherDay.getLessons());

        for (Reservation reservation : itemList) {
            reservation.getDates().add(otherDay.getDay());
        }
    }

    private void addTodayItems(
            ReservationDay todaySchedule,
            List<Reservation> itemList
    ) {
        itemList.addAll(todaySchedule.getLessons());

        for (Reservation reservation : itemList) {
            reservation.getDates().add(todaySchedule.getDay());
        }
    }

    private void addTomorrowItems(
            ReservationDay tomorrowDay,
            List<Reservation> itemList
    ) {
        itemList.addAll(tomorrowDay.getLessons());

        for (Reservation reservation : itemList) {
            reservation.getDates().add(tomorrowDay.getDay());
        }
    }

    /**
     * Linear scan comparing ids with ==, so rooms are matched by id rather than by object; an
     * empty list returns false.
     */
    public boolean containsRoom(Room room, List<Room> addedRooms) {
        boolean roomAdded =
                false;

        for (Room addedRoom : addedRooms) {
            if (addedRoom.getId() == room.getId()) {
                roomAdded =
                        true;
            }
        }

        return roomAdded;
    }

    /**
     * Same id-based scan as containsRoom, used to avoid listing a teacher twice when several
     * groups share them.
     */
    public boolean containsTeacher(TeacherRecipient teacher, List<TeacherRecipient> teachers) {
        boolean teacherAdded =
                false;

        for (TeacherRecipient addedTeacher : teachers) {
            if (addedTeacher.getTeacherId() == teacher.getTeacherId()) {
                teacherAdded =
                        true;
            }
        }

        return teacherAdded;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Shown by the host while getViewAt is pending: the card layout with only the localised
        // loading text.
        final RemoteViews rv =
                new RemoteViews(
                        context.getPackageName(),
                        R.layout.widgetlessoncard
                );

        rv.setTextViewText(
                R.id.serverName,
                context.getString(R.string.wilma_loading)
        );

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same card layout, so one view type is enough.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions; since the list is rebuilt on each reload, an id names a slot, not a
        // particular lesson.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Last loaded timetable, replaced on each reload that finds saved data.
     */
    private SchoolSchedule schedule;

    /**
     * Profile taken from the widget config and passed with the account to scheduleDb when checking
     * for and loading data.
     */
    private ChildProfile filter;
}
