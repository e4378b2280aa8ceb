/*
 * App widget provider that draws each exam widget from its stored configuration. onReceive turns
 * broadcasts into onUpdate, either for the ids in EXTRA_APPWIDGET_IDS or for all placed
 * ExamsWidget instances. updateWidget then builds the RemoteViews: it applies the saved text
 * color, background color and modes, and shows either the main layout or an error panel whose
 * button opens a configuration activity. It also fills the week summary from ExamStore, adds a
 * random quote, and binds the list to ExamsWidgetService. onDeleted removes the stored
 * configuration of removed widgets.
 */
package com.lorvavo.alrara.ui.wilma.widgets.exams;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ExamViewActivity;

import com.google.gson.Gson;

import app.storage.WidgetConfigDao;

import app.chat.QuoteProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model2.Quote;
import app.model2.Exam;
import app.model2.ChildProfile;

import org.json.JSONException;

import app.widget.ExamsWidgetFactory;

import json.JsonObjectWrapper;

import account.AccountRepository;

import account2.SchoolAccount;

import actions.NewsAction;

import exams.ExamStore;

import com.google.gson.reflect.TypeToken;

public class ExamsWidget extends AppWidgetProvider {
    private final String className = getClass().getSimpleName();

    /**
     * Compares WEEK_OF_YEAR and YEAR of now and of the date, both in the default time zone and
     * locale, so the start of the week follows the locale.
     */
    public static boolean isSameWeek(Date date) {
        Calendar now = Calendar.getInstance();
        int currentWeek = now.get(Calendar.WEEK_OF_YEAR);
        int currentYear = now.get(Calendar.YEAR);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);
        int dateWeek = dateCalendar.get(Calendar.WEEK_OF_YEAR);
        int dateYear = dateCalendar.get(Calendar.YEAR);
        return currentWeek == dateWeek && currentYear == dateYear;
    }

    public static boolean isNextWeek(Date date) {
        Calendar now = Calendar.getInstance();
        // The week is added before the fields are read, so the year rolls over: in the last week
        // of December, nextYear becomes the following year.
        now.add(Calendar.WEEK_OF_YEAR, 1); // Move to next week
        int nextWeek = now.get(Calendar.WEEK_OF_YEAR);
        int nextYear = now.get(Calendar.YEAR);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);
        int dateWeek = dateCalendar.get(Calendar.WEEK_OF_YEAR);
        int dateYear = dateCalendar.get(Calendar.YEAR);
        return nextWeek == dateWeek && nextYear == dateYear;
    }

    /**
     * Fills left_hours with the number of exams this week or, if there are none, next week. For
     * example, 0 this week and 2 next week gives the wilma_exams_week text with 2, the plural
     * multiplier and next_week. The view is hidden when the modes lack upcomingMode or when
     * neither week has exams. When both weeks have exams, only this week is reported.
     */
    private RemoteViews updateLeftHours(List<Exam> exams, RemoteViews widgetView, Context ctx, List<String> whatHours) {
        if (!whatHours.contains(ExamsWidgetFactory.upcomingMode)) {
            widgetView.setViewVisibility(R.id.left_hours, View.GONE);
            return widgetView;
        }
        int thisWeek = 0;
        int nextWeek = 0;
        // Each exam counts toward at most one week; dates outside both weeks are ignored.
        for (Exam exam : exams) {
            if (isSameWeek(exam.getDate())) {
                thisWeek++;
            } else if (isNextWeek(exam.getDate())) {
                nextWeek++;
            }
        }
        widgetView.setViewVisibility(R.id.left_hours, View.VISIBLE);

        String view;
        if (thisWeek > 0) {
            view = ctx.getString(R.string.wilma_exams_week, Integer.toString(thisWeek), (thisWeek == 1 ? "" : ctx.getString(R.string.exams_week_multiplier)), ctx.getString(R.string.this_week));
        } else if (nextWeek > 0) {
            view = ctx.getString(R.string.wilma_exams_week, Integer.toString(nextWeek), (nextWeek == 1 ? "" : ctx.getString(R.string.exams_week_multiplier)), ctx.getString(R.string.next_week));
        } else {
            widgetView.setViewVisibility(R.id.left_hours, View.GONE);
            return widgetView;
        }
        widgetView.setTextViewText(R.id.left_hours, view);
        return widgetView;
    }

    private void applyQuote(RemoteViews rv, Context ctx) {
        // A new quote is drawn on every updateWidget call.
        Quote quote = QuoteProvider.randomQuote(ctx);
        rv.setTextViewText(R.id.quote, quote.getText());
        rv.setTextViewText(R.id.quotewriter, ctx.getString(R.string.wilma_quote_maker, quote.getAuthor()));
    }

    /**
     * The intent's widget id is used as the request code, so each widget keeps its own intent. On
     * API 23 and up the intent is created mutable; FLAG_UPDATE_CURRENT is always used.
     */
    protected PendingIntent createPendingActivity(Context ctx, Intent intent) {
        // A missing widget id yields request code 0, which all such intents share.
        return PendingIntent.getActivity(ctx, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the whole RemoteViews for one widget and pushes it up to three times: once early when
     * stored exams exist, once after the quote, and once more with the list adapter and click
     * template attached. It then asks the list to reload its data.
     */
    public void updateWidget(Context context, AppWidgetManager manager,
                             int appWidgetId) {
        // Update ExamsWidget
        ExamStore store = new ExamStore(context);
        // Starts in the loading state; every branch below replaces it with either the main panel
        // or the error panel.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.exams_widget);
        rv.setViewVisibility(R.id.widget_error, View.GONE);
        rv.setViewVisibility(R.id.main_widget, View.GONE);
        rv.setViewVisibility(R.id.widget_loading, View.VISIBLE);

        final WidgetConfigDao widgetConfig = new WidgetConfigDao(context);
        // Stays empty unless the config has a modes array, and an empty list hides the week
        // summary.
        List<String> whatHours = new ArrayList<>();

        if (widgetConfig.hasWidget(appWidgetId)) {
            try {

                JsonObjectWrapper fullConfig = widgetConfig.getParams(appWidgetId);

                // Make sure that the config returned isn't null
                if (fullConfig != null) {

                    new StringBuilder().append("full config of widget ").append(fullConfig.toString());

                    // -5 is the sentinel for no configured color; the color steps below are
                    // skipped while it remains.
                    int textColor = -5;
                    int bgColor = -5;
                    // The text color has its own try, so a bad value there is logged and the rest
                    // still loads. bgcolor and modes share one try, so a bad bgcolor also skips
                    // the modes.
                    try {
                        if (fullConfig.has("textcolor")) {
                            textColor = Color.parseColor(fullConfig.getString("textcolor").toLowerCase());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fullConfig.has("bgcolor")) {
                            bgColor = Color.parseColor(fullConfig.getString("bgcolor"));
                        }
                        if (fullConfig.has("modes")) {
                            // Decoded with Gson as a List<String> from the JSON array's text.
                            Type stringStringMap = TypeToken.getParameterized(List.class, String.class).getType();
                            whatHours = new Gson().fromJson(fullConfig.getArray("modes").toString(), stringStringMap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Apply the configured colors
                    if (textColor != -5) {
                        rv.setTextColor(R.id.left_hours, textColor);
                        rv.setTextColor(R.id.no_exams, textColor);
                        rv.setTextColor(R.id.quote, textColor);
                        rv.setTextColor(R.id.quotewriter, textColor);

                        // setInt calls the icon's setColorFilter(int), so the icon follows the
                        // text color.
                        rv.setInt(R.id.no_exams_icon, "setColorFilter", textColor);
                    }
                    if (bgColor != -5) {
                        rv.setInt(R.id.widgetbg, "setBackgroundColor", bgColor);
                    }

                    // A stored config without a NewsAction entry means no owner has been chosen
                    // yet; the button then opens ExamWidgetOwnerConfiguration for this id.
                    if (widgetConfig.getEntry(appWidgetId) != null) {
                        rv.setViewVisibility(R.id.widget_loading, View.GONE);
                        rv.setViewVisibility(R.id.widget_error, View.GONE);
                        rv.setViewVisibility(R.id.main_widget, View.VISIBLE);
                    } else {
                        rv.setViewVisibility(R.id.main_widget, View.GONE);
                        rv.setViewVisibility(R.id.widget_loading, View.GONE);
                        rv.setViewVisibility(R.id.widget_error, View.VISIBLE);
                        rv.setTextViewText(R.id.widget_error_title, context.getString(R.string.widget_config_owner_missing));
                        rv.setTextViewText(R.id.widget_error_msg, context.getString(R.string.widget_config_owner_missing_msg));
                        rv.setTextViewText(R.id.action_button, context.getString(R.string.set_owner));

                        Intent i = new Intent(context, ExamWidgetOwnerConfiguration.class);
                        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        PendingIntent pendingIntent = createPendingActivity(context, i);
                        rv.setOnClickPendingIntent(R.id.action_button, pendingIntent);
                    }
                } else {
                    rv.setViewVisibility(R.id.main_widget, View.GONE);
                    rv.setViewVisibility(R.id.widget_loading, View.GONE);
                    rv.setViewVisibility(R.id.widget_error, View.VISIBLE);
                    rv.setTextViewText(R.id.widget_error_title, context.getString(R.string.widget_config_parse_error));
                    rv.setTextViewText(R.id.widget_error_msg, context.getString(R.string.widget_config_null));
                    rv.setTextViewText(R.id.action_button, context.getString(R.string.reconfigure_widget));
                    // A null config sends the user back to ExamsWidgetConfiguration for this id.
                    Intent i = new Intent(context, ExamsWidgetConfiguration.class);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    PendingIntent pendingIntent = createPendingActivity(context, i);
                    rv.setOnClickPendingIntent(R.id.action_button, pendingIntent);
                }
            } catch (JSONException e) {
                rv.setViewVisibility(R.id.main_widget, View.GONE);
                rv.setViewVisibility(R.id.widget_loading, View.GONE);
                rv.setViewVisibility(R.id.widget_error, View.VISIBLE);
                rv.setTextViewText(R.id.widget_error_title, context.getString(R.string.widget_config_parse_error));
                // Shows the parser's own message as the error text.
                rv.setTextViewText(R.id.widget_error_msg, e.getMessage());
                rv.setTextViewText(R.id.action_button, context.getString(R.string.reconfigure_widget));
                Intent i = new Intent(context, ExamsWidgetConfiguration.class);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingIntent = createPendingActivity(context, i);
                rv.setOnClickPendingIntent(R.id.action_button, pendingIntent);
                e.printStackTrace();
            }
        } else {
            // Display missing config in error widget
            rv.setViewVisibility(R.id.main_widget, View.GONE);
            rv.setViewVisibility(R.id.widget_loading, View.GONE);
            rv.setViewVisibility(R.id.widget_error, View.VISIBLE);
            rv.setTextViewText(R.id.widget_error_title, context.getString(R.string.widget_config_missing));
            rv.setTextViewText(R.id.widget_error_msg, context.getString(R.string.widget_config_missing_msg));
            rv.setTextViewText(R.id.action_button, context.getString(R.string.configure_widget));

            Intent i = new Intent(context, ExamsWidgetConfiguration.class);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent = createPendingActivity(context, i);
            rv.setOnClickPendingIntent(R.id.action_button, pendingIntent);
        }

        AccountRepository preferences = AccountRepository.getInstance(context);
        // The summary runs only when an owner entry exists and the store has exams for that
        // account and its profile; otherwise updateLeftHours is not called.
        NewsAction entry = widgetConfig.getEntry(appWidgetId);

        if (entry != null) {
            SchoolAccount account = entry.getAccount();
            ChildProfile profile = preferences.buildProfile(entry.getAccount());
            if (store.hasExams(account, profile)) {
                rv = updateLeftHours(store.loadExams(entry.getAccount(), profile), rv, context, whatHours);
                // Instruct the widget manager to update the widget
                manager.updateAppWidget(appWidgetId, rv);
            }
        }

        // The host shows R.id.emptyView while the list adapter has no rows.
        rv.setEmptyView(R.id.list, R.id.emptyView);
        applyQuote(rv, context);

        Intent activityIntent = new Intent(context, ExamViewActivity.class);
        activityIntent.addFlags(1073741824);
        manager.updateAppWidget(appWidgetId, rv);
        // Request code 0 makes every widget share one template intent, and item clicks fill in
        // their own extras. On API 23 and up only FLAG_MUTABLE is set, which keeps the intent
        // mutable so per-item fill-in intents can be merged.
        PendingIntent intent = PendingIntent.getActivity(context, 0, activityIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        Intent serviceIntent = new Intent(context, ExamsWidgetService.class);
        // A content URI carrying the widget id makes each widget's service intent distinct, so the
        // system keeps a separate list factory for each widget instead of reusing one.
        serviceIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        rv.setRemoteAdapter(R.id.list,
                serviceIntent);
        rv.setPendingIntentTemplate(R.id.list,
                intent);
        manager.updateAppWidget(appWidgetId, rv);
        // Makes the host ask the list factory for fresh data, so exam changes appear even when the
        // adapter intent is unchanged.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        newOptions.keySet().toString();
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the stored configuration of each deleted widget, so none is kept for removed
        // ids.
        WidgetConfigDao dao = new WidgetConfigDao(context);
        for (int widgetId : appWidgetIds) {
            dao.deleteByWidgetId(widgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget actions, including onUpdate for
        // ACTION_APPWIDGET_UPDATE, before the extra pass below.
        super.onReceive(context, intent);

        // Any broadcast reaching this receiver, including deletions and option changes, then
        // redraws either the listed ids or, without that extra, every placed ExamsWidget.
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            int[] appWidgetIds = intent.getExtras()
                    .getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);

        } else {
            final AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (manager != null) {
                int[] appWidgetIds = manager.getAppWidgetIds(
                        new ComponentName(context, ExamsWidget.class));
                this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The passed manager is ignored and one from the application context is used for every id;
        // an empty id array draws nothing.
        AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
        for (final int widgetId : appWidgetIds) {
            updateWidget(context, manager, widgetId);
        }
    }
}
