/*
 * Puts platform methods that exist only on newer Android levels behind static wrappers that
 * callers reach from behind their own version checks. Each method passes its arguments on
 * unchanged and returns the platform result.
 */
package com.cyromex.zingodelivery.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.window.SplashScreen;

import com.cyromex.zingodelivery.Services.DriverMissionTrackingService;

public final class SplashApiHelper {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static SplashScreen getSplashScreen(ActivitySplash activitySplash) {
        return activitySplash.getSplashScreen();
    }

    public static void startForegroundWithType(DriverMissionTrackingService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
