/*
 * Carries one weather report between JSON and code: Gson reads or writes the fields by their
 * SerializedName keys, and the constructor builds one directly.
 */
package forecast;

import com.google.gson.annotations.SerializedName;

/**
 * The weather at a school's place, as getForecast reports it and WeatherRecord keeps it in the
 * preferences: the weather condition, the precipitation, the temperature and whether it snows,
 * which turns on the snowfall effect.
 */
public class Forecast {
    @SerializedName("condition")
    private String condition;

    @SerializedName("precipitation")
    private double precipitation;

    @SerializedName("temperature")
    private double temperature;

    @SerializedName("snowing")
    private boolean snowing;

    /**
     * The fields stay non-final so Gson can assign them reflectively; temperature and
     * precipitation are doubles, so fractional values survive the JSON round trip.
     */
    public Forecast(String condition, double precipitation, double temperature, boolean snowing) {
        this.condition = condition;
        this.precipitation = precipitation;
        this.temperature = temperature;
        this.snowing = snowing;
    }

    public String getCondition() {
        return condition;
    }

    public double getTemperature() {
        return temperature;
    }

    public boolean isSnowing() {
        return snowing;
    }
}
