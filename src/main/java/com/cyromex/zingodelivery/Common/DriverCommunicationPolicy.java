/*
 * Checks incoming informative payloads for a driver and decides whether they still apply. parse
 * checks the exact key set and the fixed field values, then reference checks the ids and builds a
 * Reference with lowercased UUIDs. bound ties that Reference to a session snapshot by epoch and
 * driver id. fresh, shouldRetry and sameSession are the later gates that delivery code applies
 * before it shows or retries anything.
 */
package com.cyromex.zingodelivery.Common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Driver-scoped helper-informative policy shared by notification and tap delivery. */
public final class DriverCommunicationPolicy {
    public static final String TYPE = "communication.informative";
    public static final int TITLE_LIMIT = 80;
    public static final int BODY_LIMIT = 240;
    /**
     * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900000.
     */
    public static final long MAX_WORK_AGE_MS = 15L * 60L * 1000L;

    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
                    + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    /**
     * A positive decimal id with no leading zero and at most 19 digits.
     */
    private static final Pattern DRIVER_ID = Pattern.compile("[1-9][0-9]{0,18}");
    /**
     * The exact key set that parse accepts; deduplication_key is the only extra key allowed.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "source", "event_type", "event_id", "communication_id", "title",
            "body", "channel_id", "data_only", "recipient_type", "recipient_id"));

    private DriverCommunicationPolicy() {}

    public static final class Reference {
        public final String eventId;
        public final String communicationId;
        public final String driverId;

        private Reference(String eventId, String communicationId, String driverId) {
            this.eventId = eventId;
            this.communicationId = communicationId;
            this.driverId = driverId;
        }

        /**
         * Combines epoch, driver and event, so the same event in a new session or for another
         * driver gives a different key; for example, epoch 3, driver 42 and event e give the
         * prefix followed by 3:42:e.
         */
        public String key(long epoch) {
            return "avexo-driver-communication:" + epoch + ":" + driverId
                    + ":" + eventId;
        }
    }

    /**
     * Looser than parse: any map that has a communication_id key or the informative event type is
     * claimed, even if it later fails validation.
     */
    public static boolean claimsInformative(Map<String, String> data) {
        return data != null && (data.containsKey("communication_id")
                || TYPE.equals(data.get("event_type")));
    }

    public static Reference parse(Map<String, String> data) {
        if (data == null) return null;
        Set<String> fields = new HashSet<>(data.keySet());
        fields.remove("deduplication_key");
        // A missing or extra key fails the set comparison, and a deduplication_key that is present
        // must equal event_id exactly.
        if (!FIELDS.equals(fields)
                || (data.containsKey("deduplication_key")
                && !Objects.equals(data.get("event_id"),
                data.get("deduplication_key")))
                || !DriverPushPolicy.SOURCE.equals(data.get("source"))
                || !TYPE.equals(data.get("event_type"))
                || !DriverPushPolicy.CHANNEL_ID.equals(data.get("channel_id"))
                || !"1".equals(data.get("data_only"))
                || !"driver".equals(data.get("recipient_type"))
                || !plainText(data.get("title"), TITLE_LIMIT)
                || !plainText(data.get("body"), BODY_LIMIT)) {
            return null;
        }
        return reference(data.get("event_id"), data.get("communication_id"),
                data.get("recipient_id"));
    }

    public static Reference reference(String eventId, String communicationId,
                                      String driverId) {
        // The event id and communication id must be the same UUID, ignoring case. The driver id
        // must match DRIVER_ID and is kept as given.
        if (!uuid(eventId) || !uuid(communicationId)
                || !eventId.equalsIgnoreCase(communicationId)
                || driverId == null || !DRIVER_ID.matcher(driverId).matches()) {
            return null;
        }
        // Lowercasing makes keys built from mixed-case payloads and from tap extras identical.
        return new Reference(eventId.toLowerCase(Locale.ROOT),
                communicationId.toLowerCase(Locale.ROOT), driverId);
    }

    public static boolean bound(Reference reference, long notificationEpoch,
                                DriverPushCore.SessionSnapshot snapshot) {
        // Requires a logged-in session with a non-empty token, a non-negative epoch equal to the
        // snapshot's, and the same driver id.
        return reference != null && snapshot != null && snapshot.isLoggedIn()
                && notificationEpoch >= 0
                && notificationEpoch == snapshot.getEpoch()
                && reference.driverId.equals(snapshot.getDriverId())
                && !snapshot.getAuthToken().isEmpty();
    }

    public static boolean sameSession(DriverPushCore.SessionSnapshot first,
                                      DriverPushCore.SessionSnapshot second) {
        return first != null && second != null && first.isLoggedIn()
                && second.isLoggedIn() && first.getEpoch() == second.getEpoch()
                && Objects.equals(first.getDriverId(), second.getDriverId())
                && Objects.equals(first.getAuthToken(), second.getAuthToken());
    }

    public static boolean fresh(long enqueuedAt, long now) {
        // Rejects unset times, clocks that moved backwards, and work older than MAX_WORK_AGE_MS.
        // With enqueued 1000 and now 901000 the age is 900000, which is still fresh; now 901001 is
        // not.
        return enqueuedAt > 0 && now >= enqueuedAt
                && now - enqueuedAt <= MAX_WORK_AGE_MS;
    }

    public static boolean shouldRetry(int runAttempt, long enqueuedAt, long now) {
        // Only run attempts 0 and 1 may retry, so the third run never schedules another.
        return runAttempt >= 0 && runAttempt < 2 && fresh(enqueuedAt, now);
    }

    public static boolean plainText(String value, int maxCodePoints) {
        // The limit counts code points, so an emoji stored as a surrogate pair counts once. Text
        // that is only whitespace is rejected.
        if (value == null || value.trim().isEmpty()
                || value.codePointCount(0, value.length()) > maxCodePoints) {
            return false;
        }
        for (int i = 0; i < value.length(); ) {
            int code = value.codePointAt(i);
            // Rejects C0 control characters other than tab, line feed and carriage return, and
            // also rejects DEL.
            if (code < 32 && code != '\t' && code != '\n' && code != '\r'
                    || code == 127) return false;
            i += Character.charCount(code);
        }
        return true;
    }

    private static boolean uuid(String value) {
        return value != null && UUID.matcher(value).matches()
                && !"00000000-0000-0000-0000-000000000000".equals(value);
    }

}
