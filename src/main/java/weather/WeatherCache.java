/*
 * Caches a weather forecast per parent account, optionally per role, as Gson JSON in preferences
 * under the storage key plus "_snow_w". refreshForecast picks the key and a place name.
 * loadForecast then either reuses the place from the stored record or looks the name up through
 * NameSearch, and fetchForecast downloads the forecast and writes the record back.
 * getCachedForecast reads the stored record without any network call. cacheForecast stores a
 * record holding only a place, which the next refresh then uses. Results and errors reach the
 * optional WeatherCallback.
 */
package weather;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import account.AccountRepository;
import account2.SchoolAccount;
import app.geocode.GeoPlace;
import app.model2.Role;
import app.search.NameSearch;
import app.wilma.WilmaClient2;

import com.google.gson.Gson;

import prefs.PreferenceStore;

import forecast.Forecast;

import java.util.Date;
import java.util.HashMap;

public class WeatherCache {

    /**
     * A stored record is reused only for its place; the forecast is fetched again either way.
     */
    private static void loadForecast(String storageKey, PreferenceStore preferenceStore, @NonNull WilmaClient2 client, String name, @Nullable WeatherCallback callback) {
        if (preferenceStore.getPreferences().contains(storageKey + "_snow_w")) {
            Gson jsonMapper = new Gson();

            // The contains check above means the stored value is normally returned rather than
            // this default.
            String storedJson = preferenceStore.getPreferences().getString(storageKey + "_snow_w", "{\"snowing\": false}");

            WeatherRecord weatherRecord = jsonMapper.fromJson(storedJson, WeatherRecord.class);
            fetchForecast(client, weatherRecord, storageKey, preferenceStore, callback);

        } else {

            // With no stored record the place comes from a name search; when nothing is found the
            // callback is not called.
            NameSearch.findKeyByName(name, client, new NameSearch.SearchCallback() {
                @Override
                public void onNotFound() {
                }


                @Override
                public void onFound(GeoPlace place) {
                    // A record with only the place; fetchForecast fills in the forecast and save
                    // time.
                    fetchForecast(client, new WeatherRecord(place, null, null), storageKey, preferenceStore, callback);
                }

                @Override
                public void onError(HashMap<String, String> error) {
                    error.toString();
                    if (callback != null) {
                        callback.onError(error);
                    }

                }
            });
        }
    }


    /** Fetches the forecast for the record's place and stores it in the preferences. */
    private static void fetchForecast(@NonNull WilmaClient2 client,
                                      @NonNull WeatherRecord weatherRecord,
                                      @NonNull String storageKey,
                                      @NonNull PreferenceStore preferenceStore,
                                      @Nullable WeatherCallback callback) {
        // Changes the given record and replaces the whole stored JSON, so the place is saved along
        // with the new forecast. On error the stored entry is left unchanged.
        client.getForecast(weatherRecord.getPlace().getLat(), weatherRecord.getPlace().getLon(), new WilmaClient2.ForecastCallback() {
            @Override
            public void onSuccess(Forecast forecast, int requestCode) {
                weatherRecord.setForecast(forecast);
                // The save time is the moment the forecast arrived.
                weatherRecord.setLastSave(new Date());
                preferenceStore.getPreferences().edit().putString(storageKey + "_snow_w", new Gson().toJson(weatherRecord)).apply();
                if (callback != null) {
                    callback.onSuccess();;
                }
            }

            @Override
            public void onError(HashMap<String, String> error, int requestCode) {
                error.toString();
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }


    public static void refreshForecast(
            @NonNull Context context,
            @NonNull SchoolAccount parentAccount,
            @Nullable Role role,
            @NonNull AccountRepository accountRepository,
            @NonNull WilmaClient2 client,
            @Nullable WeatherCallback callback) {
        PreferenceStore preferenceStore = new PreferenceStore(context);

        if (role != null) {
            // For example, primus id 7, type 2 and encoded name "abc" give the key "7_2.abc",
            // stored as "7_2.abc_snow_w". With a role, the role's school name is what gets
            // searched.
            String storageKey = role.getPrimusId() + "_" + role.getType() + "." + parentAccount.getEncodedName();

            loadForecast(storageKey, preferenceStore, client, role.getSchool(), callback);

        } else {
            // Without a role, the key is just the account's encoded name, and the name searched is
            // the account's user value stored under 8.
            String name = accountRepository.getUserValue(parentAccount, 8);
            String storageKey = parentAccount.getEncodedName();
            loadForecast(storageKey, preferenceStore, client, name, callback);
        }
    }


    public static WeatherRecord getCachedForecast(
            @NonNull Context context,
            @NonNull SchoolAccount parentAccount,
            @Nullable Role role) {
        PreferenceStore preferenceStore = new PreferenceStore(context);

        // Same key rule as refreshForecast, so all three methods read and write one entry per
        // account and role.
        String storageKey = parentAccount.getEncodedName();
        if (role != null) {
            storageKey = role.getPrimusId() + "_" + role.getType() + "." + parentAccount.getEncodedName();
        }
        String storedJson = preferenceStore.getPreferences().getString(storageKey + "_snow_w", null);

        if (storedJson == null) {
            // When nothing is cached yet, this returns a record with no place or save time and a
            // fixed default forecast instead of null.
            return new WeatherRecord(null, new Forecast("snow", 100.0, -666.0, true), null);
        }

        return new Gson().fromJson(storedJson, WeatherRecord.class);
    }

    public static void cacheForecast(@NonNull Context context,
                                     @NonNull SchoolAccount parentAccount,
                                     @Nullable Role role,
                                     @NonNull GeoPlace place) {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        String storageKey = parentAccount.getEncodedName();
        if (role != null) {
            storageKey = role.getPrimusId() + "_" + role.getType() + "." + parentAccount.getEncodedName();
        }

        // Overwrites any stored forecast, so until the next refresh getCachedForecast returns a
        // record with a place but no forecast.
        preferenceStore.getPreferences().edit().putString(storageKey + "_snow_w", new Gson().toJson(new WeatherRecord(place, null, null ))).apply();
    }

    /**
     * Receives the outcome of refreshForecast when a callback is passed.
     */
    public interface WeatherCallback {
        void onSuccess();
        void onError(HashMap<String, String> error);
    }
}
