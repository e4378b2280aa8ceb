/*
 * Drives the exams widget end to end under Robolectric, borrowing the schedule widget test's
 * helpers to sync data, place and configure a widget, send it the host's update broadcast and
 * build its list rows. Each test signs in and, where exams are needed, waits until the background
 * sync has stored them. It then reads back the views that the shadow AppWidgetManager holds for
 * the widget id. After every test the sync adapter and the widget database helper are forgotten,
 * so the next test starts as a new process would.
 */
package com.lorvavo.alrara.ui.wilma.widgets.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lorvavo.alrara.ui.wilma.widgets.schedule.ScheduleWidgetJobTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.widgets.schedule.ScheduleWidgetJobTest;
import exams.ExamStore;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testing.AppRunner;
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

    @Test
    public void aConfiguredWidgetListsTheSavedExams() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            ScheduleWidgetJobTest.synced(s);
            ExamStore saved = new ExamStore(context);
            // The sync stores exams asynchronously, so the wait polls until loadExams returns a
            // non-empty list. Returning null keeps it waiting; any non-null value ends the wait.
            SignedIn.await(() -> saved.loadExams(s.account, s.repo.buildProfile(s.account)).isEmpty() ? null : true);

            // The set-up step is empty, so the configure screen saves its default settings when
            // its button is tapped.
            int id = ScheduleWidgetJobTest.placeAndConfigure(ExamsWidget.class, R.layout.exams_widget, ExamsWidgetConfiguration.class, configure -> { });
            View widget = shadowOf(widgets).getViewFor(id);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.main_widget).getVisibility());
            // The header must be a count, then "exam" or "exams", a space and at least one more
            // character, for example "2 exams" followed by text. The assertion message is the
            // actual text, so a failure shows what was drawn.
            assertTrue(text(widget, R.id.left_hours), text(widget, R.id.left_hours).matches("\\d+ exams? .+"));
            assertTrue(text(widget, R.id.quote).length() > 0);

            // Rows come from ExamsWidgetService for this widget id, just as the host would request
            // them.
            List<View> rows = ScheduleWidgetJobTest.rows(ExamsWidgetService.class, id);
            // The coming exams, soonest first (the student's past exam is left out).
            assertEquals(2, rows.size());
            View first = rows.get(0);
            assertEquals("Finnish 7A", text(first, R.id.examCourseName));
            assertEquals("Essay", text(first, R.id.eventInfo));
        }
    }

    @Test
    public void aNearlyTransparentBackgroundIsDrawnWithItsAlpha() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            int id = ScheduleWidgetJobTest.placeAndConfigure(ExamsWidget.class, R.layout.exams_widget, ExamsWidgetConfiguration.class,
                    configure -> ((android.widget.SeekBar) configure.findViewById(R.id.transparencyBar)).setProgress(250));
            // the widget host's periodic update draws it from the saved settings
            ScheduleWidgetJobTest.updated(ExamsWidget.class, id);
            View widget = shadowOf(widgets).getViewFor(id);
            // The colour is black with alpha 0x05, which is 255 minus the 250 set on the bar. The
            // schedule test's progress of 55 likewise expects alpha 0xC8, which is 200.
            assertEquals(0x05000000, ((android.graphics.drawable.ColorDrawable) widget.findViewById(R.id.widgetbg).getBackground()).getColor());
        }
    }

    @Test
    public void aWidgetWhoseAccountIsGoneAsksForAnOwner() throws Exception {
        // id is declared outside the try so the widget outlives the SignedIn block. When that
        // block closes, the account the widget was configured for is gone.
        int id;
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            id = ScheduleWidgetJobTest.placeAndConfigure(ExamsWidget.class, R.layout.exams_widget, ExamsWidgetConfiguration.class, configure -> { });
        }
        // the widget host's periodic update, once the account was removed
        ScheduleWidgetJobTest.updated(ExamsWidget.class, id);
        View widget = shadowOf(widgets).getViewFor(id);
        // With no owner account, the error panel is shown and its button offers to set one.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_error).getVisibility());
        assertEquals(context.getString(R.string.set_owner), text(widget, R.id.action_button));
    }
}
