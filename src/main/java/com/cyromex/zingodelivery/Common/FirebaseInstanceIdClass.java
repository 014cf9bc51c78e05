/*
 * Receives push-token refreshes and data messages, and builds the mission notification channel.
 * Messages with a notification payload are left to the system. Data-only messages go to
 * DriverCommunicationRuntime when the policy claims them as informative, and to DriverPushRuntime
 * otherwise. New tokens are always forwarded to DriverPushRuntime.
 */
package com.cyromex.zingodelivery.Common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseInstanceIdClass extends FirebaseMessagingService {

    /**
     * LuceDeviceReadiness reads this id to check whether mission notifications are muted.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "avexo_driver_missions_v2";
    private static final String NOTIFICATION_CHANNEL_NAME = "Avexo Driver";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DriverPushRuntime.onTokenRefreshed(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getNotification() != null) {
            // Notification payloads are shown by the system; nothing else to do here.
            return;
        }
        if (DriverCommunicationPolicy.claimsInformative(remoteMessage.getData())) {
            DriverCommunicationRuntime.receive(
                    this, remoteMessage.getData());
        } else {
            DriverPushRuntime.onMessageReceived(
                    this, remoteMessage.getData());
        }
    }

    /**
     * Safe to call repeatedly: Android keeps a user's settings on an existing channel, so sound
     * and importance apply only when the channel is first created.
     */
    public static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // A channel under a different id is deleted when present, leaving this one as the mission
        // channel.
        if (nm.getNotificationChannel("gingo_driver_requests") != null) {
            nm.deleteNotificationChannel("gingo_driver_requests");
        }
        Uri sound = Uri.parse(DriverNotificationChannels.soundUri(context.getPackageName()));
        AudioAttributes audio = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        NotificationChannel ch = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Nuove missioni",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Nuove missioni e aggiornamenti operativi");
        ch.setSound(sound, audio);
        ch.setLightColor(Color.rgb(247, 201, 72));
        ch.enableLights(true);
        ch.enableVibration(true);
        // Alternates off and on durations in milliseconds: start at once, vibrate 350, pause 180,
        // vibrate 350.
        ch.setVibrationPattern(new long[]{0L, 350L, 180L, 350L});
        nm.createNotificationChannel(ch);
    }

    /**
     * Entry point for older call sites; forwards the token to {@link DriverPushRuntime}.
     */
    public static void syncDeviceToken(Context context, String fcmToken) {
        DriverPushRuntime.onTokenRefreshed(context, fcmToken);
    }
}
