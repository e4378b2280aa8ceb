/*
 * Robolectric tests of the screen that removes the account's stored push keys, run with the
 * Firebase messaging shadow set in @Config. register adds a token for the account through the API
 * client and asserts a 200 answer. The main test registers two other tokens and then this device's
 * token, checks the numbered key list in the log, taps the fab and checks the removal lines and
 * the final status. The second test expires the server sessions before deleting, so removals fail
 * and the run ends with errors.
 */
package com.lorvavo.alrara.ui.wilma.activities.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;
import app.wilma.WilmaClient2;
import com.lorvavo.alrara.R;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import push.PushRegistrar;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;
import stubs.server.FirebaseMessagingStandIn;
import testing.AppRunner;
import testing.SignedIn;

/** Job 74: the account's stored notification keys are removed one by one, then this device's token. */
@RunWith(AppRunner.class)
@Config(shadows = FirebaseMessagingStandIn.class)
public class NotifyKeysCleanerTest {

    /** Registers a push token for the signed-in account on the backend, as another phone of the user did. */
    public static void register(SignedIn s, String token) {
        // A one-item array lets the anonymous listener write a local; 0 means no answer yet and -1
        // means an error.
        int[] code = {0};
        s.repo.getApiClient().registerPushToken(new WilmaClient2.SessionListener() {
            @Override public void onError(HashMap<String, String> e, int c) { code[0] = -1; }
            @Override public void onRegistered(int c) { code[0] = c; }
            @Override public void onUnregistered(int c) { }
        }, s.account, null, token, false);
        // await gets null while the code is 0; an error sets -1, so the assertion fails instead of
        // waiting.
        assertEquals(200, (int) SignedIn.await(() -> code[0] == 0 ? null : code[0]));
    }

    @Test
    public void storedKeysAreRemovedAndTheLogSaysSo() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.useBackend();
            register(s, "old-phone");
            register(s, "old-tablet");
            // This device's token is read with getResult, which needs the Task already complete;
            // registering it as the third key puts it last in the list.
            String token = PushRegistrar.getMessaging(RuntimeEnvironment.getApplication(), WilmaFirebaseMessagingService.messagesSenderId).getToken().getResult();
            register(s, token);

            Activity cleaner = Robolectric.buildActivity(NotifyKeysCleaner.class).setup().get();
            TextView log = cleaner.findViewById(R.id.logs);
            SignedIn.await(() -> cleaner.findViewById(R.id.fab).isEnabled() ? true : null);
            // The log numbers keys from 0 in registration order, each on its own line.
            assertTrue(log.getText().toString(), log.getText().toString().contains("0. old-phone\n1. old-tablet\n2. " + token + "\n"));

            cleaner.findViewById(R.id.fab).performClick();
            SignedIn.await(() -> log.getText().toString().contains("Deleted") ? true : null);
            // Only the tail of the log is checked: the last two removals, then "Deleting finished"
            // and "Deleted".
            assertTrue(log.getText().toString(), log.getText().toString().endsWith("Removed key old-tablet\nRemoved key " + token + "\nDeleting finished\nDeleted\n"));
        }
    }

    @Test
    public void keysTheServerRefusesAreLoggedAndTheRunEndsWithErrors() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.useBackend();
            register(s, "old-phone");
            Activity cleaner = Robolectric.buildActivity(NotifyKeysCleaner.class).setup().get();
            TextView log = cleaner.findViewById(R.id.logs);
            SignedIn.await(() -> cleaner.findViewById(R.id.fab).isEnabled() ? true : null);

            // Sessions are expired only after the list has loaded, so just the delete calls fail.
            s.server.expireSessions();
            cleaner.findViewById(R.id.fab).performClick();
            SignedIn.await(() -> log.getText().toString().contains("Deleted") ? true : null);
            assertTrue(log.getText().toString(), log.getText().toString().contains("Failed to delete: "));
            // A failed key still lets the run reach "Deleting finished", and the final status then
            // changes to "Deleted, with errors".
            assertTrue(log.getText().toString(), log.getText().toString().endsWith("Deleting finished\nDeleted, with errors\n"));
        }
    }
}
