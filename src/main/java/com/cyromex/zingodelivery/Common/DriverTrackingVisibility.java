/*
 * Tracks started activities by identity, so instances that compare equal still count separately.
 * The app counts as visible only when the screen is interactive and at least one activity is
 * started.
 */
package com.cyromex.zingodelivery.Common;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Pure foreground-visibility aggregator used by activity lifecycle callbacks. */
public final class DriverTrackingVisibility {
    private final Set<Object> started =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public synchronized void started(Object activity) {
        if (activity != null) started.add(activity);
    }

    public synchronized void stopped(Object activity) {
        // Removing an absent or null activity changes nothing.
        started.remove(activity);
    }

    public synchronized boolean visible(boolean screenInteractive) {
        return screenInteractive && !started.isEmpty();
    }
}
