/*
 * Holds the cached weather for one account or role: its place, the last fetched forecast and when
 * it was saved. WeatherCache stores it as Gson JSON, and the SerializedName keys fix the JSON
 * names so stored entries keep parsing.
 */
package weather;

import app.geocode.GeoPlace;
import com.google.gson.annotations.SerializedName;
import forecast.Forecast;

import java.util.Date;

public class WeatherRecord {
    @SerializedName("place")
    private GeoPlace place;

    @SerializedName("forecast")
    private Forecast forecast;

    /**
     * Null in records built by cacheForecast, and on a first fetch, until fetchForecast sets it.
     */
    @SerializedName("lastSave")
    private Date lastSave;

    public WeatherRecord(GeoPlace place, Forecast forecast, Date lastSave) {
        this.place = place;
        this.forecast = forecast;
        this.lastSave = lastSave;
    }

    public Forecast getForecast() {
        return forecast;
    }

    public Date getLastSave() {
        return lastSave;
    }

    public GeoPlace getPlace() {
        return place;
    }

    public void setForecast(Forecast forecast) {
        this.forecast = forecast;
    }

    public void setLastSave(Date lastSave) {
        this.lastSave = lastSave;
    }
}
