/*
 * Shows one week of the signed-in user's timetable as a list. From there the user can step between
 * weeks, jump to a term, print the week, or export a year of lessons into a device calendar.
 * loadSchedule asks the client for the shown week and a Monday-to-Saturday range. The schedule
 * callbacks store the timetable and its start date and then request the course list;
 * onCoursesLoaded rebuilds the adapter's items from both. currentWeekCalendar, scrollToToday and
 * autoScrolled are shared between the week buttons, term clicks and that rebuild. Session and
 * authorization failures lead through retry dialogs back into signIn, which refreshes the profile
 * and reloads the current week.
 */
package app.messages2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.wilma.WilmaClient2;
import app.wilma.adapters.ScheduleAdapter;
import app.wilma.adapters.TermAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.dialogs.LessonDialog;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.utility.CenterLayoutManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import account.AccountRepository;
import account.SyncConfig;
import account2.SchoolAccount;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.base.SignInActivity2;
import app.chat.ColorUtils;
import app.chat.LessonUtils;
import app.chat.WilmaFormUtils;
import app.chat.QuoteProvider;
import app.chat.ShowcasePrefs;
import app.chat.ThemeUtils;
import app.dialog.AppUtils;
import app.dialog.FragmentDialog;
import app.dialog.PrintAdapter;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.DateRange;
import app.model2.FormRole;
import app.model2.LoginResponse;
import app.model2.Quote;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.ReservationResult;
import app.model2.Role;
import app.model2.Room;
import app.model2.Schedule;
import app.model2.SchoolSchedule;
import app.model2.TeacherRecipient;
import app.session.SessionDialogs;
import app.sync.MigrationState;
import app.util.TermUtils;
import com.google.gson.Gson;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.CirclePromptFocal;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.CirclePromptBackground;
import mfa.MfaDialog;
import password.PasswordDialog;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInFragment;
import org.apache.commons.io.IOUtils;
import net.openid.appauth.AuthorizationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives results from the schedule client and taps from the day list and the term list. Setup
 * happens in onViewCreated, which binds every view before the first loadSchedule, because the
 * callbacks write to those views.
 */
public class ScheduleFragment extends OidcSignInFragment implements WilmaClient2.LessonsCallback, WilmaClient2.CourseCallback, ScheduleAdapter.EntryClickListener, TermAdapter.OnTermClickListener {
    private View contentLayout;
    private View termProgress;
    /**
     * Backing list handed to scheduleAdapter in onViewCreated, so clearing and refilling it in
     * onCoursesLoaded followed by notifyDataSetChanged is how the day list changes. Term header
     * entries and day entries are interleaved in display order.
     */
    private final List<ReservationResult> scheduleItems = new ArrayList<>();

