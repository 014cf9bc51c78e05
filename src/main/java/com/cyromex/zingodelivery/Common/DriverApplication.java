/*
 * Sets up push handling when the process starts, and starts the background worker only when
 * messaging is enabled.
 */
package com.cyromex.zingodelivery.Common;

import android.app.Application;

public class DriverApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DriverPushRuntime.configure(this);
        if (DriverPushRuntime.isMessagingEnabled(this)) {
            DriverPushBackgroundWorker.initialize(this);
        }
    }
}
