/*
 * IntentService subclass whose onHandleIntent does nothing with the intents it receives.
 */
package com.cyromex.zingodelivery.Services;

import android.app.IntentService;
import android.content.Intent;

public class LocationIntentService extends IntentService {

    /**
     * The name goes to IntentService, which uses it for its worker thread.
     */
    public LocationIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