    private View observationsProgress;
    private View errorLayout;
    private RecyclerView scheduleView;
    private ScheduleAdapter scheduleAdapter;
    private BroadcastReceiver messageReceiver;
    private ImageView previousWeekButton;
    private ImageView nextWeekButton;
    private CardView controlCard;
    private ImageView printButton;
    /**
     * Created by registerMessageReceiver. The new-calendar receiver in showCalendarPicker also
     * registers through it, so that path relies on onViewCreated having already run.
     */
    ReceiverRegistry receiverManager;
    private TextView weekNumberText;
    private ImageView addToCalendarButton;
    private RecyclerView termsList;
    private BottomSheetBehavior bottomSheet;
    private SwipeRefreshLayout swipeRefresh;
    private TermAdapter termsAdapter;
    /**
     * Set by onScheduleFetched or onScheduleLoaded. It is the base date for the weekday headers
     * built in onCoursesLoaded and the start of the 365-day window in syncFullSchedule.
     */
    private Date scheduleStartDate;
    final String logTag = getClass().getSimpleName();
    /**
     * The week being shown, normally snapped to its Monday. It is reset by loadSchedule(true),
     * moved one week by the arrow buttons and replaced by onTermClick.
     */
    private Calendar currentWeekCalendar;
    /**
     * Shown while a printable schedule is built; dismissed in onPdfReady or onError if it is still
     * showing.
     */
    FragmentDialog printProgressDialog;
    private Schedule schedule;
    private TextView noLessonsText;
    private View noLessonsLayout;
    /**
     * Set to the week of year on a sync load or term click and moved by one on each arrow tap.
     */
    int weekOffset = -1;
    private final List<Course> lessons = new ArrayList<>();
    private final List<DateRange> terms = new ArrayList<>();
    /**
     * scrollToToday makes the next rebuild scroll to the first term header it adds. autoScrolled
     * limits the automatic jump to the next week to once per fragment instance.
     */
    private boolean scrollToToday = false, autoScrolled = false;
    SchoolAccount accountId;
    WilmaClient2 scheduleApi;
    ChildProfile userSession;
    AccountRepository accountStore;
    private boolean unused = false;

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created. The granted map goes to onCalendarPermissionResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::onCalendarPermissionResult);

    /**
     * Single-course results are ignored; the list of courses arrives in onCoursesLoaded.
     */
    @Override
    public void onCourseLoaded(Course course, int requestId) {

    }

    /**
     * Gives every item of a spanCount-column grid the same gaps. With includeEdge, the outer edges
     * also get the full spacing. Spacing is split between neighbouring columns, so each inner gap
     * adds up to one spacing.
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Column index, assuming items fill rows left to right.
            int column = position % spanCount;

            if (includeEdge) {
                // Example with spanCount 2 and spacing 10: column 0 gets left 10 and right 5,
                // column 1 gets left 5 and right 10. Each outer edge is 10 and the middle gap is
                // 5+5. With spanCount 1, as used for the schedule list, left and right are both
                // the full spacing.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets a top gap. Every item already gets a bottom gap, so
                // adding top gaps to later rows would double the space between rows.
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges, the same example gives column 0 left 0 and right 5, and column 1
                // left 5 and right 0. Rows after the first are separated by a top gap only.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    /**
     * Inserts one calendar event per lesson of the day. Title: the group names with captions.
     * Location: the distinct rooms. Description: the distinct teachers followed by the
     * AppUtils.lessonCacheName marker. hasAlarm is copied into each event unchanged. The try block
     * is inside the loop, so a lesson whose start or end cannot be parsed as HH:mm is skipped and
     * the rest of the day is still written.
     */
    private void saveLessonsToCalendar(ReservationDay day, ContentResolver cr, int calID, int hasAlarm) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat shortFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        for (Reservation reservation : day.getLessons()) {
            String startStr = null, endStr = null;
            try {
                Date start = shortFormat.parse(reservation.getStart());
                Date end = shortFormat.parse(reservation.getEnd());
                // The parsed times carry only hours and minutes, so mergeTime moves them onto the
                // lesson's day before converting to epoch milliseconds.
                start = mergeTime(day.getDay(), start);
                end = mergeTime(day.getDay(), end);
                long startMillis = start.getTime();
                long endMillis = end.getTime();
                new StringBuilder().append("start: ").append(startMillis).append(", end: ").append(endMillis);
                startStr = format.format(start);
                endStr = format.format(end);
                new StringBuilder().append("start1: ").append(startStr).append(", end1: ").append(endStr);


                // Walks the reservation's groups once, building three strings at the same time: sb
                // for the title, sb1 for the rooms and sb2 for the teachers.
                int i = 0;
                StringBuilder sb = new StringBuilder();
                StringBuilder sb1 = new StringBuilder();
                String AND = getString(R.string.wilma_and);
                StringBuilder sb2 = new StringBuilder();
                List<TeacherRecipient> finalTeachers = new ArrayList<>();
                List<Room> finalRooms = new ArrayList<>();
                while (i < reservation.getGroups().size()) {
                    int j;
                    Course course = reservation.getGroups().get(i);
                    for (j = 0; j < course.getTeachers().size(); ++j) {
                        TeacherRecipient teacherRecipient = course.getTeachers().get(j);
                        // Teachers are deduplicated by teacher id across all groups, so a teacher
                        // shared by two groups is listed once.
                        if (!containsLesson(teacherRecipient, finalTeachers)) {
                            finalTeachers.add(teacherRecipient);
                        }
                    }
                    // The loop condition lets teacher names be written only on the last group's
                    // pass, when finalTeachers already holds every group's teachers. The names are
                    // joined with ", ".
                    for (j = 0; i == reservation.getGroups().size() - 1 && j < finalTeachers.size(); ++j) {
                        TeacherRecipient teacherRecipient = finalTeachers.get(j);
                        sb2.append(teacherRecipient.getTeacherName());
                        if (j != finalTeachers.size() - 1) {
                            sb2.append(", ");
                        }
                    }
                    sb.append(course.getCourseName());
                    sb.append(" ");
                    sb.append("(");
                    sb.append(course.getCaption());
                    sb.append(")");
                    // Separators for the title. Example with groups A, B and C: after A a comma is
                    // added, after B the localized "and", and nothing after C. That gives "A (a),B
                    // (b) and C (c)". With only two groups the result is "A (a) and B (b)".
                    if (i < reservation.getGroups().size() - 2) {
                        sb.append(",");
                    } else if (reservation.getGroups().indexOf(course) == reservation.getGroups().size() - 2) {
                        sb.append(" ");
                        sb.append(AND);
                        sb.append(" ");
                    }

                    // Rooms are deduplicated by room id. tmpRooms holds only the rooms this group
                    // adds, so each caption is appended once.
                    List<Room> tmpRooms = new ArrayList<>();
                    for (Room room : course.getRooms()) {
                        if (!containsTeacher(room, finalRooms)) {
                            finalRooms.add(room);
                            tmpRooms.add(room);
                        }
                    }

                    for (Room room : tmpRooms) {
                        // A comma goes before every room except the first one collected overall.
                        // Example: rooms R1 and R2 from the first group and R3 from the second
                        // give "R1, R2, R3".
                        if (finalRooms.indexOf(room) > 0) {
                            sb1.append(", ");
                        }
                        sb1.append(room.getCaption());
                    }
                    ++i;
                }

                StringBuilder descTeacher = new StringBuilder(getString(R.string.wilma_teachers_s) + ": ");
                descTeacher.append(sb2).append("\n");
                descTeacher.append("\n");
                descTeacher.append("----------").append("\n");
                descTeacher.append(getString(R.string.wilma_calendar_dont_modify)).append("\n");
                // syncEvents deletes any event in the chosen calendar whose description contains
                // this marker. Changing or dropping it would stop earlier exports from being
                // removed on the next export.
                descTeacher.append(AppUtils.lessonCacheName);

                ContentValues eventValues = new ContentValues();
                eventValues.put(CalendarContract.Events.CALENDAR_ID, calID);
                eventValues.put(CalendarContract.Events.EVENT_LOCATION, sb1.toString());
                eventValues.put(CalendarContract.Events.TITLE, sb.toString());
                eventValues.put(CalendarContract.Events.DTSTART, startMillis);
                eventValues.put(CalendarContract.Events.HAS_ALARM, hasAlarm);
                eventValues.put(CalendarContract.Events.DTEND, endMillis);
                eventValues.put(CalendarContract.Events.DESCRIPTION, descTeacher.toString());
                // Timed events inserted into the calendar provider need a time zone. The device
                // default matches the zone in which the start and end were computed.
                eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                cr.insert(Uri.parse("content://com.android.calendar/events"), eventValues);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns date's year, month and day with the hour, minute and second taken from time; the
     * milliseconds stay as in date. Example: a day at 00:00 combined with a parsed 08:15 gives
     * that day at 08:15:00.
     */
    private Date mergeTime(Date date, Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime(time);
        calendar.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.SECOND, calendarTime.get(Calendar.SECOND));
        return calendar.getTime();
    }

    /**
     * Exports lessons into calendar calID. An indeterminate dialog stays up while the client loads
     * the full schedule from now until scheduleStartDate plus 365 days. scheduleStartDate must
     * already be set by a schedule callback, or Calendar.setTime fails. Only onScheduleFetched and
     * onError of the callback below act on the result; both end by dismissing the dialog.
     */
    final void syncFullSchedule(ContentResolver cr, int calID) {
        final Date endDate;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(scheduleStartDate);
        calendar.add(Calendar.DAY_OF_YEAR, 365);
        endDate = calendar.getTime();
        FragmentDialog sheetDialog = new FragmentDialog.Builder(getActivity())
                .setProgressVisible(true).setTitle(getString(R.string.wilma_fetching_full_schedule))
                .setMessage(getString(R.string.wilma_may_take)).build();
        sheetDialog.show();
        sheetDialog.getProgressBar().setIndeterminate(true);
        scheduleApi.loadFullSchedule(new WilmaClient2.LessonsCallback() {

            private static void dismissDialog(FragmentDialog sheetDialog) {
                sheetDialog.getDialog().dismiss();
            }

            // Removes earlier exported lessons from the calendar and writes the whole schedule again
            private void syncEvents(ContentResolver cr, int calID, SchoolSchedule schoolSchedule, Handler mainThreadHandler, FragmentDialog sheetDialog) {
                Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI,
                        new String[]{
                                CalendarContract.Calendars._ID,
                                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                                CalendarContract.Calendars._SYNC_ID,
                                CalendarContract.Calendars.ACCOUNT_TYPE
                        }, CalendarContract.Calendars._ID + "=?",
                        new String[]{String.valueOf(calID)}, null);

                // An empty cursor means no calendar with that id exists. Nothing is deleted or
                // written in that case, but the dialog is still dismissed below.
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    String logstr = logTag;
                    new Gson().toJson(cur.getColumnNames());
                    // Compares the calendar's account type with SyncConfig.syncAuthority. Either
                    // branch then deletes, one by one, the events of this calendar whose
                    // description carries the export marker.
                    if (cur.getString(cur.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE)).equals(SyncConfig.syncAuthority)) {
                        Cursor cur2 = cr.query(CalendarContract.Events.CONTENT_URI, null,
                                CalendarContract.Events.CALENDAR_ID + "=?",
                                new String[]{String.valueOf(calID)},
                                null);
                        if (cur2.moveToFirst())
                            do {
                                String readDesc = cur2.getString(cur2.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                                Uri deleteUri = null;
                                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(cur2.getString(cur2.getColumnIndex(CalendarContract.Events._ID))));
                                // Events without the marker are left alone, so the user's own
                                // entries in the same calendar survive a re-export.
                                if (readDesc != null && readDesc.contains(AppUtils.lessonCacheName)) {
                                    cr.delete(deleteUri, null, null);
                                }
                            } while (cur2.moveToNext());
                    } else {
                        Cursor cur2 = cr.query(CalendarContract.Events.CONTENT_URI, null,
                                CalendarContract.Events.CALENDAR_ID + "=?",
                                new String[]{String.valueOf(calID)},
                                null);
                        if (cur2.moveToFirst())
                            do {
                                String readDesc = cur2.getString(cur2.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                                Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(cur2.getString(cur2.getColumnIndex(CalendarContract.Events._ID))));
                                if (readDesc != null && readDesc.contains(AppUtils.lessonCacheName)) {
                                    cr.delete(deleteUri, null, null);
                                }
                            } while (cur2.moveToNext());
                    }
                    // After the old exports are gone, every fetched day is written with alarms off
                    // (hasAlarm 0).
                    for (ReservationDay schedule : schoolSchedule.getScheduleDays()) {
                        saveLessonsToCalendar(schedule, cr, calID, 0);
                    }
                }
                // This method runs on the executor thread, so the dialog is dismissed through a
                // handler on the main looper.
                mainThreadHandler.post(() -> dismissDialog(sheetDialog));
            }

            @Override
            public void onSchoolScheduleLoaded(SchoolSchedule schedule, int requestId) {

            }

            @Override
            public void onScheduleFetched(SchoolSchedule schedule, int requestId) {
                // The deletions and inserts go through the content resolver on a separate
                // single-thread executor. Only the dismissal is posted back to the main thread.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                executorService.execute(() -> syncEvents(cr, calID, schedule, mainThreadHandler, sheetDialog));
            }

            @Override
            public void onTermsLoaded(Schedule schedule, Date endDate, int requestId) {

            }

            @Override
            public void onPdfReady(final InputStream file, final Date endDate, int requestId) {

            }

            @Override
            public void onError(HashMap<String, String> result, int requestId) {
                sheetDialog.getDialog().dismiss();
            }

            @Override
            public void onScheduleLoaded(Schedule schedule, Date endDate, int requestId) {

            }
        }, userSession.getWilmaServerUrl(), userSession.getCookies(), userSession.toFormRole(),
                new Date(), endDate);
    }

    /**
     * Lists every calendar on the device as "display name - owner account". Picking one starts
     * syncFullSchedule for that calendar's id. The create button asks for a name, requests an
     * expedited manual sync for the current account with the name under "new_calendar", and waits
     * for a broadcast carrying "calID" before exporting into that calendar. Callers reach this
     * only after the permission check in requestCalendarPermission or onCalendarPermissionResult.
     */
    @SuppressLint("MissingPermission")
    private void showCalendarPicker() {
        final ContentResolver cr = getContext().getContentResolver();
        int[] calIDs;

        Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.OWNER_ACCOUNT,
                        CalendarContract.Calendars.ACCOUNT_NAME
                }, null, null, null);
        // When the cursor is null or empty these stay empty: the dialog then shows no choices, but
        // the create button still works.
        String[] cals = new String[0];
        calIDs = new int[0];
        if (cur != null) {
            new StringBuilder().append("CURSORCOUNT: ").append(cur.getCount());
        }
        if (cur != null && cur.moveToFirst()) {
            int count = cur.getCount();
            cals = new String[count];
            calIDs = new int[cur.getCount()];
            for (int i = 0; i < count; i++) {
                // Columns follow the projection above: 0 is _ID, 1 the display name, 2 the owner
                // account.
                calIDs[i] = cur.getInt(0);
                String calName = cur.getString(2);
                cals[i] = (cur.getString(1) + " - " + calName);
                cur.moveToNext();
            }
        }
        final MaterialAlertDialogBuilder calendarSelectDialog = new MaterialAlertDialogBuilder(getActivity());
        calendarSelectDialog.setTitle(R.string.wilma_select_calendar);
        // calIDs is reassigned above, so the listener needs this final copy to capture it. The
        // index which selects from both arrays in the same cursor order.
        final int[] finalCalIDs = calIDs;
        calendarSelectDialog.setSingleChoiceItems(cals, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                syncFullSchedule(cr, finalCalIDs[which]);
                dialog.cancel();
            }
        });
        calendarSelectDialog.setPositiveButton(R.string.wilma_create_calendar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final MaterialAlertDialogBuilder createCalDialog = new MaterialAlertDialogBuilder(getActivity());
                createCalDialog.setTitle(R.string.wilma_create_calendar);
                final EditText editText = new EditText(getActivity());
                editText.setHint(R.string.calendar_name);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                createCalDialog.setView(editText);
                createCalDialog.setPositiveButton(R.string.wilma_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Bundle settingsBundle = new Bundle();

                        settingsBundle.putBoolean(
                                ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        settingsBundle.putBoolean(
                                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        // The typed name travels with the sync request; the broadcast handled
                        // below reports the id of the calendar that was added.
                        settingsBundle.putString("new_calendar", editText.getText().toString());

                        ContentResolver.requestSync(accountStore.getCurrentAccount().getAccount(), SyncConfig.packageName, settingsBundle);

                        // Starts the full sync once the sync adapter reports the new calendar
                        BroadcastReceiver mReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String logstr = logTag;
                                if (intent.hasExtra("calID")) {
                                    // The default 0 is never used, because the extra was checked
                                    // just before.
                                    syncFullSchedule(cr, intent.getIntExtra("calID", 0));
                                }
                            }
                        };

                        IntentFilter intentFilter = new IntentFilter("com.example.alrara.wcal.ADDED");
                        if (receiverManager.isRegistered(mReceiver)) {
                            receiverManager.unregister(mReceiver);
                        }
                        // Registered through the shared registry, under the action name in the
                        // filter above.
                        receiverManager.register(mReceiver, intentFilter);
                    }
                });
                createCalDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                createCalDialog.show();
            }
        });
        calendarSelectDialog.create().show();
        // The cursor is closed only after its rows have been copied into cals and calIDs, which
        // the dialog keeps using.
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Runs on every adapter change, through the observer set in onViewCreated. It switches between
     * the list and the empty message, puts the shown week number into that message and binds a new
     * random quote each time.
     */
    private void updateEmptyState() {
        noLessonsLayout.setVisibility(scheduleAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        scheduleView.setVisibility(scheduleAdapter.getItemCount() != 0 ? View.VISIBLE : View.GONE);
        noLessonsText.setText(getString(R.string.wilma_no_lessons_week, String.valueOf(currentWeekCalendar.get(Calendar.WEEK_OF_YEAR))));
        bindQuote(noLessonsLayout);
    }

    /**
     * Shows a one-time tap-target prompt on the control card, themed with colorPrimaryDark. Text
     * is white when that colour is light and black otherwise; the focal colour is black in dark
     * mode and white otherwise. When the prompt reports state value 6, the showcase is recorded as
     * shown so it does not appear again.
     */
    private void showShowcase() {
        if (!ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.scheduleCtrlCardId, getContext())) {
            int color1 = 0;
            int color2 = 0;
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int color = typedValue.data;
            if (ColorUtils.isLight(color)) {
                color1 = Color.WHITE;
            } else {
                color1 = Color.BLACK;
            }
            if (ThemeUtils.isDarkMode(getContext())) {
                color2 = Color.BLACK;
            } else {
                color2 = Color.WHITE;
            }
            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(controlCard)
                    .setPrimaryTextColour(color1)
                    .setSecondaryTextColour(color1)
                    .setFocalColour(color2)
                    .setPrimaryText(getString(R.string.showcase_schedule_ctrlcard))
                    .setSecondaryText(getString(R.string.showcase_schedule_ctrlcard_msg))
                    .setBackgroundColour(color)
                    .setPromptFocal(new CirclePromptFocal())
                    .setPromptBackground(new CirclePromptBackground())
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {

                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt guide, int current) {
                            if (current == 6) {
                                String id = ShowcasePrefs.ShowcaseIds.scheduleCtrlCardId;
                                ShowcasePrefs.markShowcaseShown(id, getContext());
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Always converts a fixed 5dp to whole pixels. Example: density 2.0 gives 10px; density 2.625
     * gives 13.125, rounded to 13.
     */
    public static int dpToPx(Context context) {
        float dp = 5f;
        float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return Math.round(fpixels);
    }

    /**
     * Unregisters a receiver left from an earlier call before making a new registry, so a
     * recreated view does not keep two listeners. A NEW_MESSAGE broadcast with a "message" extra
     * shows a snackbar for 5600 ms. Its action opens MessageViewer with all of the broadcast's
     * extras.
     */
    private void registerMessageReceiver() {
        if (messageReceiver != null && receiverManager != null && receiverManager.isRegistered(messageReceiver))
            receiverManager.unregister(messageReceiver);
        receiverManager = new ReceiverRegistry(getActivity());
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context localContext, final Intent callbackIntent) {
                if (callbackIntent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(),
                            getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent messageIntent = new Intent(getActivity(), MessageViewer.class);
                                    messageIntent.putExtras(callbackIntent);
                                    startActivity(messageIntent);
                                }
                            }, 5600);
                }

            }
        };
        IntentFilter intentFilter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        receiverManager.register(messageReceiver, intentFilter);
    }

    private void onCalendarPermissionResult(Map<String, Boolean> result) {
        // Only WRITE_CALENDAR decides. An absent entry or false counts as denied and shows a 2000
        // ms snackbar instead of the picker.
        boolean granted = result.get(Manifest.permission.WRITE_CALENDAR) == Boolean.TRUE;
        if (granted) {
            showCalendarPicker();
        } else {
            AppUtils.showSnackbar(getView(), getString(R.string.wilma_calendar_permission_error), 2000);
        }
    }


    /**
     * Sorts newest start first: for starts E earlier than L, the result is L.compareTo(E) > 0, so
     * E is placed after L. Any null range or null start compares as equal and keeps its relative
     * position.
     */
    private static int compareByDateDesc(DateRange t1, DateRange t2) {
        if (t1 == null || t2 == null || t1.getStartDate() == null || t2.getStartDate() == null)
            return 0;
        return t2.getStartDate().compareTo(t1.getStartDate());
    }

    /**
     * Pull-to-refresh reloads the week already shown, with the swipe indicator instead of the
     * full-screen progress.
     */
    private void refreshSchedule() {
        loadSchedule(false);
    }

    /**
     * Opens the picker when either calendar permission is already granted; otherwise asks for
     * both. The View parameter exists so this can be the button's click listener.
     */
    private void requestCalendarPermission(View view) {
        boolean hasWrite = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasRead = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;

        if (hasWrite || hasRead) {
            showCalendarPicker();
        } else {
            permissionLauncher.launch(new String[]{
                    Manifest.permission.WRITE_CALENDAR,
                    Manifest.permission.READ_CALENDAR
            });
        }
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ScheduleFragment() {
    }

    public static ScheduleFragment newInstance() {
        ScheduleFragment fragment = new ScheduleFragment();
        return fragment;
    }

    /**
     * Stores the new authorization state for this account before checking the session again with
     * it.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState tokens) {
        accountStore.setAuthState(accountId, tokens);
        signIn();
    }

    /**
     * Shows a progress sheet that cannot be cancelled while the account store checks the session.
     * On success: the form fields are written, the cookies are saved under
     * AuthenticatorService.allKeys[5], the profile is rebuilt and the current week is reloaded
     * from scratch. On failure, the retry dialog's choices are: sign in again, save a new password
     * and retry, restart the browser sign-in, or ask for a password and then reload.
     */
    final void signIn() {
        SheetDialog.Builder alertDialogBuilder = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity()).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog dialog = alertDialogBuilder.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait)).build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        accountStore.checkSession(accountId, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int code) {
                WilmaFormUtils.writeFormFields(response, accountStore, new RoleStore(getContext()));
                dialog.getDialog().dismiss();
                // The cookies are saved before the profile is rebuilt from the account store.
                accountStore.putUserData(AuthenticatorService.allKeys[5], cookies, accountId);
                userSession = accountStore.getMergedCurrentProfile();
                loadSchedule(true);
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }

            @Override
            public void onError(HashMap<String, String> result, int requestId) {
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(getActivity(), result, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        signIn();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountStore.setPassword(password, accountId);
                        signIn();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(accountStore.getSettings(accountId));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                userSession = accountStore.buildProfile(accountId);
                                loadSchedule(true);
                            }
                        }, accountId);
                    }
                });
            }
        });
    }

    /**
     * Returns true when any room in list has the same id as the given room; returns false for an
     * empty list. Used to deduplicate rooms despite its name.
     */
    private boolean containsTeacher(final Room teacher, final List<Room> list) {
        boolean result = false;
        for (Room object : list) {
            if (object.getId() == teacher.getId())
                result = true;
        }
        return result;
    }

    /**
     * Same calendar day in the default time zone: both day of year and year must match.
     */
    private boolean isSameDay(Date date, Date date1) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar1 = Calendar.getInstance();
        calendar.setTime(date);
        calendar1.setTime(date1);
        return calendar.get(Calendar.DAY_OF_YEAR) == calendar1.get(Calendar.DAY_OF_YEAR) &&
                calendar.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR);

    }

    /**
     * Writes the header with the week number and the Monday-to-Sunday range of the shown week, for
     * example "week N, dd.MM – dd.MM". It then scrolls the term list to the first term containing
     * today and sets the click listeners of the four buttons again. Because onCoursesLoaded calls
     * this on every rebuild, the listeners are rebound each time.
     */
    private void updateWeekView() {
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setFirstDayOfWeek(Calendar.MONDAY);
        calendarStart.setTime(currentWeekCalendar.getTime());
        // With Monday as first day of the week, setting DAY_OF_WEEK stays inside the same
        // Monday-based week, so the end date is six days after the start.
        calendarStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setFirstDayOfWeek(Calendar.MONDAY);
        calendarEnd.setTime(currentWeekCalendar.getTime());
        calendarEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        if (currentWeekCalendar == null)
            currentWeekCalendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM", Locale.getDefault());
        weekNumberText.setText(getString(R.string.wilma_lessons_week,
                String.valueOf(currentWeekCalendar.get(Calendar.WEEK_OF_YEAR)),
                format.format(calendarStart.getTime()),
                format.format(calendarEnd.getTime())));

        for (DateRange dateRange : terms) {
            if (dateRange.getStartDate() == null || dateRange.getEndDate() == null) {
                continue;
            }
            // Uses today, not the shown week, so the term list keeps pointing at the current term
            // while the user browses other weeks. Terms with a missing start or end are skipped.
            if (AppUtils.isDateInRange(new Date(), dateRange.getStartDate(), dateRange.getEndDate())) {
                termsList.smoothScrollToPosition(terms.indexOf(dateRange));
                break;
            }
        }
        termsAdapter.notifyDataSetChanged();

        previousWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three buttons are disabled until onCoursesLoaded enables them again, so a
                // second tap cannot start an overlapping load.
                previousWeekButton.setClickable(false);
                previousWeekButton.setFocusable(false);
                printButton.setClickable(false);
                printButton.setFocusable(false);
                nextWeekButton.setClickable(false);
                nextWeekButton.setFocusable(false);
                currentWeekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
                // Moves back one week and then snaps to that week's Monday, the date loadSchedule
                // sends.
                currentWeekCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                currentWeekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                weekOffset = weekOffset - 1;
                // With this false, the rebuild does not treat a term header as the scroll target.
                scrollToToday = false;
                loadSchedule(false);
            }
        });
        nextWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousWeekButton.setClickable(false);
                previousWeekButton.setFocusable(false);
                printButton.setClickable(false);
                printButton.setFocusable(false);
                nextWeekButton.setClickable(false);
                nextWeekButton.setFocusable(false);
                currentWeekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
                // The same steps as the previous-week button, one week forward. This listener is
                // also run by performClick in onCoursesLoaded.
                currentWeekCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                currentWeekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                weekOffset = weekOffset + 1;
                scrollToToday = false;
                loadSchedule(false);
            }
        });
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for two choices, one dialog after the other: colour (0 monochrome, 1
                // coloured) and size. It then requests a printable schedule for the Monday of the
                // shown week. The PDF arrives in onPdfReady; failures go to onError, which also
                // closes the progress dialog.
                CharSequence[] colorType = new CharSequence[]{
                        getString(R.string.wilma_monochrome), getString(R.string.wilma_colored)
                };
                // A one-element array, so the nested listener can store the chosen colour index.
                final int[] selectedColorType = {-1};
                MaterialAlertDialogBuilder printSizeSelectDialog;
                printSizeSelectDialog = new MaterialAlertDialogBuilder(getActivity());
                printSizeSelectDialog.setTitle(getString(R.string.wilma_select_color_print));
                printSizeSelectDialog.setItems(colorType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selectedColorType[0] = i;
                        CharSequence[] printSizeNames = new CharSequence[]{
                                getString(R.string.wilma_half_size), getString(R.string.wilma_full_size)
                        };
                        MaterialAlertDialogBuilder printSizeSelectDialog;
                        printSizeSelectDialog = new MaterialAlertDialogBuilder(getActivity());
                        printSizeSelectDialog.setTitle(getString(R.string.wilma_select_size));
                        printSizeSelectDialog.setItems(printSizeNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                String printSizeString = "";

                                // Index 1 sends "full"; any other choice sends "half".
                                if (which == 1) {
                                    printSizeString = "full";
                                } else {
                                    printSizeString = "half";
                                }

                                FragmentDialog.Builder alertDialogBuilder = new FragmentDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle(getString(R.string.wilma_building_printable))
                                        .setMessage(getString(R.string.wilma_please_wait)).setProgressVisible(true);
                                printProgressDialog = alertDialogBuilder.build().show();
                                if (printProgressDialog != null)
                                    printProgressDialog.getProgressBar().setIndeterminate(true);
                                Calendar calendar = Calendar.getInstance();
                                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                                calendar.setTime(currentWeekCalendar.getTime());
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

                                scheduleApi.loadPrintableSchedule(ScheduleFragment.this, printSizeString, selectedColorType[0], calendar.getTime(), userSession.getWilmaServerUrl(), userSession.getCookies());
                            }
                        });
                        printSizeSelectDialog.create().show();
                    }
                });
                printSizeSelectDialog.create().show();
            }
        });
        addToCalendarButton.setOnClickListener(this::requestCalendarPermission);
        new StringBuilder().append("Current week: ").append(weekOffset);
    }

    /**
     * Reloads the shown week. sync true resets the view to this week's Monday behind the
     * full-screen progress; sync false keeps the chosen week and shows the swipe indicator. Both
     * client requests report back to this fragment's callbacks, which lead to onCoursesLoaded.
     */
    final void loadSchedule(boolean sync) {
        String roleId = accountStore.getUserValue(accountId, 0);
        int unitId = Integer.valueOf(accountStore.getUserValue(accountId, 1));
        int scheduleId = Integer.valueOf(accountStore.getUserValue(accountId, 2));
        List<Role> roles = accountStore.getChildren(accountId);
        String formKey;
        if (roles.isEmpty()) {
            formKey = accountStore.getUserValue(accountId, 3);
        } else {
            String rolePojo = accountStore.getUserValue(accountId, 10);
            if (rolePojo.equals("null")) {
                formKey = roles.get(0).getFormKey();
            } else {
                Role role = new Gson().fromJson(rolePojo, Role.class);
                formKey = role.getFormKey();
            }
        }
        FormRole session = new FormRole(roleId, unitId, scheduleId, formKey);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM", Locale.getDefault());
        if (sync) {
            observationsProgress.setVisibility(View.VISIBLE);
            currentWeekCalendar = Calendar.getInstance();
            currentWeekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
            currentWeekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            weekOffset = currentWeekCalendar.get(Calendar.WEEK_OF_YEAR);
        } else {
            swipeRefresh.setRefreshing(true);
        }
        // The second request covers the shown week's date through Monday plus five days, which is
        // Saturday of that week.
        scheduleApi.loadWeekSchedule(this, userSession.getWilmaServerUrl(), currentWeekCalendar.getTime(), userSession.getCookies());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentWeekCalendar.getTime());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.add(Calendar.DATE, 5);
        new StringBuilder().append("sync to date: ").append(format.format(calendar.getTime()));
        scheduleApi.loadScheduleRange(this, userSession.getWilmaServerUrl(), currentWeekCalendar.getTime(), calendar.getTime(), userSession.getCookies());
    }


    /**
     * Returns true when any entry in list has the same teacher id; returns false for an empty
     * list. Used to deduplicate teachers across groups.
     */
    private boolean containsLesson(final TeacherRecipient object, final List<TeacherRecipient> list) {
        boolean result = false;
        for (TeacherRecipient object2 : list) {
            if (object2.getTeacherId() == object.getTeacherId())
                result = true;
        }
        return result;
    }


    /**
     * Fills the quote and author views inside the given layout with a random quote from
     * QuoteProvider.
     */
    private void bindQuote(View view) {
        TextView quoteView = view.findViewById(R.id.quote);
        TextView quotewriter = view.findViewById(R.id.quotewriter);
        Quote quote = QuoteProvider.randomQuote(getContext());
        quoteView.setText(quote.getText());
        quotewriter.setText(getString(R.string.wilma_quote_maker, quote.getAuthor()));
    }

    /**
     * Collapses the sheet and jumps to the Monday of the week in which the tapped term starts.
     * scrollToToday makes the rebuild scroll to that term's header.
     */
    @Override
    public void onTermClick(int position, DateRange dateRange) {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        currentWeekCalendar = Calendar.getInstance();
        currentWeekCalendar.setTime(dateRange.getStartDate());
        currentWeekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        currentWeekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        weekOffset = currentWeekCalendar.get(Calendar.WEEK_OF_YEAR);
        scrollToToday = true;
        loadSchedule(false);
    }

    /**
     * Rebuilds the day list. schedule and scheduleStartDate must already have been set by
     * onScheduleFetched or onScheduleLoaded. It also ends whichever progress indicator is up,
     * enables the week and print buttons again, and may jump once to the next week when none of
     * the shown week's days lie ahead.
     */
    @Override
    public void onCoursesLoaded(List<Course> lessons, int requestId) {
        this.lessons.clear();
        this.lessons.addAll(lessons);
        if (observationsProgress.getVisibility() == View.VISIBLE) {
            observationsProgress.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
        swipeRefresh.setRefreshing(false);
        new StringBuilder().append("Schedule items: ").append(schedule.getReservations().size());
        // Cleared before regrouping; scheduleAdapter holds this same list.
        scheduleItems.clear();
        previousWeekButton.setClickable(true);
        previousWeekButton.setFocusable(true);
        nextWeekButton.setClickable(true);
        nextWeekButton.setFocusable(true);
        printButton.setClickable(true);
        printButton.setFocusable(true);
        new Gson().toJson(schedule.getReservations());
        int i = 1;
        HashMap<Integer, List<Reservation>> results = new HashMap<>();
        // Sorts the schedule's terms newest first, in place, before they are matched to days
        // below.
        Collections.sort(schedule.getTerms(), (t1, t2) -> compareByDateDesc(t1, t2));
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        int scrollTo = 0;
        // Groups the reservations by weekday (1..7) and puts term headers before the day they start on
        do {
            boolean canContinue = false;
            for (Reservation schedule : schedule.getReservations()) {
                if (schedule.getDay() == i) {
                    if (!results.containsKey(i)) {
                        List<Reservation> arrayList = new ArrayList<>();
                        arrayList.add(schedule);
                        results.put(i, arrayList);
                    } else {
                        results.get(i).add(schedule);
                    }
                    canContinue = true;
                }
            }
            if (canContinue) {
                Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(scheduleStartDate);
                // Adding one maps the reservation day onto Calendar's numbering: day 1 becomes
                // Calendar.MONDAY (2), day 2 becomes TUESDAY (3), and so on. The date is taken
                // within the week of scheduleStartDate.
                dateCal.set(Calendar.DAY_OF_WEEK, i + 1);
                // When the schedule carries no terms, the list loaded for the term picker is used
                // instead.
                if (schedule.getTerms().isEmpty()) {
                    schedule.setTerms(terms);
                }
                for (DateRange dateRange : schedule.getTerms()) {
                    if (dateRange != null) {
                        if (dateRange.getStartDate() != null) {
                            if (isSameDay(dateCal.getTime(), dateRange.getStartDate())) {
                                scheduleItems.add(new ReservationResult(ReservationResult.defaultType, dateRange));
                                if (scrollToToday) {
                                    // scrollTo becomes the size right after the header is added.
                                    // That is the index the day entry appended just below will
                                    // take. Only the first matching header sets it.
                                    scrollTo = scheduleItems.size();
                                    if (i < 1) {
                                        scrollTo--;
                                    }
                                    scrollToToday = false;
                                }
                            }
                        }
                    }
                }
                scheduleItems.add(new ReservationResult(results.get(i), dateCal.getTime()));
            }
            i++;
        } while (i != 8);
        updateWeekView();
        scheduleAdapter.notifyDataSetChanged();
        // Scrolls to the entry chosen above, or to the top when no term header was the target.
        scheduleView.smoothScrollToPosition(scrollTo);

        boolean startsWithToday = false, hasClasses = false;
        int futureLessonCount = 0;
        // Checks the entries whose id equals ReservationResult.defaultId. Today's entry is
        // scrolled to. It counts as ahead when LessonUtils.filterLessons leaves lessons; otherwise
        // hasClasses is set. Any entry whose timestamp is later than now also counts as ahead.
        for (ReservationResult item : scheduleItems) {
            int position = scheduleItems.indexOf(item);
            if (item.getId() == ReservationResult.defaultId) {
                Date todayDate = new Date();
                if (isSameDay(item.getTimeStamp(), todayDate)) {
                    List<Reservation> classes = LessonUtils.filterLessons(new ArrayList<>(item.getReservationList()));
                    scheduleView.scrollToPosition(position);
                    if (classes.isEmpty()) {
                        hasClasses = true;
                    } else {
                        futureLessonCount++;
                    }
                    startsWithToday = true;
                } else if (item.getTimeStamp().getTime() > new Date().getTime()) {
                    futureLessonCount++;
                }
            }
        }
        // Nothing left this week: move to the next week once
        if (!scheduleItems.isEmpty() && futureLessonCount < 1 && (hasClasses || !startsWithToday)) {
            if (!autoScrolled) {
                nextWeekButton.performClick();
                autoScrolled = true;
                contentLayout.setVisibility(View.GONE);
                observationsProgress.setVisibility(View.VISIBLE);
                return;
            }
        }
        showShowcase();
    }

    /**
     * Opens the lesson dialog. If the reservation has groups, they are replaced with the full
     * Course from the loaded course list whose id matches the first group's id. The reservation
     * object is changed in place before it is put into the intent.
     */
    @Override
    public void onEntryClick(int position, Reservation reservation) {
        Intent intent = new Intent(getContext(), LessonDialog.class);
        for (Course course : lessons) {
            if (!reservation.getGroups().isEmpty()) {
                if (course.getCourseId() == reservation.getGroups().get(0).getCourseId()) {
                    reservation.getGroups().clear();
                    reservation.getGroups().add(course);
                }
            }
        }
        intent.putExtra(LessonDialog.LESSON_EXTRA, reservation);
        startActivity(intent);
    }

    /**
     * Does nothing once the fragment is detached from its activity. Otherwise it closes any print
     * progress, hides both the progress and the content, and lets SessionDialogs show the error in
     * errorLayout. Its callbacks reload this week, sign in again, save a password, restart the
     * browser sign-in, or ask for a password before reloading.
     */
    @Override
    public void onError(HashMap<String, String> result, int requestId) {
        if (getActivity() != null) {
            if (printProgressDialog != null)
                if (printProgressDialog.getDialog().isShowing()) {
                    printProgressDialog.getDialog().dismiss();
                }
            observationsProgress.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            SessionDialogs.handleForcedSessionResult(getChildFragmentManager(), errorLayout, result, new SessionDialogs.SessionCallback() {
                @Override
                public void onRetry(View view) {
                    loadSchedule(true);
                }

                @Override
                public void onSuccess() {
                    signIn();
                }

                @Override
                public void onPasswordEntered(String password) {
                    accountStore.setPassword(password, accountStore.getCurrentAccount());
                    signIn();
                }

                @Override
                public void onRedirect() {
                    startSignIn(accountStore.getSettings(accountStore.getCurrentAccount()));
                }

                @Override
                public void onScheduleMissing() {
                    PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                        @Override
                        public void onCancelled() {

                        }

                        @Override
                        public void onSuccess() {
                            userSession = accountStore.getMergedCurrentProfile();
                            loadSchedule(true);
                        }
                    }, accountId);
                }
            });
        }
    }

    /**
     * Replaces the term list with the terms grouped by TermUtils and hides the term loading
     * indicator.
     */
    @Override
    public void onTermsLoaded(Schedule schedule, Date scheduleDate, int requestId) {
        terms.clear();
        List<DateRange> grouped = TermUtils.groupByTerm(getContext(), schedule.getTerms());
        terms.addAll(grouped);
        termsAdapter.notifyDataSetChanged();
        termProgress.setVisibility(View.GONE);
    }

    /**
     * Writes the PDF stream to a cache file with a fresh random name, so earlier files are never
     * overwritten. It then hands that file to the system print service. If the copy fails, the
     * error is printed and printing is still attempted. The print manager is looked up through the
     * activity's app context when it has one, and through the fragment's context otherwise.
     */
    @Override
    public void onPdfReady(InputStream file, Date scheduleStartDate, int requestId) {
        if (printProgressDialog != null)
            if (printProgressDialog.getDialog().isShowing()) {
                printProgressDialog.getDialog().dismiss();
            }
        String fileName = "alrara-schedule-" + UUID.randomUUID() + ".pdf";
        try {
            FileOutputStream output = new FileOutputStream(new File(getContext().getCacheDir(), fileName));
            IOUtils.copy(file, output);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SignInActivity2 fab = (SignInActivity2) getActivity();
        Context context = null;
        if (fab == null) {
            context = getContext();
        } else {
            if (fab.getAppContext() == null) {
                context = getContext();
            } else {
                context = fab.getAppContext();
            }
        }
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        try {
            // The path is built from the same cache directory and file name used for writing
            // above.
            PrintAdapter printAdapter = new PrintAdapter(getContext(), getContext().getCacheDir() + "/" + fileName);
            printManager.print(getString(R.string.wilma_schedule_print), printAdapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the fetched terms for the term list, turns the response into a week timetable and keeps
     * its start date. It then requests the courses, which lead to onCoursesLoaded.
     */
    @Override
    public void onScheduleFetched(SchoolSchedule schedule, int requestId) {
        terms.clear();
        terms.addAll(schedule.getTerms());
        termsAdapter.notifyDataSetChanged();
        termProgress.setVisibility(View.GONE);
        this.schedule = schedule.buildTimetable();
        scheduleStartDate = this.schedule.getScheduleDate();
        scheduleApi.loadCourses(this, userSession.getWilmaServerUrl(), userSession.getCookies());
    }

    @Override
    public void onSchoolScheduleLoaded(SchoolSchedule schedule, int requestId) {

    }

    /**
     * Takes the timetable and start date as delivered, without changing the term list, then
     * requests the courses just as onScheduleFetched does.
     */
    @Override
    public void onScheduleLoaded(Schedule schedule, Date scheduleDate, int requestId) {
        new Gson().toJson(schedule.getTerms());
        this.schedule = schedule;
        this.scheduleStartDate = scheduleDate;
        scheduleApi.loadCourses(this, userSession.getWilmaServerUrl(), userSession.getCookies());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_page, container, false);
    }

    /**
     * Unregisters the new-message receiver only when it and its registry exist and it is still
     * registered.
     */
    @Override
    public void onDestroy() {
        if (messageReceiver != null) {
            if (receiverManager != null) {
                if (receiverManager.isRegistered(messageReceiver)) {
                    receiverManager.unregister(messageReceiver);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Order matters: the client, account store and profile come first, then every view and adapter
     * is bound. Only after that does the first loadSchedule(true) run, because its callbacks write
     * to those views. The message receiver is registered last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_timetable_title);
        }
        scheduleApi = WilmaClient2.getInstance(getContext());
        accountStore = AccountRepository.getInstance(getContext());
        userSession = accountStore.getMergedCurrentProfile();

        observationsProgress = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorLayout = view.findViewById(R.id.errorLayout);
        contentLayout = view.findViewById(R.id.content);
        noLessonsText = view.findViewById(R.id.noLessonsText);
        scheduleView = view.findViewById(R.id.scheduleView);
        termProgress = view.findViewById(R.id.termProgress);
        noLessonsLayout = view.findViewById(R.id.noLessonsLayout);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        accountId = accountStore.getCurrentAccount();
        // User value 6 holds a JSON MigrationState; its shown flag is passed to the schedule
        // adapter.
        MigrationState migrationState = new Gson().fromJson(accountStore.getUserValue(accountId, 6), MigrationState.class);
        scheduleAdapter = new ScheduleAdapter(getContext(), scheduleItems, this, migrationState.getShown());
        weekNumberText = view.findViewById(R.id.weekNumber);
        previousWeekButton = view.findViewById(R.id.previousWeek);
        nextWeekButton = view.findViewById(R.id.nextWeek);
        printButton = view.findViewById(R.id.printSchedule);
        addToCalendarButton = view.findViewById(R.id.addToCalendar);
        termsList = view.findViewById(R.id.termsList);
        terms.clear();
        termsAdapter = new TermAdapter(getContext(), terms, this);
        termsList.setAdapter(termsAdapter);
        termsList.setLayoutManager(new CenterLayoutManager(getContext()));

        // Every change to the list, a full refresh, an insert or a removal, refreshes the empty
        // state.
        scheduleAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState();
            }
        });

        controlCard = view.findViewById(R.id.ctrlcard);
        bottomSheet = BottomSheetBehavior.from(controlCard);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View child, float slideOffset) {
            }

            @Override
            public void onStateChanged(View child, int newState) {
                // Pull-to-refresh is turned off while the control sheet is expanded or being
                // dragged, so the two gestures do not compete.
                swipeRefresh.setEnabled(newState != BottomSheetBehavior.STATE_EXPANDED && newState != BottomSheetBehavior.STATE_DRAGGING);
            }
        });

        scheduleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the day list is scrolled to its top.
                swipeRefresh.setEnabled(scheduleView.computeVerticalScrollOffset() == 0 && (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED || bottomSheet.getState() != BottomSheetBehavior.STATE_DRAGGING));
            }
        });

        // Single-column layout with 5dp gaps around each card, including the outer edges.
        scheduleView.addItemDecoration(new GridSpacingDecoration(1, dpToPx(getContext()), true));

        CenterLayoutManager layoutManager = new CenterLayoutManager(getActivity());
        scheduleView.setLayoutManager(layoutManager);
        scheduleView.setAdapter(scheduleAdapter);
        swipeRefresh.setOnRefreshListener(() -> refreshSchedule());
        accountId = accountStore.getCurrentAccount();
        scrollToToday = false;
        loadSchedule(true);
        registerMessageReceiver();

        // In dark mode the header text turns white, the background switches to the dark gradient,
        // and the four button icons are tinted white.
        if (ThemeUtils.isDarkMode(getContext())) {
            weekNumberText.setTextColor(Color.WHITE);
            LinearLayout bgroot = view.findViewById(R.id.bgroot);
            bgroot.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, getContext().getTheme()));
            ThemeUtils.tintImageWhite(previousWeekButton);
            ThemeUtils.tintImageWhite(printButton);
            ThemeUtils.tintImageWhite(addToCalendarButton);
            ThemeUtils.tintImageWhite(nextWeekButton);
        }
    }

    /**
     * After the base class handles the authorization error, a retry dialog offers recovery. Retry
     * and redirect start the browser sign-in again. An entered password is saved before signIn. A
     * successful password dialog rebuilds the profile and then restarts the browser sign-in.
     */
    @Override
    public void showAuthError(AuthorizationException ex,
                              HashMap<String, String> errorResponse) {
        super.showAuthError(ex, errorResponse);
        SessionDialogs.showRetryDialog(requireActivity(), errorResponse,
                new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startSignIn(accountStore.getSettings(accountId));
                    }

                    @Override
                    public void onSuccess() {
                        signIn();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountStore.setPassword(password, accountId);
                        signIn();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(accountStore.getSettings(accountId));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                userSession = accountStore.buildProfile(accountId);
                                startSignIn(accountStore.getSettings(accountId));
                            }
                        }, accountId);
                    }
                });
    }
}
