/*
 * Opens the main screen with messages served online, waits for the year-in-review banner to become
 * visible and taps it. The WrappedActivity intent is then picked out of the started intents. The
 * activity built from that intent must load an image URL on the backend and more than one
 * presentation item.
 */
package com.lorvavo.alrara.ui.wilma.activities.wrapped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 24: the year-in-review stories, opened from the home page's banner, load their slides from the backend. */
@RunWith(AppRunner.class)
public class WrappedJobTest {

    @Test
    public void storiesOpenFromTheHomeBanner() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            MessagesOnServer.online(s);
            WilmaClient main = MainScreen.open(null);
            // The banner appears only after loading, so await polls until the view exists and is
            // visible.
            View banner = MainScreen.await(() -> {
                View v = main.findViewById(R.id.wrappedProfile);
                return v != null && v.getVisibility() == View.VISIBLE ? v : null;
            });
            banner.performClick();
            // getNextStartedActivity consumes one recorded intent per call, so polling skips
            // earlier starts until one names WrappedActivity.
            Intent opened = MainScreen.await(() -> {
                Intent next = shadowOf(main).getNextStartedActivity(); // (the first start's welcome comes first)
                return next != null && WrappedActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            });
            WrappedActivity stories = Robolectric.buildActivity(WrappedActivity.class, opened).setup().get();
            // An empty URL means the slides have not loaded yet; it maps to null so that await
            // keeps polling.
            String image = MainScreen.await(() -> stories.getImageUrl().isEmpty() ? null : stories.getImageUrl());
            // a story a fact of the student's year: the first, his three courses
            assertEquals(s.server.backendUrl() + "/wrapped/201/courses-3.png", image);
            // More than one item shows that the whole story list arrived, not just the first
            // slide.
            assertTrue(stories.getPresentationItems().size() > 1);
        }
    }
}
