package com.lorvavo.alrara.wear.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvavo.alrara.ui.wilma.activities.screens.foodcard_setup.FoodCardSetup;
import com.lorvavo.alrara.ui.wilma.activities.screens.foodcard_setup.FoodCardSetupTest;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import stubs.server.AndroidKeyStoreStandIn;
import stubs.server.WearDataLayerStandIn;
import testing.AppRunner;
import testing.SignedIn;

/** Job 85: the watch app asks the phone for the profile and the food card. */
@RunWith(AppRunner.class)
@Config(shadows = WearDataLayerStandIn.class)
public class WatchCompanionJobTest {

    @Before
    public void keystore() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void unpair() {
        WearDataLayerStandIn.reset();
    }

    /** The watch's request on the bridge path reaches the service; the phone's one reply comes back. */
    static JsonObject ask(String path, String request) {
        // The request text is sent as UTF-8 bytes from the node "watch-1" on the given path.
        Robolectric.setupService(AlraRaWearableListenerService.class)
                .onMessageReceived(WearDataLayerStandIn.event("watch-1", path, request.getBytes(StandardCharsets.UTF_8)));
        // The reply may be sent off the calling thread, so the wait polls until the first recorded
        // send exists.
        WearDataLayerStandIn.Sent reply = SignedIn.await(() -> WearDataLayerStandIn.sent.isEmpty() ? null : WearDataLayerStandIn.sent.get(0));
        assertEquals("watch-1", reply.nodeId());
        // The reply goes back to the same node on the bridge path.
        assertEquals("communicationBridge/v1", reply.path());
        return JsonParser.parseString(new String(reply.data(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void theWatchGetsTheSignedInProfile() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            JsonObject profile = ask("communicationBridge/v1", "{\"type\":\"profile\"}");
            assertEquals("profile", profile.get("type").getAsString());
            assertEquals("Nieminen Eero", profile.get("name").getAsString());
            assertEquals(201, profile.get("primusId").getAsInt());
        }
    }

    @Test
    public void theFoodCardComesFromTheCardScannedOnThePhone() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // Scanning on the phone's food card setup screen stores the code that the watch later
            // asks for.
            FoodCardSetupTest.scanCard(Robolectric.buildActivity(FoodCardSetup.class).setup().get(), "4006381333931");
            JsonObject card = ask("communicationBridge/v1", "{\"type\":\"foodcard\"}");
            assertEquals("4006381333931", card.get("code").getAsString());
            assertEquals("CODE_128", card.get("format").getAsString());
        }
    }

    @Test
    public void withoutAStoredCardTheWatchIsToldThereIsNone() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            JsonObject card = ask("communicationBridge/v1", "{\"type\":\"foodcard\"}");
            // Having no stored card is not an error: error is false and code is either absent or
            // JSON null.
            assertEquals(false, card.get("error").getAsBoolean());
            assertTrue(card.get("code") == null || card.get("code").isJsonNull());
        }
    }

    @Test
    public void withoutAnAccountTheProfileIsEmpty() {
        // Runs with no SignedIn block, so there is no account; primusId comes back as -1.
        assertEquals(-1, ask("communicationBridge/v1", "{\"type\":\"profile\"}").get("primusId").getAsInt());
    }

    @Test
    public void messagesOnOtherPathsOrOfUnknownKindsGetNoReply() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // One service instance takes both messages: one on another path, one with an unknown
            // type.
            AlraRaWearableListenerService service = Robolectric.setupService(AlraRaWearableListenerService.class);
            service.onMessageReceived(WearDataLayerStandIn.event("watch-1", "other/v1", "{\"type\":\"profile\"}".getBytes(StandardCharsets.UTF_8)));
            service.onMessageReceived(WearDataLayerStandIn.event("watch-1", "communicationBridge/v1", "{\"type\":\"weather\"}".getBytes(StandardCharsets.UTF_8)));
            assertTrue(WearDataLayerStandIn.sent.isEmpty());
        }
    }
}
