/*
 * Static helpers for the main screen: geodesic distance between two map points, a connectivity
 * check, and detecting or opening the donation app.
 */
package app.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

/**
 * Helpers of the main screen.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static float distanceMeters(LatLng from, LatLng to) {
        float[] results = new float[1];
        // distanceBetween writes the distance in meters to results[0]. Bearings are written only
        // into longer arrays, so one element is enough.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isDonateAppInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the return means it is installed.
            context.getPackageManager().getPackageInfo(AppConstants.donatePackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openDonatePage(Context context) {
        // NEW_TASK lets this start an activity from a context that is not an activity itself.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.donateUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
