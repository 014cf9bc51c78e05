/*
 * Names the sound of the mission notification channel: the app's raw resource blackberry_phone,
 * addressed as an android.resource URI of the given package.
 */
package com.cyromex.zingodelivery.Common;

public final class DriverNotificationChannels {
    private static final String SOUND = "blackberry_phone";

    private DriverNotificationChannels() { }

    public static String soundUri(String packageName) {
        return "android.resource://" + packageName + "/raw/" + SOUND;
    }
}
