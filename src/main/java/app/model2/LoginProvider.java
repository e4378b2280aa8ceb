/*
 * A login choice with a name, logo and setup activity, in one of three flavours picked by
 * constructor: plain, Aromi with a config and restaurant, or DFJ with a venue. The final aromi and
 * dfj flags record the flavour, and at most one of them is true. The provider getters return null
 * for flavours that don't set them. Static helpers classify numeric type codes.
 */
package app.model2;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import app.menu3.AromiInfo;
import app.menu3.Restaurant;
import app.menu4.Venue;

public class LoginProvider {
    @SerializedName("id")
    private int id;
    @SerializedName("setupActivity")
    private Class<?> setupActivity;
    @SerializedName("providerName")
    private String providerName;

    public AromiInfo getAromiConfig() {
        return aromiConfig;
    }

    public Restaurant getAromiProvider() {
        return aromiProvider;
    }

    public Venue getDfjProvider() {
        return dfjProvider;
    }

    @SerializedName("logo")
    private Bitmap logo;

    public Bitmap getLogo() {
        return logo;
    }

    /**
     * Final, so each constructor must assign it; every constructor below sets both flags.
     */
    @SerializedName("isAromi")
    private final boolean aromi;

    @SerializedName("isDFJ")
    private final boolean dfj;
    @SerializedName("aromiconfig")
    private AromiInfo aromiConfig;
    @SerializedName("aromiProvider")
    private Restaurant aromiProvider;
    @SerializedName("dfjProvider")
    private Venue dfjProvider;

    /**
     * Plain provider: neither flag is set, and aromiConfig, aromiProvider and dfjProvider remain
     * null.
     */
    public LoginProvider(int id, Class<?> setupActivity, String providerName, Bitmap logo) {
        this.id = id;
        this.setupActivity = setupActivity;
        this.providerName = providerName;
        this.logo = logo;
        this.aromi = false;
        this.dfj = false;
        aromiConfig = null;
    }

    public LoginProvider(int id, Class<?> setupActivity, String providerName, Bitmap logo, AromiInfo data, Restaurant provider) {
        this.id = id;
        this.setupActivity = setupActivity;
        this.providerName = providerName;
        this.logo = logo;
        this.aromiConfig = data;
        this.aromiProvider = provider;
        this.aromi = true;
        this.dfj = false;
    }

    public LoginProvider(int id, Class<?> setupActivity, String providerName, Bitmap logo, Venue provider) {
        this.id = id;
        this.setupActivity = setupActivity;
        this.dfjProvider = provider;
        this.providerName = providerName;
        this.logo = logo;
        this.aromi = false;
        this.dfj = true;
    }

    /**
     * True for every type except 1, 3, 4 and 5, so type 2 gives true and type 5 gives false.
     */
    public static boolean isGeneralType(int type) {
        return type != 1 && type != 3 && type != 4 && type != 5;
    }

    /**
     * Differs from isGeneralType only by excluding 2 instead of 5, so type 5 gives true and type 2
     * gives false. Types such as 0 or 6 pass both checks.
     */
    public static boolean isExtendedType(int type) {
        return type != 1 && type != 3 && type != 4 && type != 2;
    }

    public String getProviderName() {
        return providerName;
    }

    public Class<?> getSetupActivity() {
        return setupActivity;
    }

    public boolean isAromi() {
        return aromi;
    }

    public boolean isDfj() {
        return dfj;
    }
}
