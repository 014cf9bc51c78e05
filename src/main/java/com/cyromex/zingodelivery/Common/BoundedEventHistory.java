/*
 * Keeps a capped, de-duplicated event history inside a plain string so the caller can store it
 * anywhere. Every call parses the string into an insertion-ordered set, changes it and serializes
 * it back; nothing is cached, so the caller must store the string returned by reserve or release
 * for the change to persist.
 */
package com.cyromex.zingodelivery.Common;

import java.util.LinkedHashSet;

/**
 * Bounded, insertion-ordered de-duplication history serialized as
 * newline-separated keys; the oldest keys are dropped beyond capacity.
 */
public final class BoundedEventHistory {

    private BoundedEventHistory() {
    }

    /**
     * Example with capacity 2: history "a\nb" and key "c" is accepted and yields "b\nc"; key "b"
     * is rejected and the history stays "a\nb".
     */
    public static Reservation reserve(String serializedHistory, String eventKey, int capacity) {
        LinkedHashSet<String> history = parse(serializedHistory);
        if (eventKey == null || eventKey.isEmpty() || history.contains(eventKey)) {
            // A rejected key still returns the re-serialized history, with any blank lines
            // dropped.
            return new Reservation(false, serialize(history));
        }
        history.add(eventKey);
        // Drops the oldest keys until the size fits. With a capacity of zero or less the set ends
        // up empty, including the new key, yet the reservation is still reported as accepted.
        while (history.size() > capacity) {
            String oldest = history.iterator().next();
            history.remove(oldest);
        }
        return new Reservation(true, serialize(history));
    }

    /**
     * Removes a previously reserved event so it may be reserved again.
     */
    public static String release(String serializedHistory, String eventKey) {
        LinkedHashSet<String> history = parse(serializedHistory);
        // A key that is absent, or null, leaves the history unchanged.
        history.remove(eventKey);
        return serialize(history);
    }

    public static boolean contains(String serializedHistory, String eventKey) {
        return parse(serializedHistory).contains(eventKey);
    }

    public static int size(String serializedHistory) {
        return parse(serializedHistory).size();
    }

    private static LinkedHashSet<String> parse(String serializedHistory) {
        LinkedHashSet<String> history = new LinkedHashSet<>();
        if (serializedHistory == null || serializedHistory.isEmpty()) {
            return history;
        }
        // Blank lines are skipped and a repeated key keeps its first position.
        for (String key : serializedHistory.split("\\n")) {
            if (!key.isEmpty()) {
                history.add(key);
            }
        }
        return history;
    }

    private static String serialize(LinkedHashSet<String> history) {
        StringBuilder serialized = new StringBuilder();
        for (String key : history) {
            if (serialized.length() > 0) {
                serialized.append('\n');
            }
            serialized.append(key);
        }
        return serialized.toString();
    }

    public static final class Reservation {
        private final boolean accepted;
        private final String serialized;

        private Reservation(boolean accepted, String serialized) {
            this.accepted = accepted;
            this.serialized = serialized;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public String getSerialized() {
            return serialized;
        }
    }
}
