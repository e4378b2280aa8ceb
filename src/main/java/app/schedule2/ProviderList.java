/*
 * Gson model of two provider lists read from the providers and dfjProviders keys, each with its
 * own element type; both getters return the lists as parsed.
 */
package app.schedule2;

import java.util.List;

import app.menu3.Restaurant;

import app.menu4.Venue;

import com.google.gson.annotations.SerializedName;

public class ProviderList {
    @SerializedName("providers")
    private List<Restaurant> providers;
    @SerializedName("dfjProviders")
    private List<Venue> dfjProviders;

    public List<Restaurant> getProviders() {
        return providers;
    }

    public List<Venue> getDfjProviders() {
        return dfjProviders;
    }
}
