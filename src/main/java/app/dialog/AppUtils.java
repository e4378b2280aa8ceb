/*
 * Static helpers used across screens: Snackbar display with a close action, counting calendar
 * days, JSON and date-range checks, and the Play Services security-provider update. The methods
 * keep no state between calls.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;

import com.lorvavo.alrara.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import json.JsonArray;
import json.JsonObjectWrapper;

public class AppUtils {
    public static String lessonCacheName = "wpluslesson_1.0";
    public static String guidanceCacheName = "wplus_guidance";

    /**
     * Returns the shown Snackbar, or null when view is null or when making or showing it throws,
     * so callers must check the result for null.
     */
    public static Snackbar showSnackbar(View view, String message, int duration) {
        if (view != null) {
            try {
                final Snackbar snackbar = Snackbar.make(view, message, duration);
                // The listener captures the final snackbar, so the close button dismisses this
                // same instance.
                snackbar.setAction(view.getContext().getString(R.string.close_snack), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
                return snackbar;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Follows the same null-on-failure rule as showSnackbar, with the caller's listener bound to
     * the given action text.
     */
    public static Snackbar showSnackbarWithAction(View view, String message, String action, View.OnClickListener listener, int duration) {
        if (view != null) {
            try {
                final Snackbar snackbar = Snackbar.make(view, message, duration);
                snackbar.setAction(view.getContext().getString(R.string.close_snack), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.setAction(action, listener);
                snackbar.show();
                if (!snackbar.isShown()) {
                    snackbar.show();
                }
                return snackbar;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Counts whole calendar days between two instants, ignoring their order and time of day. Each
     * instant is copied into a new Calendar in the default time zone and cut back to midnight, so
     * 23:00 on one day and 01:00 two days later give 2. Rounding the gap in milliseconds, rather
     * than truncating it, keeps a 23-hour daylight-saving day from counting as 0.
     */
    public static long daysBetween(Calendar A, Calendar B){
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(A.getTimeInMillis());
        a.set(Calendar.HOUR_OF_DAY,0);
        a.set(Calendar.MINUTE,0);
        a.set(Calendar.SECOND,0);
        a.set(Calendar.MILLISECOND,0);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(B.getTimeInMillis());
        b.set(Calendar.HOUR_OF_DAY,0);
        b.set(Calendar.MINUTE,0);
        b.set(Calendar.SECOND,0);
        b.set(Calendar.MILLISECOND,0);
        long timeB = b.getTimeInMillis();
        long timeA = a.getTimeInMillis();
        long difference = Math.abs(timeB - timeA);
        return Math.round((double) difference / TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Returns true if the text parses as a JSON object or, failing that, as a JSON array. Only
     * JSONException counts as invalid input.
     */
    public static boolean isValidJson(String jsonInString) {
        try {
            new JsonObjectWrapper(jsonInString);
        } catch (JSONException ignored) {
            try {
                new JsonArray(jsonInString);
            } catch (JSONException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Both ends are inclusive, so a check equal to start or end is in range.
     */
    public static boolean isDateInRange(Date check, Date start, Date end) {
        return !check.before(start) && !check.after(end);
    }

    /**
     * Updates the device security provider through Play Services. A repairable failure shows the
     * Play Services error dialog over the activity, and an unavailable service is ignored.
     */
    public static void checkPlayServices(Activity activity) {
        // GMS
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(activity);
        } catch (GooglePlayServicesRepairableException e) {
            com.google.android.gms.common.GooglePlayServicesUtil.showErrorDialogFragment(e.getConnectionStatusCode(), activity, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
        }
    }
}
