/*
 * Turns an ordered list of DriverRoutePlan stops into visits and grades how late each drop is.
 * visits walks the stops once, adding a pickup to the open group when it sits at the group head's
 * coordinates, and otherwise closing the group and opening a new one, so stop order is preserved.
 * risk and marginMinutes share windowEnd and minutes: the last clock time in the window is the
 * deadline, compared in minutes of day with the ETA label.
 */
package com.cyromex.zingodelivery.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Groups the route into visits, the places the driver physically stops at.
 *
 * <p>Every mission stays its own pickup and drop stop, but consecutive pickups
 * at the same place form one visit.
 *
 * <p>Pure: no Android, no network.
 */
public final class LuceRouteVisits {

    private LuceRouteVisits() {
    }

    /** Under this much margin before the window closes, a drop counts as at risk. */
    public static final int RISK_MINUTES = 10;

    /** A clock time such as "9:30" or "09.30". */
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})[:.](\\d{2})");

    /** Lateness classes for a planned stop. */
    public enum Risk {
        /** Pickups, or no usable times: nothing to be late against. */
        NONE,
        /** Arriving inside the window with margin. */
        IN_WINDOW,
        /** Inside the window but by less than RISK_MINUTES. */
        AT_RISK,
        /** The stop is already flagged late. */
        LATE
    }

    /** One visit: one or more consecutive stops at the same place. */
    public static final class Visit {
        /**
         * The list is wrapped unmodifiable; visits never touches a group list again once it is
         * wrapped here.
         */
        public final List<DriverRoutePlan.Stop> stops;

        Visit(List<DriverRoutePlan.Stop> stops) {
            this.stops = Collections.unmodifiableList(stops);
        }

        /**
         * Never fails for visits built by visits, since every group starts with one stop.
         */
        public DriverRoutePlan.Stop first() {
            return stops.get(0);
        }

        public DriverRoutePlan.Stop last() {
            return stops.get(stops.size() - 1);
        }

        /**
         * Only pickups are merged, so a visit is a pickup visit exactly when its first stop is.
         */
        public boolean pickup() {
            return first().pickup();
        }

        /** Number of stops grouped in this visit. */
        public int size() {
            return stops.size();
        }

        /** True when any stop of the visit still has to be accepted. */
        public boolean toAccept() {
            for (DriverRoutePlan.Stop stop : stops) {
                if (stop.toAccept) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean samePlace(DriverRoutePlan.Stop first, DriverRoutePlan.Stop second) {
        // Each axis is checked separately against the group's first stop, so a chain of nearby
        // pickups cannot drift step by step beyond the tolerance.
        return Math.abs(first.latitude - second.latitude) < 0.00005d
                && Math.abs(first.longitude - second.longitude) < 0.00005d;
    }

    /**
     * Same place = same coordinate, both pickups. A pickup is never merged with
     * a drop; every other stop starts its own visit.
     */
    public static List<Visit> visits(List<DriverRoutePlan.Stop> stops) {
        List<Visit> visits = new ArrayList<>();
        List<DriverRoutePlan.Stop> current = null;
        for (DriverRoutePlan.Stop stop : stops) {
            // Both the new stop and the group head must be pickups at the same place; any drop
            // ends the group, so pickup, drop, pickup at one address gives three visits.
            boolean sameAsHead = current != null
                    && stop.pickup()
                    && current.get(0).pickup()
                    && samePlace(current.get(0), stop);
            if (sameAsHead) {
                current.add(stop);
            } else {
                if (current != null) {
                    visits.add(new Visit(current));
                }
                current = new ArrayList<>();
                current.add(stop);
            }
        }
        // Flushes the last open group; an empty input leaves current null and returns an empty
        // list.
        if (current != null) {
            visits.add(new Visit(current));
        }
        return visits;
    }

    /** The last "HH:mm" in a delivery window, or null when there is none. */
    public static String windowEnd(String window) {
        if (window == null) {
            return null;
        }
        String end = null;
        Matcher matcher = TIME.matcher(window);
        // Only the last match is kept, so "9:30 - 11.00" gives "11:00", with the hour zero-padded
        // and the separator made a colon.
        while (matcher.find()) {
            end = String.format(Locale.ROOT, "%02d:%s",
                    Integer.parseInt(matcher.group(1)), matcher.group(2));
        }
        return end;
    }

    /** "HH:mm" → minutes of day, or -1. */
    static int minutes(String hhmm) {
        // The first time found is converted, so "09:30" gives 570; null or text without a time
        // gives -1.
        Matcher matcher = hhmm == null ? null : TIME.matcher(hhmm);
        return matcher != null && matcher.find()
                ? Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2))
                : -1;
    }

    /** Relative lateness of one planned drop; the stop's own late flag takes precedence. */
    public static Risk risk(DriverRoutePlan.Stop stop) {
        if (stop.pickup()) {
            return Risk.NONE;
        }
        // A stop flagged late is LATE whatever its times say.
        if (stop.late) {
            return Risk.LATE;
        }
        int arrival = minutes(stop.etaLabel);
        int due = minutes(windowEnd(stop.window));
        if (arrival < 0 || due < 0) {
            return Risk.NONE; // no promise → nothing to be late against
        }
        // ETA 10:52 against a window ending 11:00 leaves 8 minutes, under RISK_MINUTES, so
        // AT_RISK; ETA 10:50 leaves 10 and is IN_WINDOW. An ETA past the close gives a negative
        // margin and also reads AT_RISK.
        return due - arrival < RISK_MINUTES ? Risk.AT_RISK : Risk.IN_WINDOW;
    }

    /** Minutes between the ETA and the window close, never negative; 0 when either time is missing. */
    public static int marginMinutes(DriverRoutePlan.Stop stop) {
        int arrival = minutes(stop.etaLabel);
        int due = minutes(windowEnd(stop.window));
        // Same arithmetic as risk, clamped at zero so an ETA past the close reports 0.
        return arrival < 0 || due < 0 ? 0 : Math.max(0, due - arrival);
    }
}
