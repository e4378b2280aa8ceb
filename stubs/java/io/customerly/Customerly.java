// Stand-in for the Customerly live-chat SDK 3.x entry point (io.customerly:customerly-android-sdk 3.x,
// published on JCenter only; Maven Central has only the newer SDK with another API). A plain stand-in of
// a support-chat service: configure() keeps the app id and widget colour it is given and does no network
// work (no chat, no surveys, no user tracking).
package io.customerly;

import android.app.Application;

public final class Customerly {
    private static Application application;
    private static String appId;
    private static int widgetColor;

    private Customerly() {
    }

    /** Keeps the configuration; nothing is sent anywhere. */
    public static void configure(Application application, String customerlyAppId, int widgetColorInt) {
        Customerly.application = application;
        Customerly.appId = customerlyAppId;
        Customerly.widgetColor = widgetColorInt;
    }
}
