/*
 * Checks the two device prerequisites for receiving missions and returns the first one missing as
 * a user message, or null when both are met.
 */
package com.cyromex.zingodelivery.Common;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Device prerequisites for receiving missions: notification delivery and location.
 */
public final class LuceDeviceReadiness {
    private LuceDeviceReadiness() {}

    /**
     * Notifications are checked before location, so only one warning is shown at a time; a null
     * context yields no warning.
     */
    public static String warning(Context context) {
        if (context == null) return null;
        if (!notificationsReady(context)) {
            return "Attiva le notifiche per sapere quando arriva una missione";
        }
        if (!locationReady(context)) {
            return "Attiva la posizione per ricevere missioni";
        }
        return null;
    }

    public static boolean notificationsReady(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        // On API 33 and later, the runtime notification permission must also be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager == null ? null
                    : manager.getNotificationChannel(
                    FirebaseInstanceIdClass.NOTIFICATION_CHANNEL_ID);
            // A mission channel not yet created counts as ready.
            return channel == null || channel.getImportance()
                    != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    public static boolean locationReady(Context context) {
        boolean permission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!permission) return false;
        LocationManager manager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        // Without a LocationManager the check passes, once permission is held.
        if (manager == null) return true;
        // API 28 and later use the overall location switch; earlier versions accept either the GPS
        // or the network provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
