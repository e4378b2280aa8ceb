/*
 * Builds the rows of a home-screen exam list widget. The constructor fixes the widget ID from the
 * intent and reads colors, the chosen profile and the display modes from the account repository
 * and the per-widget configuration. loadExams runs on create and on every data change and fills
 * the exams list; getCount and getViewAt then read that list, so rows reflect the last load. Rows
 * show upcoming exams first in load order, then overdue and graded ones, newest first. Each row's
 * background comes from its course or a fixed color and is grayed for past dates, and text and
 * icon tints follow its brightness.
 */
package app.widget;

import account.AccountRepository;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Binder;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.chat.ColorUtils;
import app.chat.DeadlineChecker;
import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.Exam;
import app.model2.SchoolSchedule;
import app.model2.TeacherRecipient;
import app.schedule3.ScheduleRepository;
import app.storage.WidgetConfigDao;
import app.sync.MigrationState;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import com.google.gson.Gson;

import exams.ExamStore;

import actions.NewsAction;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExamsWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private final String tag = getClass().getSimpleName();
    private final Context context;
    private final ExamStore examRepository;
    private final AccountRepository preferences;
    private final int appWidgetId;
    /**
     * Filled by loadExams and read by getCount and getViewAt; it is cleared at the start of each
     * load that has a configured account.
     */
    private final List<Exam> exams = new ArrayList<>();
    private boolean colorByCourse = false;
    /**
     * Opaque white until the constructor replaces it with the stored or widget-specific color.
     */
    private int itemBackgroundColor = -1;
    /**
     * Mode names are compared against the per-widget "modes" list to pick which exam groups
     * loadExams keeps.
     */
    public static String upcomingMode = "upcoming";
    public static String pastMode = "past";
    public static String gradedMode = "graded";
    /**
     * Empty by default, so without a "modes" entry in the widget parameters loadExams selects no
     * exams.
     */
    private List<String> modes = new ArrayList<>();
    private ChildProfile account;
    private NewsAction authentication;
    private SchoolSchedule gradingScheme;

    public ExamsWidgetFactory(Context context, Intent intent) {
        this.context = context;
        examRepository = new ExamStore(context);
        preferences = AccountRepository.getInstance(context);
        account = preferences.getMergedCurrentProfile();
        // The widget ID is carried as the scheme-specific part of the intent's data URI; a
        // non-numeric value throws NumberFormatException.
        appWidgetId = Integer.parseInt(intent.getData().getSchemeSpecificPart());
        WidgetConfigDao widgetConfigDao = new WidgetConfigDao(context);

        String customExamWidgetColor = preferences.getCurrentUserString(AuthenticatorService.custExamsBgKey);
        // Seeds the stored background with the theme's colorPrimary as #RRGGBB, dropping alpha, so
        // the parse below has a value.
        if (customExamWidgetColor == null || customExamWidgetColor.isEmpty()) {
            preferences.setCurrentKeyValue(AuthenticatorService.custExamsBgKey, String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(context, R.attr.colorPrimary))));
        }

        itemBackgroundColor = Color.parseColor(preferences.getCurrentUserString(AuthenticatorService.custExamsBgKey));

        if (widgetConfigDao.hasWidget(appWidgetId)) {
            authentication = widgetConfigDao.getEntry(appWidgetId);
            if (authentication != null) {
                account = authentication.getProfile(preferences);
                // Reads a stored per-account setting and uses its shown flag to decide whether
                // rows are colored by course.
                colorByCourse = new Gson().fromJson(preferences.getUserValue(authentication.getAccount(), 6), MigrationState.class).getShown();

                // Widget parameters are read only while the stored color equals colorPrimary; a
                // six-digit hex parses as opaque, so this matches when the primary color is fully
                // opaque, and a user-chosen color skips both itembg and modes.
                if (itemBackgroundColor == ColorUtils.resolveAttrColor(context, R.attr.colorPrimary)) {
                    try {
                        JSONObject jsonObject = widgetConfigDao.getParams(appWidgetId);
                        if (jsonObject != null) {
                            if (jsonObject.has("itembg")) {
                                itemBackgroundColor = Color.parseColor(jsonObject.getString("itembg"));
                            }
                            if (jsonObject.has("modes")) {
                                modes = new Gson().fromJson(jsonObject.getJSONArray("modes").toString(), com.google.gson.reflect.TypeToken.getParameterized(List.class, String.class).getType());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Example: pure red (255,0,0) gives 255*299/1000 = 76, below 128, so the text is white; white
     * (255,255,255) gives 255, so the text is black.
     */
    public static int contrastColor(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;

        int d = (luminance >= 128.0) ? 0xFF000000 : 0xFFffffff; // bright colors - black font
        return d;
    }

    /**
     * Hashes the decimal text of the course ID and returns 32 lowercase hex digits; BigInteger
     * drops leading zeros, so the loop pads them back. On any exception it returns null.
     */
    private String md5Hex(Course hw) {
        String md5 = null;
        String toHash = String.valueOf(hw.getId());
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(toHash.getBytes());
            byte[] bytes = digest.digest();
            BigInteger bi = new BigInteger(1, bytes);
            md5 = bi.toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * (hash << 5) - hash equals hash * 31, the same recurrence as String.hashCode, wrapping on
     * overflow. Example: "ab" gives 97, then 98 + 97 * 31 = 3105.
     */
    private int stringHash(String str) {
        int hash = 0;
        int strlen = str.length();
        for (int i = 0; i < strlen; i++) {
            hash = str.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    private void loadExams() {
        WidgetConfigDao widgetConfigDao = new WidgetConfigDao(context);
        if (authentication == null) {
            authentication = widgetConfigDao.getEntry(appWidgetId);
        }
        if (authentication != null && authentication.getAccount() != null) {
            // Clears the IPC caller's identity so the loads below run as this app; the saved token
            // is restored at the end of this branch.
            long token = Binder.clearCallingIdentity();
            StringBuilder builder = new StringBuilder();
            builder.append("Modes: ").append(new Gson().toJson(modes));

            ScheduleRepository scheduleRepository = new ScheduleRepository(context);
            // The schedule loaded here is what DeadlineChecker uses to decide whether an exam
            // counts as late.
            gradingScheme = scheduleRepository.load(authentication.getAccount(), authentication.getProfile(preferences));

            exams.clear();
            // Exams are read with the profile held before this call; the profile refreshed further
            // down takes effect on the next load.
            if (authentication != null && examRepository.hasExams(authentication.getAccount(), account)) {
                List<Exam> listExams = examRepository.loadExams(authentication.getAccount(), account);
                List<Exam> upcomingExams = new ArrayList<>();
                List<Exam> prevExams = new ArrayList<>();
                if (modes.contains(upcomingMode)) {
                    for (Exam exam : listExams) {
                        // Upcoming means not late and with no grade at all; an exam whose grade is
                        // an empty string lands in none of the three groups.
                        if (!DeadlineChecker.isLate(exam, gradingScheme) && exam.getGrade() == null) {
                            upcomingExams.add(exam);
                        }
                    }
                }
                if (modes.contains(pastMode)) {
                    for (Exam exam : listExams) {
                        if (DeadlineChecker.isLate(exam, gradingScheme) && exam.getGrade() == null) {
                            prevExams.add(exam);
                        }
                    }
                }
                if (modes.contains(gradedMode)) {
                    for (Exam exam : listExams) {
                        if (exam.getGrade() != null && !exam.getGrade().isEmpty()) {
                            prevExams.add(exam);
                        }
                    }
                }

                // Overdue and graded exams are sorted together, newest date first; upcoming ones
                // keep the order returned by the store.
                Collections.sort(prevExams, new Comparator<Exam>() {
                    @Override
                    public int compare(Exam o1, Exam o2) {
                        return o2.getDate().compareTo(o1.getDate());
                    }
                });

                exams.addAll(upcomingExams);
                exams.addAll(prevExams);

                StringBuilder sbuilder = new StringBuilder();
                sbuilder.append("Added items: ").append(exams.size());
            }
            // Re-reads the widget configuration after loading. Unlike the constructor, this
            // applies itembg whatever the stored color is, and new modes only affect the next
            // load.
            if (widgetConfigDao.hasWidget(appWidgetId)) {
                authentication = widgetConfigDao.getEntry(appWidgetId);

                StringBuilder builderI = new StringBuilder();
                builderI.append("pushauth null (").append(appWidgetId).append("): ").append(authentication == null);
                if (authentication != null) {
                    account = authentication.getProfile(preferences);
                    StringBuilder builderX = new StringBuilder();
                    builderX.append("pushauth: (").append(appWidgetId).append("):").append(new Gson().toJson(authentication));

                    colorByCourse = new Gson().fromJson(preferences.getUserValue(authentication.getAccount(), 6), MigrationState.class).getShown();
                    try {
                        JSONObject jsonObject = widgetConfigDao.getParams(appWidgetId);
                        if (jsonObject != null) {
                            if (jsonObject.has("itembg")) {
                                itemBackgroundColor = Color.parseColor(jsonObject.getString("itembg"));
                            }
                            if (jsonObject.has("modes")) {
                                modes = new Gson().fromJson(jsonObject.getJSONArray("modes").toString(), com.google.gson.reflect.TypeToken.getParameterized(List.class, String.class).getType());
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            Binder.restoreCallingIdentity(token);
        }
    }

    private String formatHexColor(int hex) {
        // Keeps the low 24 bits as #RRGGBB; example: 3105 is 0xC21, giving #000C21, which
        // parseColor reads as opaque.
        return String.format("#%06X", 0xFFFFFF & hex).toUpperCase();
    }

    private void applyBackground(RemoteViews views, int id, int bg) {
        views.setInt(id, "setBackgroundColor", bg);
    }

    private void applyPaintFlags(RemoteViews views, int id, int flags) {
        // setPaintFlags replaces the whole flag set rather than adding to it.
        views.setInt(id,
                "setPaintFlags",
                flags);
    }

    private void applyTextColor(RemoteViews views, int id, int color) {
        views.setTextColor(id, color);
    }

    private void applyColorFilter(RemoteViews views, int id, int filter) {
        views.setInt(id, "setColorFilter", filter);
    }

    @Override
    public int getViewTypeCount() {
        // Every row, including the loading view, uses the widgetexamscard layout.
        return 1;
    }

    @Override
    public void onCreate() {
        loadExams();
    }

    /**
     * Both creation and each data-set change rerun loadExams, so a refresh also picks up
     * configuration changes.
     */
    @Override
    public void onDataSetChanged() {
        loadExams();
    }

    @Override
    public int getCount() {
        StringBuilder builder = new StringBuilder();
        builder.append("Reading count: ").append(exams.size());
        return exams.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widgetexamscard);
        // Repeats the constructor's seeding of the stored background color.
        String customExamWidgetColor = preferences.getCurrentUserString(AuthenticatorService.custExamsBgKey);
        if (customExamWidgetColor == null || customExamWidgetColor.isEmpty()) {
            preferences.setCurrentKeyValue(AuthenticatorService.custExamsBgKey, String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(context, R.attr.colorPrimary))));
        }

        String hex = preferences.getCurrentUserString(AuthenticatorService.custExamsBgKey);
        Exam hw = this.exams.get(position);
        Date currentDate = new Date();
        int resolvedBackground;
        // Coloring by course maps the course ID through md5Hex, stringHash and formatHexColor, so
        // every row of one course gets the same opaque color.
        if (colorByCourse && hw.getCourse() != null) {
            hex = formatHexColor(stringHash(md5Hex(hw.getCourse())));
            resolvedBackground = Color.parseColor(hex);
        } else {
            // Always set from the stored hex or the widget's itembg, so opaque white (-1) is kept.
            resolvedBackground = itemBackgroundColor;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());


        StringBuilder log = new StringBuilder();
        log.append("Exam date: ").append(simpleDateFormat.format(hw.getDate()));
        // An exam whose date lies before now is drawn on the unknown_category color with
        // strikethrough; the contrast color below is taken after this override.
        if (currentDate.compareTo(hw.getDate()) > 0) {
            resolvedBackground = context.getResources().getColor(R.color.unknown_category);
            applyPaintFlags(remoteViews, R.id.courseExams, Paint.STRIKE_THRU_TEXT_FLAG);
            applyPaintFlags(remoteViews, R.id.eventInfo, Paint.STRIKE_THRU_TEXT_FLAG);
            applyPaintFlags(remoteViews, R.id.examCourseName, Paint.STRIKE_THRU_TEXT_FLAG);
            applyPaintFlags(remoteViews, R.id.homeworkCount, Paint.STRIKE_THRU_TEXT_FLAG);
            applyPaintFlags(remoteViews, R.id.maxPeople, Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Setting only ANTI_ALIAS_FLAG leaves these views without strikethrough.
            applyPaintFlags(remoteViews, R.id.courseExams, Paint.ANTI_ALIAS_FLAG);
            applyPaintFlags(remoteViews, R.id.eventInfo, Paint.ANTI_ALIAS_FLAG);
            applyPaintFlags(remoteViews, R.id.examCourseName, Paint.ANTI_ALIAS_FLAG);
            applyPaintFlags(remoteViews, R.id.homeworkCount, Paint.ANTI_ALIAS_FLAG);
            applyPaintFlags(remoteViews, R.id.maxPeople, Paint.ANTI_ALIAS_FLAG);
        }
        int strokeColor = contrastColor(resolvedBackground);

        applyBackground(remoteViews, R.id.rootCard, resolvedBackground);

        remoteViews.setTextViewText(R.id.examCourseName, hw.getCourse() != null ? hw.getCourse().getCourseName() : context.getString(R.string.unknown_exam));
        if (hw.getName() != null)
            remoteViews.setTextViewText(R.id.eventInfo, hw.getName());
        if (hw.getInfo() != null)
            remoteViews.setTextViewText(R.id.courseExams, Html.fromHtml(hw.getInfo()));
        remoteViews.setTextViewText(R.id.homeworkCount, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(hw.getDate()));
        StringBuilder builder = new StringBuilder();
        // Teacher names are joined with ", " and no trailing separator; each element must be a
        // TeacherRecipient or the cast throws.
        for (int i = 0; i < hw.getTeachers().size(); i++) {
            builder.append(((TeacherRecipient) hw.getTeachers().get(i)).getTeacherName());
            if (i != hw.getTeachers().size() - 1) {
                builder.append(", ");
            }
        }
        // Without an exam name, the course name moves to the main line, eventInfo, and the course
        // line is blanked.
        if (hw.getName() == null) {
            remoteViews.setTextViewText(R.id.examCourseName, "");
            remoteViews.setTextViewText(R.id.eventInfo, hw.getCourse() != null ? hw.getCourse().getCourseName() : context.getString(R.string.unknown_exam));
        }
        // With no info text, both the info line and its icon are hidden.
        if (hw.getInfo() == null) {
            remoteViews.setViewVisibility(R.id.courseExams, View.GONE);
            remoteViews.setViewVisibility(R.id.courseExamsIcon, View.GONE);
        }


        if (hw.getGrade() != null) {
            remoteViews.setTextViewText(R.id.examInfo, hw.getGrade());
            remoteViews.setViewVisibility(R.id.examInfo, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.examInfo, View.GONE);
        }

        remoteViews.setTextViewText(R.id.maxPeople, builder.toString());

        applyTextColor(remoteViews, R.id.examCourseName, strokeColor);
        applyTextColor(remoteViews, R.id.eventInfo, strokeColor);
        applyTextColor(remoteViews, R.id.courseExams, strokeColor);
        applyTextColor(remoteViews, R.id.homeworkCount, strokeColor);
        applyTextColor(remoteViews, R.id.maxPeople, strokeColor);
        applyTextColor(remoteViews, R.id.examInfo, strokeColor);

        applyColorFilter(remoteViews, R.id.courseExamsIcon, strokeColor);
        applyColorFilter(remoteViews, R.id.examDateIcon, strokeColor);
        applyColorFilter(remoteViews, R.id.examTeachersIcon, strokeColor);

        Intent fillInIntent = new Intent();
        // The exam travels as an extra; the host merges this fill-in intent with the pending
        // intent template set for the list.
        fillInIntent.putExtra("exam", hw);
        fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        remoteViews.setOnClickFillInIntent(R.id.rootCard, fillInIntent);
        return remoteViews;

    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public RemoteViews getLoadingView() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetexamscard);
        remoteViews.setTextViewText(R.id.eventInfo, context.getString(R.string.wilma_loading));
        return remoteViews;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onDestroy() {
    }

}
