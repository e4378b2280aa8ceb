/*
 * Lets the user see and change the weather place of the current account. onCreate binds the views
 * and calls showStored, which reads the cached record for that account. searchPlace resolves a
 * typed name to a GeoPlace, stores it, refreshes the forecast, and ends in showStored on success
 * or in showError on failure. setLoading brackets each search and disables the button while one
 * runs. Every callback first checks isFinishing, so a closing screen is never updated.
 */
package com.lorvavo.alrara.ui.wilma.activities.weather;

import account.AccountRepository;
import account2.SchoolAccount;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.chat.ThemeUtils;
import app.geocode.GeoPlace;
import app.search.NameSearch;

import com.lorvavo.alrara.R;

import forecast.Forecast;

import java.util.HashMap;

import weather.WeatherCache;
import weather.WeatherRecord;

/**
 * Shows the place and forecast the snowfall effect of the current account follows, and lets the
 * user pick another place by name: the place is searched, stored, and its forecast fetched.
 */
public class WeatherInfoActivity extends AppCompatActivity {
    private AccountRepository accounts;
    private TextView placeView, forecastView;
    private EditText placeField;
    private Button searchButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accounts = AccountRepository.getInstance(this);
        // The theme is applied before setContentView so that the inflated views use it.
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_weather_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.weather_info_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(v -> finish());

        placeView = findViewById(R.id.weatherPlace);
        forecastView = findViewById(R.id.weatherForecast);
        placeField = findViewById(R.id.weatherPlaceField);
        searchButton = findViewById(R.id.weatherSearchButton);
        progressBar = findViewById(R.id.weatherProgress);
        searchButton.setOnClickListener(v -> searchPlace());
        showStored();
    }

    /** Without a stored place the cache answers with a stand-in record that has no place. */
    private void showStored() {
        // Null is passed in the same position that cacheForecast and refreshForecast receive
        // below, so all three address the same record.
        WeatherRecord record = WeatherCache.getCachedForecast(this, accounts.getCurrentAccount(), null);
        GeoPlace place = record.getPlace();
        if (place == null) {
            placeView.setText(R.string.weather_info_no_place);
            forecastView.setText(R.string.weather_info_no_forecast);
            return;
        }
        placeView.setText(getString(R.string.weather_info_place, place.getDisplayName()));
        Forecast forecast = record.getForecast();
        if (forecast == null) {
            forecastView.setText(R.string.weather_info_no_forecast);
        } else {
            // The first line fills condition and temperature into the format string, and a second
            // line says whether it is snowing.
            forecastView.setText(getString(R.string.weather_info_forecast, forecast.getCondition(), forecast.getTemperature())
                    + "\n" + getString(forecast.isSnowing() ? R.string.weather_info_snowing : R.string.weather_info_not_snowing));
        }
    }

    private void searchPlace() {
        // The name is trimmed, so a name of only spaces counts as empty and shows the field error
        // without starting a request.
        String name = placeField.getText().toString().trim();
        if (name.isEmpty()) {
            placeField.setError(getString(R.string.weather_info_enter_place));
            return;
        }
        setLoading(true);
        // The account is read once before the search, so storing the place and the refresh both
        // use this account even if the current one changes meanwhile.
        SchoolAccount account = accounts.getCurrentAccount();
        NameSearch.findKeyByName(name, accounts.getApiClient(), new NameSearch.SearchCallback() {
            @Override
            public void onFound(GeoPlace place) {
                if (isFinishing()) return;
                // The place is stored first; the refresh then fetches the forecast for it.
                WeatherCache.cacheForecast(WeatherInfoActivity.this, account, null, place);
                // The refresh starts only after the place has been stored, and it ends in either
                // onSuccess or onError below.
                WeatherCache.refreshForecast(WeatherInfoActivity.this, account, null, accounts, accounts.getApiClient(), new WeatherCache.WeatherCallback() {
                    @Override
                    public void onSuccess() {
                        if (isFinishing()) return;
                        setLoading(false);
                        showStored();
                    }

                    @Override
                    public void onError(HashMap<String, String> error) {
                        // Errors from either step go through showError, which also ends the
                        // loading state.
                        showError(error);
                    }
                });
            }

            @Override
            public void onNotFound() {
                if (isFinishing()) return;
                // Not found leaves the stored place unchanged and reports on the input field.
                setLoading(false);
                placeField.setError(getString(R.string.weather_info_not_found));
            }

            @Override
            public void onError(HashMap<String, String> errors) {
                showError(errors);
            }
        });
    }

    private void showError(HashMap<String, String> error) {
        if (isFinishing()) return;
        setLoading(false);
        // showStored runs first, so the error text replaces only its forecast line while the place
        // line stays.
        showStored();
        // The error map's values are shown in their collection string form.
        forecastView.setText(getString(R.string.weather_info_error, error.values().toString()));
    }

    private void setLoading(boolean loading) {
        // GONE rather than INVISIBLE, so the bar takes no space when idle.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        searchButton.setEnabled(!loading);
    }
}
