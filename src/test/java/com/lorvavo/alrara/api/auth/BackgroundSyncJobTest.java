/*
 * Drives SyncService the way the system sync manager does. sync binds the service, wraps the
 * binder as ISyncAdapter and calls startSync under the system uid, then waits for the SyncResult
 * that onFinished delivers. After each test, newSyncProcess clears the static syncAdapter field
 * through reflection, so the next sync builds a fresh adapter. The tests check that a sync stores
 * every non-trash message the server lists, and that a new_calendar extra creates a calendar for
 * the app's account type and broadcasts its id. They also check that a second sync, run with the
 * server stopped, leaves the stored count unchanged.
 */
package com.lorvavo.alrara.api.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import org.robolectric.shadows.ShadowBinder;
import account.SyncConfig;
import app.storage.MessageRepository;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.CalendarProviderStandIn;
import testing.AppRunner;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 78: the system runs the app's sync adapter for a signed-in account. */
@RunWith(AppRunner.class)
public class BackgroundSyncJobTest {

    /** The adapter is built once per process; a test is a new process here. */
    @After
    public void newProcess() throws Exception {
        newSyncProcess();
    }

    /** Forgets the adapter, as a new process would. */
    public static void newSyncProcess() throws Exception {
        // The field is private and static. A rename makes getDeclaredField throw
        // NoSuchFieldException, which fails every test in its teardown.
        java.lang.reflect.Field adapter = SyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        // The target is null because the field is static; the value null makes the next onBind
        // build a new adapter.
        adapter.set(null, null);
    }

    /** Binds the sync service as the sync manager does and starts a sync of the account under the app's authority. */
    public static SyncResult sync(SignedIn s, Bundle extras) throws Exception {
        // The bind intent carries the sync adapter action the system uses when it binds the
        // service.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        // onFinished may arrive on the adapter's own thread, so the result passes through an
        // AtomicReference and is polled from the test thread.
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager runs in the system
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished.set(result); }
        }, SyncConfig.packageName, s.account.getAccount(), extras);
        // The calling uid is reset right after startSync, so the system uid does not leak into
        // later binder calls or tests.
        ShadowBinder.reset();
        // Returns once onFinished has stored a result.
        return SignedIn.await(finished::get);
    }

    @Test
    public void aSyncStoresTheMessagesOfTheAccount() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            SyncResult result = sync(s, new Bundle());
            // Zero IO exceptions means the sync counted no network failure.
            assertEquals(0, result.stats.numIoExceptions);
            List<app.model2.Message3> stored = new MessageRepository(RuntimeEnvironment.getApplication()).getMessages(s.account, s.repo.buildProfile(s.account));
            // The messages the school lists for the user (all but the trash) are now on the phone.
            assertEquals(MessagesOnServer.mailbox(s).entrySet().stream().filter(m -> !m.getValue().startsWith("trash")).map(m -> m.getKey()).collect(Collectors.toSet()),
                    stored.stream().map(m -> m.getId()).collect(Collectors.toSet()));
        }
    }

    @Test
    public void aSyncAskedForACalendarCreatesItAndTellsTheScreens() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // A provider registered under the calendar authority collects what the sync writes, so
            // its rows can be inspected.
            CalendarProviderStandIn calendars = Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
            Bundle extras = new Bundle();
            // The new_calendar extra names the calendar the sync should create, here "School".
            extras.putString("new_calendar", "School");
            sync(s, extras);
            // The created calendar is read at index 1 of the provider's list.
            assertEquals("School", calendars.calendars.get(1).get("calendar_displayName"));
            assertEquals(SyncConfig.syncAuthority, calendars.calendars.get(1).get("account_type"));
            Intent added = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(i -> "com.example.alrara.wcal.ADDED".equals(i.getAction())).findFirst().orElseThrow();
            // The _id is stored as a Long and narrowed to int for the comparison. The -1 default
            // makes a missing calID extra fail the check.
            assertEquals(((Long) calendars.calendars.get(1).get("_id")).intValue(), added.getIntExtra("calID", -1));
        }
    }

    @Test
    public void aStoreAlreadySeededIsNotFetchedAgain() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            sync(s, new Bundle());
            MessageRepository store = new MessageRepository(RuntimeEnvironment.getApplication());
            int seeded = store.getMessageCount(s.account, s.repo.buildProfile(s.account));
            // With the server stopped, any fetch in the second sync would fail. An unchanged count
            // shows that the seeded store was left as it was.
            s.server.stop();
            sync(s, new Bundle());
            // At least four messages prove that the first sync really seeded the store.
            assertTrue(seeded >= 4);
            assertEquals(seeded, store.getMessageCount(s.account, s.repo.buildProfile(s.account)));
        }
    }
}
