package weather;

import app.geocode.GeoPlace;
import ej.c_2;
import forecast.Forecast;

import java.util.Date;

public class WeatherRecord {
    @c_2("place")
    private GeoPlace place;

    @c_2("forecast")
    private Forecast forecast;

    @c_2("lastSave")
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
