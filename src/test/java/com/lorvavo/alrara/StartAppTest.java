/*
 * Resolves the launcher activity from the manifest, builds it with Robolectric from the same
 * launch intent, and checks that it starts another activity. Exactly one launcher entry must
 * exist, otherwise the count assertion fails before any activity is built.
 */
package com.lorvavo.alrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Job 1 and 2: the app starts the way the launcher starts it and hands over to the next screen. */
@RunWith(AppRunner.class)
public class StartAppTest {

    @Test
    public void launcherActivityStartsAndOpensTheNextScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals("launcher activities in the manifest", 1, found.size());
        String name = found.get(0).activityInfo.name;
        // Setting the class gives the intent an explicit component, the same intent shape the
        // activity is built with below.
        launch.setClassName(context, name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);

        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Idling runs work the activity posted during setup, so a handover made from a posted task
        // is seen by the next check.
        ShadowLooper.idleMainLooper();

        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("the start gate opens the next screen", next);
    }
}
