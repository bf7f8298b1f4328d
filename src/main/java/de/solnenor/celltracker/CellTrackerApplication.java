/*
 * Process-wide state lives in static fields here: the tracking service stores the current LAC and
 * CID and the server's last answer, and other code reads them from the same place.
 * isServiceRunning tells callers whether a service class is running. buildNotification gives every
 * service the same ongoing notification on one channel, which onCreate registers at process start
 * before any service can post on it.
 */
package de.solnenor.celltracker;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import location.CellLocation2;

/**
 * The app's state shared by the main screen and the services.
 */
public class CellTrackerApplication extends Application {

    /** The notification channel of the services. */
    public static final String CHANNEL_ID = "tracking";

    /** Where the server last located the current cell. */
    public static CellLocation2 lastCellLocation;
    /** The current cell's LAC. */
    public static int lac;
    /** The current cell's CID. */
    public static int cid;

    private static boolean activityVisible;

    /** The main screen is in front. */
    public static void activate() {
        activityVisible = true;
    }

    /** The main screen is no longer in front. */
    public static void deactivate() {
        activityVisible = false;
    }

    /**
     * Matches running services by class name. On newer Android, getRunningServices lists only the
     * caller's own services, which is all this check needs.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** A service's notification on the channel; a tap starts the given intent. */
    public static Notification buildNotification(Context context, int textId, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of the one
        // pending intent for that activity, so the newest notification decides what a tap opens.
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_marker)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textId))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the ongoing notification without sound.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }
}
