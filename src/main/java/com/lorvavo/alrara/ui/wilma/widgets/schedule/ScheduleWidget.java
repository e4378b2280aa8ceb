/*
 * Renders a home-screen widget that says how many lessons are left and when, using a school
 * schedule saved on the device, and attaches a lesson list fed by a remote service. Broadcasts
 * reach onReceive: deletions go to the base class, which calls onDeleted to drop stored config;
 * every other broadcast goes to onUpdate, which calls updateWidget for each id. updateWidget reads
 * the widget's config from WidgetConfigDao and shows either an error panel with a setup button or
 * the main panel, with any configured colours. When an owner entry and saved data exist, it loads
 * the schedule and collects term dates. buildLessonViews then picks the today, tomorrow, upcoming,
 * future or no-lessons text.
 */
package com.lorvavo.alrara.ui.wilma.widgets.schedule;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.dialogs.LessonDialog;

import account.AccountRepository;

import org.joda.time.Days;
import org.joda.time.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import json.JsonObjectWrapper;

import com.google.gson.Gson;

import app.model2.ChildProfile;
import app.model2.DateRange;
import app.model2.ReservationDay;
import app.model2.SchoolSchedule;

import actions.NewsAction;

import org.json.JSONException;

import app.schedule3.ScheduleRepository;

import account2.SchoolAccount;

import app.storage.WidgetConfigDao;

public class ScheduleWidget extends AppWidgetProvider {
    private final String logTag = this.getClass().getSimpleName();

