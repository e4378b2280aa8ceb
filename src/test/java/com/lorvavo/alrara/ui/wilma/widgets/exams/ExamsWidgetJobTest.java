package com.lorvavo.alrara.ui.wilma.widgets.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.BackgroundSyncJobTest;
import com.lorvavo.alrara.ui.wilma.widgets.schedule.ScheduleWidgetJobTest;
import exams.ExamStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.MessagesOnServer;
import testing.ShadowWallpaperManagerSdk35;
import testing.SignedIn;

/** Job 84: the user places the exams widget, configures it, and it lists the synced exams. */
@RunWith(AppRunner.class)
@Config(shadows = ShadowWallpaperManagerSdk35.class)
public class ExamsWidgetJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);

    @After
    public void newProcess() throws Exception {
        ScheduleWidgetJobTest.newWidgetProcess();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aConfiguredWidgetListsTheSavedExams() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            MessagesOnServer.online(s);
            BackgroundSyncJobTest.sync(s, new Bundle());
            ExamStore saved = new ExamStore(context);
            SignedIn.await(() -> saved.loadExams(s.account, s.repo.buildProfile(s.account)).isEmpty() ? null : true);

            int id = placeAndConfigure();
            View widget = shadowOf(widgets).getViewFor(id);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.main_widget).getVisibility());
            assertTrue(text(widget, R.id.left_hours), text(widget, R.id.left_hours).matches("\\d+ exams? .+"));
            assertTrue(text(widget, R.id.quote).length() > 0);

            Intent list = new Intent(context, ExamsWidgetService.class).setData(Uri.fromParts(ContentResolver.SCHEME_CONTENT, String.valueOf(id), null));
            RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ExamsWidgetService.class).onGetViewFactory(list);
            rows.onCreate();
            // The coming exams, soonest first (the student's past exam is left out).
            assertEquals(2, rows.getCount());
            View first = rows.getViewAt(0).apply(context, new FrameLayout(context));
            assertEquals("Finnish 7A", text(first, R.id.examCourseName));
            assertEquals("Essay", text(first, R.id.eventInfo));
        }
    }

    @Test
    public void aWidgetWhoseAccountIsGoneAsksForAnOwner() throws Exception {
        int id;
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            id = placeAndConfigure();
        }
        // the widget host's periodic update, once the account was removed
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, ExamsWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ShadowLooper.idleMainLooper();
        ScheduleWidgetJobTest.delivered(ExamsWidget.class);
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_error).getVisibility());
        assertEquals(context.getString(R.string.set_owner), text(widget, R.id.action_button));
    }

    /** The user places the widget and taps the configure screen's button; the screen's update broadcast reached the widget. */
    private int placeAndConfigure() throws Exception {
        int id = shadowOf(widgets).createWidget(ExamsWidget.class, R.layout.exams_widget);
        Activity configure = Robolectric.buildActivity(ExamsWidgetConfiguration.class,
                new Intent(context, ExamsWidgetConfiguration.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        configure.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ScheduleWidgetJobTest.delivered(ExamsWidget.class);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return id;
    }
}
