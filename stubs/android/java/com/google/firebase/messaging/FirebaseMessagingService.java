/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (the push service cannot be
 * reached from here); own code. The Service an app extends to hear of pushes and new tokens.
 * Nothing delivers pushes here: the host hands a RemoteMessage to the subclass' onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
