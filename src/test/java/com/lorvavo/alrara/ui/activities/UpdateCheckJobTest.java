/*
 * Tests the update prompt on the main screen with Play Core's FakeAppUpdateManager. Each test
 * places the fake in ShadowAppUpdateManagerFactory.next before MainScreen.open, so the activity is
 * handed that instance. The test then waits either for the rendered screen or for the immediate
 * flow.
 */
package com.lorvavo.alrara.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testing.AppRunner;
import testing.MainScreen;
import testing.ShadowAppUpdateManagerFactory;
import testing.SignedIn;

/** Job 87: the main screen asks the store for an update (Play Core's fake store stands in). */
@RunWith(AppRunner.class)
public class UpdateCheckJobTest {

    @Test
    public void noUpdateLeavesTheMainScreenAlone() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FakeAppUpdateManager store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
            // This must be set before the screen opens, since the factory hands it out when the
            // activity asks for a manager.
            ShadowAppUpdateManagerFactory.next = store;
            WilmaClient activity = MainScreen.open(null);
            // Waits until "Welcome" is rendered so the update check has had its turn. The screen
            // text doubles as the assertion message.
            String text = MainScreen.await(() -> MainScreen.text(activity.getWindow().getDecorView()).contains("Welcome") ? MainScreen.text(activity.getWindow().getDecorView()) : null);
            assertFalse(text, text.contains("update"));
            assertFalse(store.isImmediateFlowVisible() || store.isConfirmationDialogVisible());
        }
    }

    @Test
    public void anUpdateStartsTheImmediateFlow() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FakeAppUpdateManager store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
            // Marks version code 2 as available, so the fake shows the immediate flow once the
            // screen starts it. Because this happens in the background, the test polls for it.
            store.setUpdateAvailable(2);
            ShadowAppUpdateManagerFactory.next = store;
            MainScreen.open(null);
            assertTrue(MainScreen.await(() -> store.isImmediateFlowVisible() ? true : null));
        }
    }
}