    /**
     * Called only when no day with lessons was chosen. Sorting puts the latest term date last, so
     * the comparison asks whether now is at or after the end of every term. If so, the text names
     * the season and emoji for that date's month; otherwise, and always for an empty list, it uses
     * the near-future wording.
     */
    private void setNoLessonsText(Context ctx, RemoteViews views, List<Date> dates) {
        // Sorts the caller's list in place. Here that is the start and end pairs built in
        // updateWidget, so after sorting the last element is the latest end date, provided each
        // term ends after it starts.
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date date, Date date2) {
                return date.compareTo(date2);
            }
        });
        views.setTextViewText(R.id.left_hours, dates.size() > 0 && (new Date().compareTo(dates.get(dates.size() - 1)) > 0 || dates.size() > 0 && new Date().compareTo(dates.get(dates.size() - 1)) == 0) ? ctx.getString(R.string.wilma_no_lessons, ctx.getString(R.string.wilma_on_vacation, getSeasonName(dates.get(dates.size() - 1), ctx), getSeasonEmoji(dates.get(dates.size() - 1), ctx))) : ctx.getString(R.string.wilma_no_lessons, ctx.getString(R.string.wilma_in_near_future)));
    }

    /**
     * Sorts schedule days into today, tomorrow, a first day before the terms begin, and later
     * days, then writes exactly one text into left_hours. The same RemoteViews is returned so the
     * caller can push it at once.
     */
    private RemoteViews buildLessonViews(SchoolSchedule schedule, RemoteViews views, List<Date> dates, Context ctx) {
        Calendar currTime = Calendar.getInstance();
        List<ReservationDay> futureHours = new ArrayList<>();
        ReservationDay nextDayHours = null, tmrHours = null, todayHours = null;

        try {
            final SchoolSchedule parsedTimetable = schedule;
            // dates is still in term order here, so element 0 is the first term's start date.
            // Before that date the first schedule day is used as is, without the per-day
            // bucketing. When there are schedule days but dates is empty, get(0) throws and the
            // catch below leaves every bucket empty.
            if (!parsedTimetable.getScheduleDays().isEmpty() && (new Date().compareTo(dates.get(0))) < 0)
                nextDayHours = parsedTimetable.getScheduleDays().get(0);
            else
                for (ReservationDay hour : parsedTimetable.getScheduleDays()) {
                    // Each day's window ends at its stored time plus one day. Whole days are
                    // counted from now until that end.
                    Calendar itemCal = Calendar.getInstance();
                    Calendar itemEndCal = Calendar.getInstance();
                    itemCal.setTime(hour.getDay());
                    itemEndCal.setTime(hour.getDay());
                    itemEndCal.add(Calendar.DAY_OF_YEAR, 1);
                    // Worked example for a day stored at midnight: today, with now at 14:00, gives
                    // 10 hours, which truncates to 0 days. Tomorrow gives 34 hours, or 1 day.
                    // Three days ahead gives 2 or more days. A past day gives a difference of zero
                    // or less, which becomes -1 and is skipped.
                    long diffInMillisec = itemEndCal.getTime().getTime() - currTime.getTime().getTime();

                    // TimeUnit.convert truncates toward zero, so any part of a day is dropped. If
                    // two schedule days fall in the same bucket, the later one in the list
                    // overwrites the earlier.
                    long days = diffInMillisec <= 0 ? -1 : TimeUnit.DAYS.convert(diffInMillisec, TimeUnit.MILLISECONDS);
                    if (days == 0) {
                        todayHours = hour;
                    } else if (days == 1) {
                        tmrHours = hour;
                    } else if (days > 1) {
                        // Every later day lands here in schedule order; past days are skipped.
                        futureHours.add(hour);
                    }
                }
            if (todayHours != null)
                todayHours.setLessons(todayHours.getLessons());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Priority is today, then tomorrow with lessons, then the pre-term day with lessons, then
        // the first later day, then the no-lessons text. Today's entry wins even when its list is
        // empty, which shows a count of 0.
        if (todayHours != null) {

            new StringBuilder().append("Count of items: ").append(todayHours.getLessons().size());
            setTodayLessonText(todayHours, views, ctx);
        } else if (tmrHours != null && tmrHours.getLessons().size() > 0) {
            setTomorrowLessonText(tmrHours, views, ctx);
        } else if (nextDayHours != null && nextDayHours.getLessons().size() > 0) {
            setUpcomingLessonText(nextDayHours, views, ctx);
        } else {
            if (futureHours.isEmpty()) {
                setNoLessonsText(ctx, views, dates);
            } else {
                // The first later day in schedule order. It counts as the nearest only if the
                // schedule lists its days in ascending order.
                setFutureLessonText(futureHours.get(0), ctx, views);
            }
        }
        return views;
    }

    /**
     * Builds the text for the first schedule day before the terms begin. The count text gets an
     * empty suffix argument for exactly one lesson and the wilma_multiplier_letter2 string for any
     * other count. Only week numbers from the default-locale Calendar are compared; the year is
     * not.
     */
    private void setUpcomingLessonText(ReservationDay upcomingHour, RemoteViews views, Context ctx) {
        String leftHoursText;
        // Day and month, two digits each, with no year. Used when the day is neither in the
        // current week nor in the next one.
        SimpleDateFormat monthBeforeDateFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());

        Calendar currentCal = Calendar.getInstance();
        Calendar upcoming = Calendar.getInstance();
        // Now plus one week, whose week number identifies next week.
        Calendar ncinc = Calendar.getInstance();
        ncinc.add(Calendar.WEEK_OF_YEAR, 1);
        upcoming.setTime(upcomingHour.getDay());
        new StringBuilder().append("TIME: ").append(DateFormat.getDateTimeInstance().format(upcoming.getTime()));

        if (ncinc.get(Calendar.WEEK_OF_YEAR) == upcoming.get(Calendar.WEEK_OF_YEAR)) {
            // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7. Example: today is Thursday (5)
            // and the day is Tuesday (3) of next week, so 5 > 3 and the plain on-day wording is
            // used. If today is Monday (2), the on-next-day wording is used instead.
            if (currentCal.get(Calendar.DAY_OF_WEEK) >= upcoming.get(Calendar.DAY_OF_WEEK) && currentCal.get(Calendar.DAY_OF_WEEK) != upcoming.get(Calendar.DAY_OF_WEEK)) {
                if (upcomingHour.getLessons().size() == 1) {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ctx.getString(R.string.wilma_on_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
                } else {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_on_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
                }
            } else if (upcomingHour.getLessons().size() == 1) {
                leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ctx.getString(R.string.wilma_on_next_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
            } else {
                leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_on_next_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
            }
        } else if (currentCal.get(Calendar.WEEK_OF_YEAR) != upcoming.get(Calendar.WEEK_OF_YEAR)) {
            if (upcomingHour.getLessons().size() == 1) {
                leftHoursText = ctx.getString(R.string.wilma_on_date, monthBeforeDateFormat.format(upcomingHour.getDay()), ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ""));
            } else {
                leftHoursText = ctx.getString(R.string.wilma_on_date, monthBeforeDateFormat.format(upcomingHour.getDay()), ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ""));
            }
        } else {
            // Same week number as now. Joda's daysBetween on local dates counts calendar days and
            // ignores the time of day.
            DateTime currentDateTime = new DateTime(currentCal);
            DateTime upcomingDateTime = new DateTime(upcoming);
            Days span = Days.daysBetween(currentDateTime.toLocalDate(), upcomingDateTime.toLocalDate());
            long daysNew = span.getDays();
            new StringBuilder().append("DAYS: ").append(daysNew);
            // One day ahead reads as tomorrow. A count below one also uses the tomorrow wording,
            // and two or more names the weekday.
            if (daysNew == 1) {
                if (upcomingHour.getLessons().size() == 1) {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ctx.getString(R.string.wilma_tomorrow));
                } else {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_tomorrow));
                }
            } else if (daysNew < 1) {
                if (upcomingHour.getLessons().size() == 1) {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ctx.getString(R.string.wilma_tomorrow));
                } else {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_tomorrow));
                }
            } else {

                new StringBuilder().append("JCWTN: ").append(getWeekdayIndex(upcoming));
                new StringBuilder().append("Weekday: ").append(getWeekdayName(getWeekdayIndex(upcoming), ctx));
                if (upcomingHour.getLessons().size() == 1) {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ctx.getString(R.string.wilma_on_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
                } else {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_on_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
                }
            }
        }

        views.setTextViewText(R.id.left_hours, leftHoursText);
    }

    /**
     * Builds the text for the first later day. A day in the current week names its weekday. A day
     * in next week follows the same weekday rule as the upcoming text. Any other day shows a date
     * with two-digit day, month and year, followed by the count.
     */
    private void setFutureLessonText(ReservationDay upcomingHour, Context ctx, RemoteViews views) {
        String leftHoursText;

        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        Calendar currentCal = Calendar.getInstance();
        Calendar ncinc = Calendar.getInstance();
        ncinc.add(Calendar.WEEK_OF_YEAR, 1);
        new StringBuilder().append("NW: ").append(ncinc.get(Calendar.WEEK_OF_YEAR));
        Calendar upcoming = Calendar.getInstance();
        upcoming.setTime(upcomingHour.getDay());
        new StringBuilder().append("NW__: ").append(upcoming.get(Calendar.WEEK_OF_YEAR)).append(":").append(ncinc.get(Calendar.WEEK_OF_YEAR) == (upcoming.get(Calendar.WEEK_OF_YEAR)));

        if (upcoming.get(Calendar.WEEK_OF_YEAR) == currentCal.get(Calendar.WEEK_OF_YEAR)) {
            if (upcomingHour.getLessons().size() == 1) {
                leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ctx.getString(R.string.wilma_on_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
            } else {
                leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_on_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
            }
        } else if (ncinc.get(Calendar.WEEK_OF_YEAR) == upcoming.get(Calendar.WEEK_OF_YEAR)) {
            // Sunday is 1 in DAY_OF_WEEK. Example: from Saturday (7), next week's Monday (2) gives
            // 7 > 2, so the plain on-day wording is used.
            if (currentCal.get(Calendar.DAY_OF_WEEK) >= upcoming.get(Calendar.DAY_OF_WEEK) && currentCal.get(Calendar.DAY_OF_WEEK) != upcoming.get(Calendar.DAY_OF_WEEK)) {
                if (upcomingHour.getLessons().size() == 1) {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ctx.getString(R.string.wilma_on_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
                } else {
                    leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_on_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
                }
            } else if (upcomingHour.getLessons().size() == 1) {
                leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ctx.getString(R.string.wilma_on_next_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
            } else {
                leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_on_next_day, getWeekdayName(getWeekdayIndex(upcoming), ctx)));
            }
        } else {
            if (upcomingHour.getLessons().size() == 1) {
                leftHoursText = ctx.getString(R.string.wilma_on_date, date.format(upcomingHour.getDay()), ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), "", ""));
            } else {
                leftHoursText = ctx.getString(R.string.wilma_on_date, date.format(upcomingHour.getDay()), ctx.getString(R.string.wilma_left_hours, String.valueOf(upcomingHour.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ""));
            }
        }

        views.setTextViewText(R.id.left_hours, leftHoursText);
    }

    /**
     * Passes three format arguments: the count, the plural suffix (empty only when there is one
     * lesson) and the today string.
     */
    private void setTodayLessonText(ReservationDay todayHours, RemoteViews views, Context ctx) {
        String leftHoursText;
        if (todayHours.getLessons().size() == 1) {
            leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(todayHours.getLessons().size()), "", ctx.getString(R.string.wilma_today));
        } else {
            leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(todayHours.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_today));
        }
        views.setTextViewText(R.id.left_hours, leftHoursText);
    }

    /**
     * Same three-argument shape as the today text, with the tomorrow string as the last argument.
     */
    private void setTomorrowLessonText(ReservationDay tmrHours, RemoteViews views, Context ctx) {
        String leftHoursText;
        if (tmrHours.getLessons().size() == 1) {
            leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(tmrHours.getLessons().size()), "", ctx.getString(R.string.wilma_tomorrow));
        } else {
            leftHoursText = ctx.getString(R.string.wilma_left_hours, String.valueOf(tmrHours.getLessons().size()), ctx.getString(R.string.wilma_multiplier_letter2), ctx.getString(R.string.wilma_tomorrow));
        }
        views.setTextViewText(R.id.left_hours, leftHoursText);
    }

    /**
     * Each widget id gets its own request code, so FLAG_UPDATE_CURRENT on one widget's setup
     * button does not replace another widget's extras. An intent without the id extra uses 0.
     */
    protected PendingIntent getActivityPendingIntent(Context ctx, Intent intent) {

        // The request code is the widget id carried by the intent. The flag depends only on the
        // API level, not on the intent.
        return PendingIntent.getActivity(ctx, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Calendar.MONTH is 0 for January through 11 for December. The seasons array is therefore read
     * once per month and needs twelve entries. For example, a June date reads index 5.
     */
    public String getSeasonName(Date date, Context context) {
        String[] seasonNames = context.getResources().getStringArray(R.array.seasons);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return seasonNames[calendar.get(Calendar.MONTH)];
    }

    /**
     * Uses the same month indexing as the season name, so seasonEmojis also needs twelve entries
     * in month order.
     */
    public String getSeasonEmoji(Date date, Context context) {
        String[] seasonEmojis = context.getResources().getStringArray(R.array.seasonEmojis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return seasonEmojis[calendar.get(Calendar.MONTH)];
    }

    /**
     * Maps Calendar's Sunday-first values 1 to 7 onto a Monday-first index 0 to 6: Monday gives 0
     * and Sunday gives 6. Any other value also gives 0.
     */
    public int getWeekdayIndex(Calendar jcal) {
        int jcwtn = jcal.get(Calendar.DAY_OF_WEEK);
        return ((Calendar.MONDAY == jcwtn) ? 0 : (Calendar.TUESDAY == jcwtn) ? 1 : (Calendar.WEDNESDAY == jcwtn) ? 2 : (Calendar.THURSDAY == jcwtn) ? 3 : (Calendar.FRIDAY == jcwtn) ? 4 : (Calendar.SATURDAY == jcwtn) ? 5 : (Calendar.SUNDAY == jcwtn) ? 6 : 0);
    }

    /**
     * The weekdays array must have seven entries, starting with Monday, to match getWeekdayIndex.
     */
    public String getWeekdayName(int weekday, Context context) {
        return context.getResources().getStringArray(R.array.weekdays)[weekday];
    }

    /**
     * Builds a fresh RemoteViews for one widget and pushes it to the manager. Exactly one of three
     * panels ends up visible: error, loading or main. The lesson text is filled in only when an
     * owner entry and saved schedule data exist.
     */
    public void updateWidget(final Context ctx, final AppWidgetManager appWidgetManager, final int appWidgetId) {

        final ScheduleRepository scheduleRepository = new ScheduleRepository(ctx);


        final RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.schedule_widget);

        // Starts with only the loading panel visible. Each branch below then switches to the main
        // or error panel.
        views.setViewVisibility(R.id.widget_error, GONE);
        views.setViewVisibility(R.id.main_widget, GONE);
        views.setViewVisibility(R.id.widget_loading, VISIBLE);
        WidgetConfigDao configDao = new WidgetConfigDao(ctx);
        // A widget id with no stored config gets the configure prompt, whose button opens
        // ScheduleWidgetConfiguration for this id.
        if (configDao.hasWidget(appWidgetId)) {
            try {
                // A JSONException from reading or parsing the config is handled by the catch below
                // with the same reconfigure button, showing the exception message.
                JsonObjectWrapper fullConfig = configDao.getParams(appWidgetId);
                if (fullConfig == null) {
                    views.setViewVisibility(R.id.main_widget, GONE);
                    views.setViewVisibility(R.id.widget_loading, GONE);
                    views.setViewVisibility(R.id.widget_error, VISIBLE);
                    views.setTextViewText(R.id.widget_error_title, ctx.getString(R.string.widget_config_parse_error));
                    views.setTextViewText(R.id.widget_error_msg, ctx.getString(R.string.widget_config_null));
                    views.setTextViewText(R.id.action_button, ctx.getString(R.string.reconfigure_widget));
                    Intent configIntent = new Intent(ctx, ScheduleWidgetConfiguration.class);
                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    PendingIntent configPendingIntent = getActivityPendingIntent(ctx, configIntent);
                    views.setOnClickPendingIntent(R.id.action_button, configPendingIntent);
                } else {
                    new StringBuilder().append("full config of widget (").append(appWidgetId).append(")").append(fullConfig.toString());
                    // -5 marks that no text colour was chosen. It stays -5 when the key is absent
                    // or when parsing throws.
                    int textColor = -5;
                    try {
                        if (fullConfig.has("textcolor")) {
                            // Color.parseColor accepts #RRGGBB, #AARRGGBB or a named colour, after
                            // lower-casing here. Anything else throws IllegalArgumentException,
                            // which is caught, and the default text colour is kept.
                            textColor = Color.parseColor(fullConfig.getString("textcolor").toLowerCase());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fullConfig.has("bgcolor")) {
                            // The background is set through RemoteViews.setInt, which calls
                            // setBackgroundColor on the widgetbg view. This value is not
                            // lower-cased, and a parse failure leaves the background unchanged.
                            views.setInt(R.id.widgetbg, "setBackgroundColor", Color.parseColor(fullConfig.getString("bgcolor")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (textColor != -5) {
                        views.setTextColor(R.id.left_hours, textColor);
                    }
                    new StringBuilder().append("set config of widget (").append(appWidgetId).append(")");
                    // The main panel is shown only when both the config and an owner entry exist.
                    // Without an owner entry, the button opens ScheduleWidgetOwnerConfiguration.
                    if (configDao.getEntry(appWidgetId) != null) {
                        views.setViewVisibility(R.id.widget_loading, GONE);
                        views.setViewVisibility(R.id.widget_error, GONE);

                        views.setViewVisibility(R.id.main_widget, VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.main_widget, GONE);
                        views.setViewVisibility(R.id.widget_loading, GONE);
                        views.setViewVisibility(R.id.widget_error, VISIBLE);
                        views.setTextViewText(R.id.widget_error_title, ctx.getString(R.string.widget_config_owner_missing));
                        views.setTextViewText(R.id.widget_error_msg, ctx.getString(R.string.widget_config_owner_missing_msg));
                        views.setTextViewText(R.id.action_button, ctx.getString(R.string.set_owner));
                        Intent configIntentOwner = new Intent(ctx, ScheduleWidgetOwnerConfiguration.class);
                        configIntentOwner.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        PendingIntent configPendingIntent = getActivityPendingIntent(ctx, configIntentOwner);
                        views.setOnClickPendingIntent(R.id.action_button, configPendingIntent);
                    }
                }
            } catch (JSONException e) {
                views.setViewVisibility(R.id.main_widget, GONE);
                views.setViewVisibility(R.id.widget_loading, GONE);
                views.setViewVisibility(R.id.widget_error, VISIBLE);
                views.setTextViewText(R.id.widget_error_title, ctx.getString(R.string.widget_config_parse_error));
                views.setTextViewText(R.id.widget_error_msg, e.getMessage());
                views.setTextViewText(R.id.action_button, ctx.getString(R.string.reconfigure_widget));
                Intent configIntent = new Intent(ctx, ScheduleWidgetConfiguration.class);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent configPendingIntent = getActivityPendingIntent(ctx, configIntent);
                views.setOnClickPendingIntent(R.id.action_button, configPendingIntent);
                e.printStackTrace();
            }
        } else {
            views.setViewVisibility(R.id.main_widget, GONE);
            views.setViewVisibility(R.id.widget_loading, GONE);
            views.setViewVisibility(R.id.widget_error, VISIBLE);
            views.setTextViewText(R.id.widget_error_title, ctx.getString(R.string.widget_config_missing));
            views.setTextViewText(R.id.widget_error_msg, ctx.getString(R.string.widget_config_missing_msg));
            views.setTextViewText(R.id.action_button, ctx.getString(R.string.configure_widget));
            Intent configIntent = new Intent(ctx, ScheduleWidgetConfiguration.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent configPendingIntent = getActivityPendingIntent(ctx, configIntent);
            views.setOnClickPendingIntent(R.id.action_button, configPendingIntent);
        }

        AccountRepository accountRepository = AccountRepository.getInstance(ctx);

        // Looked up again no matter which panel was chosen above. A missing entry skips loading,
        // so left_hours keeps its layout default.
        NewsAction entry = configDao.getEntry(appWidgetId);

        if (entry != null) {
            SchoolAccount account = entry.getAccount();
            ChildProfile profile = accountRepository.buildProfile(entry.getAccount());
            // Without saved data for this account and profile, nothing is loaded or parsed, and
            // the widget keeps its panel state.
            if (scheduleRepository.hasSavedData(account, profile)) {
                SchoolSchedule schedule = scheduleRepository.load(entry.getAccount(), profile);

                List<Date> dates = new ArrayList<>();
                for (DateRange term : schedule.getTerms()) {
                    // A term missing either date is dropped entirely. This keeps the list as start
                    // and end pairs, which setNoLessonsText relies on for the latest end date.
                    if (term.getEndDate() != null && term.getStartDate() != null) {
                        dates.add(term.getStartDate());
                        dates.add(term.getEndDate());
                    }
                }
                appWidgetManager.updateAppWidget(appWidgetId, buildLessonViews(schedule, views, dates, ctx));

            }
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // NO_HISTORY keeps the lesson dialog off the back stack once the user leaves it.
        Intent lessonIntent = new Intent(ctx, LessonDialog.class);
        lessonIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Request code 0 is shared by all widgets. On API 23 and above the template is mutable, so
        // each list row's fill-in intent can be merged into it when tapped.
        PendingIntent lessonPendingIntent = PendingIntent.getActivity(ctx, 0, lessonIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Intent adapter = new Intent(ctx, ScheduleWidgetService.class);
        // Intent equality ignores extras, so the widget id is put in the data URI instead. Each
        // widget's service intent then differs, and each widget gets its own list adapter.
        adapter.setData(Uri.fromParts(ContentResolver.SCHEME_CONTENT,
                String.valueOf(appWidgetId), null));
        new StringBuilder().append("Set adapter (").append(appWidgetId).append(")");
        views.setRemoteAdapter(R.id.list, adapter);
        views.setPendingIntentTemplate(R.id.list, lessonPendingIntent);
        // Makes the list re-query its adapter, so rows match the freshly loaded data.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Hands the new size options straight to the base class.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        newOptions.keySet().toString();

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Removes the stored config for each deleted id, so a later hasWidget check for that id is
     * false.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetConfigDao configDao = new WidgetConfigDao(context);
        for (int appWidgetId : appWidgetIds) {
            new StringBuilder().append("Deleting widget: ").append(new Gson().toJson(appWidgetId));
            configDao.deleteByWidgetId(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * A deletion goes to AppWidgetProvider's own dispatch, which calls onDeleted; every other
     * broadcast, whatever its action, ends in onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        // With explicit ids, only those widgets are updated. Otherwise every placed instance of
        // this provider is refreshed.
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            int[] appWidgetIds =
                    intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            new StringBuilder().append("Received IDs: ").append(new Gson().toJson(appWidgetIds));
            onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        } else {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            if (appWidgetManager != null) {
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ScheduleWidget.class));
                onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
            }
        }

    }

    /**
     * Ignores the manager it is given and takes one from the application context. Widgets are
     * updated one after another on the calling thread.
     */
    @Override
    public void onUpdate(final Context ctx, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager1 = AppWidgetManager.getInstance(ctx.getApplicationContext());
        for (int i : appWidgetIds) {
            new StringBuilder().append("Updating widget: ").append(new Gson().toJson(i));
            updateWidget(ctx, appWidgetManager1, i);
        }
    }
}
