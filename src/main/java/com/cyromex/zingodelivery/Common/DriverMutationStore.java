/*
 * Private, persistent key-value storage behind DriverMutationJournal: one preferences file in the
 * app's own storage, so journaled operations outlive the screen and the process. Every write is
 * committed at once and a failed write throws, so the journal never believes something was kept
 * when it was not.
 */
package com.cyromex.zingodelivery.Common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class DriverMutationStore {
    private static final String PREFS = "avexo_driver_mutations";
    private final SharedPreferences preferences;

    public DriverMutationStore(Context context) {
        Context app = context.getApplicationContext();
        preferences = (app == null ? context : app).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String read(String key) {
        return preferences.getString(key, null);
    }

    public void write(String key, String value) {
        if (!preferences.edit().putString(key, value).commit()) {
            throw new IllegalStateException("Mutation journal not writable");
        }
    }

    public void remove(String key) {
        if (!preferences.edit().remove(key).commit()) {
            throw new IllegalStateException("Mutation journal not writable");
        }
    }

    /** Keys that start with the prefix, in no particular order. */
    public List<String> keys(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(prefix)) keys.add(key);
        }
        return keys;
    }
}
