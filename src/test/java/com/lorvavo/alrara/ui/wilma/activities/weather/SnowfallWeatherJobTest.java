/*
 * Drives the weather screen against the signed-in test server and checks what the main screen's
 * snowfall does with the result. `open` writes the geocoder and weather URLs into the preferences,
 * then builds the activity. `search` types a place, taps search and waits for the search to end.
 * `text` reads a label back. Each test runs inside one `SignedIn` session. Some tests overwrite a
 * URL after opening the screen, so a later search picks up the new URL. Snowfall is then checked
 * by opening a fresh main screen after changing `custSnowflakesKey`.
 */
package com.lorvavo.alrara.ui.wilma.activities.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.wilma.WilmaClient2;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import prefs.PreferenceStore;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;
import weather.WeatherCache;

/** Job 88: the user picks the place whose weather drives the snowfall effect of the main screen. */
@RunWith(AppRunner.class)
public class SnowfallWeatherJobTest {

    /** The weather screen, with the geocoder and weather settings pointing at the stand-in. */
    static WeatherInfoActivity open(SignedIn s) {
        // Written with `apply()` before the activity exists, so the first search already goes to
        // the server's `/geocoder` and `/weather` paths.
        new PreferenceStore(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString(WilmaClient2.geocoderUrlKey, s.base + "/geocoder")
                .putString(WilmaClient2.weatherUrlKey, s.base + "/weather").apply();
        // `setup()` takes the activity through create, start and resume, so its views can be found
        // and clicked at once.
        return Robolectric.buildActivity(WeatherInfoActivity.class).setup().get();
    }

    static void search(WeatherInfoActivity screen, String place) {
        ((EditText) screen.findViewById(R.id.weatherPlaceField)).setText(place);
        screen.findViewById(R.id.weatherSearchButton).performClick();
        // The search button is disabled while a search runs. Returning null keeps `await` waiting,
        // so this returns only once the button is enabled again.
        SignedIn.await(() -> screen.findViewById(R.id.weatherSearchButton).isEnabled() ? true : null);
    }

    static String text(WeatherInfoActivity screen, int id) {
        // `getText()` gives a `CharSequence`; `toString()` makes it comparable with the expected
        // strings in `assertEquals`.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aNorthernPlaceTurnsTheSnowfallOn() throws Exception {
        // Try-with-resources closes the session even when an assertion fails, so the next test
        // starts without it.
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WeatherInfoActivity screen = open(s);
            // Before any search, the place label shows its default text.
            assertEquals("No place set yet", text(screen, R.id.weatherPlace));
            search(screen, "Rovaniemi");
            assertEquals("Place: Rovaniemi, Lapland", text(screen, R.id.weatherPlace));
            // The forecast label puts the condition and temperature on one line and the snowing
            // note on the next.
            assertEquals("snow, -6.6 °C\nIt is snowing", text(screen, R.id.weatherForecast));
            // The search also left a forecast in `WeatherCache`, and that forecast is marked as
            // snowing.
            assertTrue(WeatherCache.getCachedForecast(screen, s.account, null).getForecast().isSnowing());

            // With a snowing forecast stored, the snowfall layout follows the setting: "true"
            // shows it and "false" hides it.
            s.repo.setCurrentKeyValue(AuthenticatorService.custSnowflakesKey, "true");
            assertEquals(View.VISIBLE, snowfall());
            s.repo.setCurrentKeyValue(AuthenticatorService.custSnowflakesKey, "false");
            assertEquals(View.GONE, snowfall());
        }
    }

    /** The main screen's snowfall, as the main screen opens. */
    static int snowfall() {
        // Each call opens a new main screen on "messages", so the visibility reflects the settings
        // at that moment.
        return MainScreen.open("messages").findViewById(R.id.snowFlakeLayout).getVisibility();
    }

    @Test
    public void whereItRainsTheMainScreenHasNoSnowfall() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // Lisbon's stored forecast is not snow, so even with the setting "true" the snowfall
            // stays hidden.
            search(open(s), "Lisbon");
            s.repo.setCurrentKeyValue(AuthenticatorService.custSnowflakesKey, "true");
            assertEquals(View.GONE, snowfall());
        }
    }

    @Test
    public void aNameThatFindsNothingIsSearchedOneLetterShorter() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WeatherInfoActivity screen = open(s);
            // "Ouluu" finds nothing; dropping its last letter gives "Oulu", which the geocoder
            // finds.
            search(screen, "Ouluu");
            assertEquals("Place: Oulu, North Ostrobothnia", text(screen, R.id.weatherPlace));
        }
    }

    @Test
    public void anUnknownPlaceIsRefusedAndNothingStored() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WeatherInfoActivity screen = open(s);
            search(screen, "Atlantis");
            // `getError()` can be null. `String.valueOf` turns that into "null", so a missing
            // error fails the comparison instead of throwing.
            assertEquals("No place found with that name", String.valueOf(((EditText) screen.findViewById(R.id.weatherPlaceField)).getError()));
            // The label keeps its default, showing that a failed search stores no place.
            assertEquals("No place set yet", text(screen, R.id.weatherPlace));
        }
    }

    @Test
    public void aWeatherServiceThatFailsIsReported() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WeatherInfoActivity screen = open(s);
            // Only the weather URL is changed, so the place search still succeeds and only the
            // forecast request fails.
            new PreferenceStore(screen).getPreferences().edit().putString(WilmaClient2.weatherUrlKey, s.base + "/no-weather").apply();
            search(screen, "Helsinki");
            assertEquals("Place: Helsinki, Uusimaa", text(screen, R.id.weatherPlace));
            // The actual text is passed as the assertion message, so a failure shows what the
            // label held.
            assertTrue(text(screen, R.id.weatherForecast), text(screen, R.id.weatherForecast).startsWith("The weather could not be loaded: "));
        }
    }

    @Test
    public void aRefreshWithoutACallbackWhoseNameSearchFailsEndsQuietly() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WeatherInfoActivity screen = open(s);
            // The geocoder now points at `/no-geocoder`, so the name search inside each refresh
            // fails.
            new PreferenceStore(screen).getPreferences().edit().putString(WilmaClient2.geocoderUrlKey, s.base + "/no-geocoder").apply();
            // Run with a null callback: the test passes only if its failed search ends without
            // throwing.
            WeatherCache.refreshForecast(screen, s.account, null, s.repo, s.repo.getApiClient(), null);
            // a second refresh, asked after the first, reports its failed search once the first has ended
            java.util.Map<?, ?>[] failed = new java.util.Map<?, ?>[1];
            WeatherCache.refreshForecast(screen, s.account, null, s.repo, s.repo.getApiClient(), new WeatherCache.WeatherCallback() {
                @Override public void onSuccess() { }
                @Override public void onError(java.util.HashMap<String, String> error) { failed[0] = error; }
            });
            // Waits until `onError` has filled the slot, i.e. the second refresh reported its
            // failure.
            SignedIn.await(() -> failed[0]);
        }
    }
}
