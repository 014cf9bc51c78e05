/*
 * Route rules keyed on mission status strings: codes 2 to 5 show the route, 3 and 4 still need the
 * pickup leg, and stops builds the ordered address list for navigation.
 */
package com.cyromex.zingodelivery.Common;

import java.util.ArrayList;
import java.util.List;

/** Route context policy separated from UI objects. */
public final class LuceRoutePlan {
    private LuceRoutePlan() {}

    public static boolean isVisible(String status) {
        return "2".equals(status) || "3".equals(status) || "4".equals(status) || "5".equals(status);
    }

    public static boolean needsPickup(String status) {
        return "3".equals(status) || "4".equals(status);
    }

    /** No stops are emitted when a required address is absent. */
    public static List<String> stops(String status, String pickupAddress, String dropAddress) {
        List<String> stops = new ArrayList<>();
        // Status 2 is visible but gets no stops; only pickup-bound (3, 4) and delivering (5)
        // missions are routed.
        if (!needsPickup(status) && !"5".equals(status)) return stops;
        if (dropAddress == null || dropAddress.trim().isEmpty()) return stops;
        // Pickup precedes drop; a pickup-bound mission with a blank pickup address yields no stops
        // rather than a drop-only route.
        if (needsPickup(status)) {
            if (pickupAddress == null || pickupAddress.trim().isEmpty()) return stops;
            stops.add(pickupAddress.trim());
        }
        stops.add(dropAddress.trim());
        return stops;
    }
}
