package com.lorvavo.alrara.ui.wilma.widgets.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import app.schedule3.ScheduleRepository;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.BackgroundSyncJobTest;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;
import testing.AppRunner;
import testing.ShadowWallpaperManagerSdk35;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 83: the user places the schedule widget, configures it, and it shows the synced schedule. */
@RunWith(AppRunner.class)
@Config(shadows = ShadowWallpaperManagerSdk35.class)
public class ScheduleWidgetJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);

    @After
    public void newProcess() throws Exception {
        newWidgetProcess();
    }

    /** Forgets the process's sync adapter and widget database helper, as a new process would (AppRunner does not know them). */
    public static void newWidgetProcess() throws Exception {
        BackgroundSyncJobTest.newSyncProcess();
        java.lang.reflect.Field helper = Class.forName("app.storage.WidgetConfigDbHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** The schedule is on the phone as the background sync saves it (through the backend). */
    public static void synced(SignedIn s) throws Exception {
        MessagesOnServer.online(s);
        BackgroundSyncJobTest.sync(s, new Bundle());
        ScheduleRepository saved = new ScheduleRepository(RuntimeEnvironment.getApplication());
        SignedIn.await(() -> saved.hasSavedData(s.account, s.repo.buildProfile(s.account)) ? true : null);
    }

    /**
     * Robolectric hands an explicit broadcast to every manifest receiver whose filter matches its action
     * (here the exams widget too, which then draws its layout into this widget); Android hands it to the
     * named receiver alone, so that one gets it again last.
     */
    public static void delivered(Class<? extends android.content.BroadcastReceiver> receiver) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())).reduce((a, b) -> b).orElseThrow();
        receiver.getDeclaredConstructor().newInstance().onReceive(app, sent);
    }

    /** The user places the widget and taps its configure screen's button after the set-up given; the screen's update broadcast reached the widget. */
    public static int placeAndConfigure(Class<? extends AppWidgetProvider> widget, int layout, Class<? extends Activity> screen, Consumer<Activity> setUp) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(widget, layout);
        Activity configure = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        setUp.accept(configure);
        configure.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        delivered(widget);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return id;
    }

    /** The widget host's periodic update broadcast for the widget. */
    public static void updated(Class<? extends AppWidgetProvider> widget, int id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ShadowLooper.idleMainLooper();
        delivered(widget);
    }

    /** The widget's list rows, as its list service makes them for the widget's host. */
    public static List<View> rows(Class<? extends RemoteViewsService> service, int id) {
        Context app = RuntimeEnvironment.getApplication();
        Intent list = new Intent(app, service).setData(Uri.fromParts(ContentResolver.SCHEME_CONTENT, String.valueOf(id), null));
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(service).onGetViewFactory(list);
        rows.onCreate();
        return IntStream.range(0, rows.getCount()).mapToObj(i -> rows.getViewAt(i).apply(app, new FrameLayout(app))).collect(Collectors.toList());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aConfiguredWidgetShowsTheLessonsOfTheSavedSchedule() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // the student's mathematics group meets today too, whatever the weekday (the school's data has the
            // student's lessons from Monday to Thursday alone, and the widget shows today's)
            java.lang.reflect.Field data = s.server.getClass().getDeclaredField("data");
            data.setAccessible(true);
            com.google.gson.JsonObject today = com.google.gson.JsonParser.parseString("{Start:'12:00',End:'12:45',Color:'AFD8F8'}").getAsJsonObject();
            today.addProperty("Day", java.time.LocalDate.now().getDayOfWeek().getValue());
            ((com.google.gson.JsonObject) data.get(s.server)).getAsJsonArray("Groups").get(0).getAsJsonObject().getAsJsonArray("slots").add(today);
            synced(s);
            int id = placeAndConfigure(ScheduleWidget.class, R.layout.schedule_widget, ScheduleWidgetConfiguration.class,
                    configure -> ((android.widget.SeekBar) configure.findViewById(R.id.transparencyBar)).setProgress(55));
            View widget = shadowOf(widgets).getViewFor(id);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.main_widget).getVisibility());
            assertEquals(0xC8000000, ((android.graphics.drawable.ColorDrawable) widget.findViewById(R.id.widgetbg).getBackground()).getColor());
            String left = text(widget, R.id.left_hours);
            assertTrue(left, !left.isEmpty());

            // The list rows come from the widget's list service.
            List<View> rows = rows(ScheduleWidgetService.class, id);
            assertTrue(!rows.isEmpty());
            View first = rows.get(0);
            assertTrue(text(first, R.id.codename), !text(first, R.id.codename).isEmpty());

            // The user removes the widget: its settings go with it.
            new ScheduleWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            assertTrue(!new app.storage.WidgetConfigDao(context).hasWidget(id));
        }
    }

    @Test
    public void aWidgetNotConfiguredAsksToBeConfigured() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            int id = shadowOf(widgets).createWidget(ScheduleWidget.class, R.layout.schedule_widget);
            updated(ScheduleWidget.class, id);
            View widget = shadowOf(widgets).getViewFor(id);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_error).getVisibility());
            assertEquals(context.getString(R.string.configure_widget), text(widget, R.id.action_button));
        }
    }

    @Test
    public void theSecondWidgetNotConfiguredOpensItsOwnConfiguration() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            int first = shadowOf(widgets).createWidget(ScheduleWidget.class, R.layout.schedule_widget);
            updated(ScheduleWidget.class, first);
            int second = shadowOf(widgets).createWidget(ScheduleWidget.class, R.layout.schedule_widget);
            updated(ScheduleWidget.class, second);
            shadowOf(widgets).getViewFor(second).findViewById(R.id.action_button).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ScheduleWidgetConfiguration.class.getName(), opened.getComponent().getClassName());
            assertEquals(second, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }
}

