/*
 * Keeps one OrderingPreferences object per child profile as JSON in a PreferenceStore. The key is
 * built from the profile's id, its type and its encoded server url. Reads fall back to the default
 * ordering on any failure.
 */
package app.chat;

import android.content.Context;

import app.model2.ChildProfile;
import app.util2.VersionFormatter;
import app.wilma.WilmaClient2;
import com.google.gson.Gson;
import prefs.PreferenceStore;
import alrara.ordering.OrderingPreferences;

import java.net.URISyntaxException;

public class HwOrderCache {
    private final ChildProfile provider;
    private final PreferenceStore prefs;

    public HwOrderCache(Context context, ChildProfile provider) {
        this.provider = provider;
        this.prefs = new PreferenceStore(context);
    }

    /**
     * Throws URISyntaxException if the server url cannot be encoded; both callers catch it.
     */
    private static String orderKey(ChildProfile providerUser) throws URISyntaxException {
        return VersionFormatter.formatVersion(providerUser.getPrimusId(), providerUser.getType(), WilmaClient2.encodeServerUrl(providerUser.getWilmaServerUrl()) + "_hw_order");
    }

    public OrderingPreferences getOrder() {


        try {

            if (prefs.getPreferences().contains(orderKey(provider))) {
                return new Gson().fromJson(prefs.getPreferences().getString(orderKey(provider), ""), OrderingPreferences.class);
            } else {
                // A missing key is seeded with the default ordering, and a separate default
                // instance is returned below.
                prefs.getPreferences().edit().putString(orderKey(provider), new Gson().toJson(OrderingPreferences.createDefault())).apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return OrderingPreferences.createDefault();
    }

    public void saveOrder(OrderingPreferences preferences) {
        try {
            // Exceptions, including a server url that cannot be encoded, are printed and not
            // rethrown.
            prefs.getPreferences().edit().putString(orderKey(provider), new Gson().toJson(preferences)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
