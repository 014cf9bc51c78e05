/*
 * Collapses missions into stops: missions that share a normalised pickup address, date and window
 * form one Group, and missions without an address each get a group of their own. group() walks the
 * input once through an insertion-ordered map, so stops and the missions inside them keep input
 * order. Each group takes its display fields from its first mission, and toAccept() lists the ids
 * that a bulk accept would cover.
 */
package com.cyromex.zingodelivery.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A single pickup stop can carry several missions. The feed therefore shows
 * one row per stop, not one row per mission.
 *
 * <p>Pure logic over plain values, no Android types.</p>
 */
public final class LuceMissionGroups {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private LuceMissionGroups() {
    }

    /** The few fields grouping looks at. */
    public static final class Mission {
        public final String requestId;
        public final String status;
        public final String pickupName;
        public final String pickupAddress;
        public final String date;
        public final String window;
        /**
         * Held only for the caller; nothing here reads it.
         */
        public final Object source;

        public Mission(String requestId, String status, String pickupName,
                String pickupAddress, String date, String window, Object source) {
            this.requestId = requestId;
            this.status = status;
            this.pickupName = pickupName;
            this.pickupAddress = pickupAddress;
            this.date = date;
            this.window = window;
            this.source = source;
        }
    }

    /** A group is a stop: one pickup address plus the shared day/window. */
    public static final class Group {
        /** The missions composing this stop, in input order. */
        public final List<Mission> missions = new ArrayList<>();
        public final String pickupName;
        public final String pickupAddress;
        public final String date;
        public final String window;

        /**
         * Display fields come from the first mission. Later members match it only after
         * normalisation, so their raw spelling may differ.
         */
        Group(Mission first) {
            this.pickupName = first.pickupName;
            this.pickupAddress = first.pickupAddress;
            this.date = first.date;
            this.window = first.window;
        }

        /**
         * Returns the trimmed ids of members whose status is exactly "2" and whose id is not
         * blank, in member order.
         */
        public List<String> toAccept() {
            List<String> ids = new ArrayList<>();
            for (Mission mission : missions) {
                if ("2".equals(mission.status) && mission.requestId != null
                        && !mission.requestId.trim().isEmpty()) {
                    ids.add(mission.requestId.trim());
                }
            }
            return ids;
        }
    }

    private static String norm(String value) {
        // Trims, collapses runs of whitespace and lower-cases, so "A  B " and "a b" give the same
        // key.
        return value == null ? "" : value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ITALIAN);
    }

    /**
     * Groups missions by pickup address: a stop belongs together when it is
     * the same place on the same date and window, not merely the same address
     * at another hour. The order of first occurrence is preserved.
     */
    public static List<Group> group(List<Mission> missions) {
        // LinkedHashMap keeps the order in which each stop first appears.
        Map<String, Group> byKey = new LinkedHashMap<>();
        int anonymous = 0;
        for (Mission mission : missions) {
            String address = norm(mission.pickupAddress);
            String key;
            if (address.isEmpty()) {
                // no address, no shared stop: its own row
                key = "#" + (anonymous++);
            } else {
                // Address + date + window define the stop: the same address
                // at 07:00-08:00 and at 18:00-20:00 is two stops, not one.
                key = address + "|" + norm(mission.date) + "|" + norm(mission.window);
            }
            Group group = byKey.get(key);
            if (group == null) {
                group = new Group(mission);
                byKey.put(key, group);
            }
            group.missions.add(mission);
        }
        // Returns a fresh list, which callers then sort in place.
        return new ArrayList<>(byKey.values());
    }
}
