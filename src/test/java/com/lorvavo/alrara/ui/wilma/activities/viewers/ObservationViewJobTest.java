/*
 * Checks that tapping an observation card on the observations screen starts
 * ObservationViewActivity. The activity, built from that recorded intent, must list the entry's
 * fields in order and hide the clarify menu item when the entry is praise.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 38: an observation tapped in the observations screen opens with its details. */
@RunWith(AppRunner.class)
public class ObservationViewJobTest {

    @Test
    public void praiseFromTheListShowsItsDetails() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = MainScreen.open("observations");
            // The list loads asynchronously, so await keeps polling until a clickable view with
            // the author and class text exists.
            View card = MainScreen.await(() -> MainScreen.clickable(MainScreen.fragment(main).getView(), "Korhonen Mikko, AI7A"));
            card.performClick();
            Intent started = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(ObservationViewActivity.class.getName(), started.getComponent().getClassName());
            // The component check comes first, so a wrong target fails with a clear message before
            // the activity is built.
            ObservationViewActivity view = Robolectric.buildActivity(ObservationViewActivity.class, started).setup().get();
            String shown = MainScreen.text(view.getWindow().getDecorView()).replaceAll("\n+", "\n");
            // startsWith pins the order and text of the fields up to the duration only; anything
            // shown after it can change without failing the test.
            assertTrue(shown, shown.startsWith("Praise\nHelped a classmate.\nAI7A\nKorhonen Mikko\n11.12.2026 10:00\n45 min\n"));
            // Praise needs no clearance, so the viewer offers no excuse for it.
            androidx.appcompat.widget.Toolbar bar = view.findViewById(com.lorvavo.alrara.R.id.toolbar);
            assertTrue(!bar.getMenu().findItem(com.lorvavo.alrara.R.id.clarify).isVisible());
            MainScreen.check();
        }
    }
}
