/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (the push service cannot be reached
 * from here); own code. Gives the default FirebaseApp's device a push token: getToken makes a
 * random one the first time and keeps it in private SharedPreferences of the app's application
 * context, deleteToken forgets it so the next getToken makes a new one. Both answer with a Task
 * completed on the main thread. getInstance throws IllegalStateException when no default
 * FirebaseApp has been initialised. Nothing makes a token on its own, so auto-init stays off
 * until setAutoInitEnabled(true), which makes one at once.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static final String PREFS = "firebase_messaging_standin";
    private static final String KEY_TOKEN = "token";
    private static FirebaseMessaging instance;

    private final FirebaseApp app;
    private final SecureRandom random = new SecureRandom();

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        if (enabled) getToken();
    }

    public Task<String> getToken() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            synchronized (this) {
                String token = preferences().getString(KEY_TOKEN, null);
                if (token == null) {
                    token = newId(16) + ":" + newId(96);
                    preferences().edit().putString(KEY_TOKEN, token).commit();
                }
                return token;
            }
        });
    }

    public Task<Void> deleteToken() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            synchronized (this) {
                preferences().edit().remove(KEY_TOKEN).commit();
                return null;
            }
        });
    }

    private SharedPreferences preferences() {
        return app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String newId(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
