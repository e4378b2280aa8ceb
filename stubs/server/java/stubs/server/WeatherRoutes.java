package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Locale;

import static stubs.server.SchoolServiceStandIn.*;

/**
 * Stand-in for the geocoder (Nominatim-shaped place search) and the weather service that the
 * snowfall effect asks (WilmaClient2.searchPlaces / getForecast), under the school stand-in's
 * address: the app's preferences geocoder_url = {@code <base>/geocoder} and weather_url =
 * {@code <base>/weather} point at it. Places are a small gazetteer kept here; a search matches
 * names that start with the query (case-insensitive), as a name search does. The forecast is
 * computed from the coordinates asked for: colder to the north, and it snows at 0 °C or below.
 */
final class WeatherRoutes {
    /** name, lat, lon, county. */
    static final String[][] PLACES = {
            {"Helsinki", "60.1699", "24.9384", "Uusimaa"},
            {"Espoo", "60.2055", "24.6559", "Uusimaa"},
            {"Rovaniemi", "66.5039", "25.7294", "Lapland"},
            {"Oulu", "65.0121", "25.4651", "North Ostrobothnia"},
            {"Mariehamn", "60.0973", "19.9348", "Åland"},
            {"Lisbon", "38.7223", "-9.1393", "Lisbon District"},
    };

    private WeatherRoutes() { }

    static void register(SchoolServiceStandIn s) {
        s.school("GET", "/geocoder/search", Auth.PUBLIC, q -> {
            String name = q.need("q").trim().toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            for (int i = 0; i < PLACES.length; i++) {
                String[] p = PLACES[i];
                if (!p[0].toLowerCase(Locale.ROOT).startsWith(name)) continue;
                // place_id and osm_id are made from the table index, unlike Nominatim, which
                // returns its own and OpenStreetMap's identifiers.
                JsonObject place = obj("place_id", 1000 + i, "osm_type", "relation", "osm_id", 34000 + i,
                        "lat", p[1], "lon", p[2], "display_name", p[0] + ", " + p[3], "category", "boundary", "type", "administrative");
                JsonArray box = new JsonArray();
                double lat = Double.parseDouble(p[1]), lon = Double.parseDouble(p[2]);
                for (double v : new double[]{lat - 0.1, lat + 0.1, lon - 0.2, lon + 0.2}) box.add(String.valueOf(v));
                place.add("boundingbox", box);
                found.add(place);
            }
            return ok(found);
        });
        s.school("GET", "/weather/forecast", Auth.PUBLIC, q -> {
            double lat, lon;
            try {
                lat = Double.parseDouble(q.need("lat"));
                lon = Double.parseDouble(q.need("lon"));
            } catch (NumberFormatException e) {
                throw new Fail(400, "weather-400", "Not a coordinate");
            }
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Fail(400, "weather-400", "Not a coordinate");
            double temperature = Math.round((40 - 0.7 * Math.abs(lat)) * 10) / 10.0;
            double precipitation = 1.5;
            boolean snowing = temperature <= 0;
            return ok("condition", snowing ? "snow" : "rain", "precipitation", precipitation, "temperature", temperature, "snowing", snowing);
        });
    }
}
