/*
 * Decides whether notifications may be shown: the runtime permission where Android asks for it,
 * the app's notification switch, and a mission channel that the user has not muted (a channel not
 * created yet does not block).
 */
package com.cyromex.zingodelivery.Common;

public final class DriverNotificationPermissionPolicy {
    private DriverNotificationPermissionPolicy() { }

    public static boolean isAllowed(boolean requiresPermission, boolean permissionGranted,
                                    boolean notificationsEnabled, boolean channelExists,
                                    boolean channelImportanceNone) {
        return (!requiresPermission || permissionGranted) && notificationsEnabled
                && !(channelExists && channelImportanceNone);
    }
}
