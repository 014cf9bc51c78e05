/*
 * Receives push-token refreshes and data messages, and builds the mission notification channel.
 * Messages with a notification payload, which the system shows only in the background, are posted
 * here with their data on the tap. Data-only messages go to DriverCommunicationRuntime when the
 * policy claims them as informative, and to DriverPushRuntime otherwise. New tokens are always
 * forwarded to DriverPushRuntime.
 */
package com.cyromex.zingodelivery.Common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.ActivitySplash;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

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
            // The system shows a notification payload only while the app is in the background;
            // one that arrives here, in the foreground, is posted as the system would post it.
            showNotification(remoteMessage.getNotification(), remoteMessage.getData());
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
     * Posts the title and body on the mission channel; a tap opens ActivitySplash with the
     * message's data as extras, as the launch intent of a system-shown notification carries them.
     */
    private void showNotification(RemoteMessage.Notification notification,
                                  Map<String, String> data) {
        ensureNotificationChannel(this);
        Intent intent = new Intent(this, ActivitySplash.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        int id = (int) System.currentTimeMillis();
        PendingIntent tap = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(id, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_avexo)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setContentIntent(tap)
                    .setAutoCancel(true)
                    .build());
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
