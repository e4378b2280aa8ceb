package com.lorvavo.alrara.ui.wilma.activities.wrapped;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 24: the year-in-review stories load their slides from the backend. */
@RunWith(AppRunner.class)
public class WrappedJobTest {

    @Test
    public void storiesLoadFromTheBackend() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            MessagesOnServer.online(s);
            WrappedActivity activity = Robolectric.buildActivity(WrappedActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), WrappedActivity.class)).setup().get();
            String image = MainScreen.await(() -> activity.getImageUrl().isEmpty() ? null : activity.getImageUrl());
            assertTrue(image, image.startsWith(s.server.backendUrl() + "/wrapped") && image.endsWith("summary.png"));
        }
    }
}
