/*
 * Validates push payloads and tokens without Android types. signalFrom checks the payload's
 * source, channel and data-only marker and reconciles request_id with order_id. It then passes the
 * result to signalFromTrustedFields, which normalizes each field with clean and matches it against
 * the numeric-id or opaque-event pattern before building an immutable PushSignal. clean trims text
 * and turns blank text into null, so whitespace-only values count as absent everywhere.
 */
package com.cyromex.zingodelivery.Common;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.regex.Pattern;

/** Android-free validation of push payloads and tokens. */
public final class DriverPushPolicy {
    public static final String SOURCE = "avexo_v2";
    public static final String CHANNEL_ID = "gingo_driver_requests";
    public static final int MAX_TOKEN_LENGTH = 300;
    public static final int MAX_EVENT_LENGTH = 128;
    /**
     * Allows at most 19 digits with no leading zero: "42" matches, while "042", "0" and "-5" do
     * not.
     */
    private static final Pattern POSITIVE_NUMERIC_ID = Pattern.compile("[1-9][0-9]{0,18}");
    /**
     * Allows one to 128 characters from letters, digits and . _ : / -, the same bound as
     * MAX_EVENT_LENGTH.
     */
    private static final Pattern OPAQUE_EVENT = Pattern.compile("[A-Za-z0-9._:/-]{1,128}");

    private DriverPushPolicy() {}

    /** Allowed only when the flag is set and both project ids are present and equal after trimming. */
    public static boolean isQaProjectAllowed(boolean productionFlavor,
                                             @Nullable String expectedProjectId,
                                             @Nullable String actualProjectId) {
        // The flag must be true, and the ids are compared after trimming, so " p1 " equals "p1"
        // while a blank id always fails.
        return productionFlavor && present(expectedProjectId)
            && present(actualProjectId)
            && expectedProjectId.trim().equals(actualProjectId.trim());
    }

    public static boolean isValidToken(@Nullable String token) {
        // Surrounding whitespace makes a token invalid rather than being trimmed away: " abc"
        // fails while "abc" passes.
        return token != null && !token.isEmpty() && token.length() <= MAX_TOKEN_LENGTH
            && token.equals(token.trim());
    }

    /** Verified only when accepted and both ids are the same positive number. */
    public static boolean isVerifiedMission(boolean accepted, @Nullable String requestId,
                                            @Nullable String orderId) {
        String request = clean(requestId);
        String order = clean(orderId);
        // equals runs only after positiveNumericId has proved request non-null, so a null order
        // simply yields false.
        return accepted && positiveNumericId(request) && request.equals(order);
    }

    /** Extracts a signal from a push payload, or null if it is not a valid driver request. */
    @Nullable
    public static PushSignal signalFrom(@Nullable Map<String, String> data) {
        if (data == null || !SOURCE.equals(clean(data.get("source")))
            || !CHANNEL_ID.equals(clean(data.get("channel_id")))
            || !truthy(data.get("data_only"))) return null;

        String requestId = clean(data.get(CONST.Params.request_id));
        String orderId = clean(data.get("order_id"));
        // Either id may be missing, but when both are present they must match after trimming, and
        // request_id is used when present. For example, " 7" with "7" gives "7", while "7" with
        // "8" gives null.
        if (present(requestId) && present(orderId) && !requestId.equals(orderId)) return null;
        return signalFromTrustedFields(present(requestId) ? requestId : orderId,
            clean(data.get("event_id")), clean(data.get("deduplication_key")));
    }

    /** Builds a signal from already extracted fields, validating each of them. */
    @Nullable
    public static PushSignal signalFromTrustedFields(@Nullable String requestId,
                                                     @Nullable String eventId,
                                                     @Nullable String deduplicationKey) {
        String request = clean(requestId);
        String event = clean(eventId);
        String deduplication = clean(deduplicationKey);
        if (!positiveNumericId(request) || !opaqueEvent(event) || !opaqueEvent(deduplication)) return null;
        return new PushSignal(request, event, deduplication);
    }

    private static boolean truthy(@Nullable String value) {
        String normalized = clean(value);
        // Accepts "1" or any casing of "true" after trimming; values such as "yes" or "0" fail.
        return "1".equals(normalized) || "true".equalsIgnoreCase(normalized);
    }

    private static boolean positiveNumericId(@Nullable String value) {
        return value != null && POSITIVE_NUMERIC_ID.matcher(value).matches();
    }

    private static boolean opaqueEvent(@Nullable String value) {
        return value != null && OPAQUE_EVENT.matcher(value).matches();
    }

    private static boolean present(@Nullable String value) { return clean(value) != null; }

    private static @Nullable String clean(@Nullable String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Validated identifiers of a push, safe to carry in WorkManager input data. */
    public static final class PushSignal {
        private final String requestId;
        private final String eventId;
        private final String deduplicationKey;

        private PushSignal(String requestId, String eventId, String deduplicationKey) {
            this.requestId = requestId;
            this.eventId = eventId;
            this.deduplicationKey = deduplicationKey;
        }

        public String getRequestId() { return requestId; }
        public String getEventId() { return eventId; }
        public String getDeduplicationKey() { return deduplicationKey; }

        public int notificationId() {
            // Masking the sign bit keeps the result non-negative even when hashCode is
            // Integer.MIN_VALUE, and 0 maps to 1, so the id is always positive and the same for
            // equal event ids.
            int stable = eventId.hashCode() & 0x7fffffff;
            return stable == 0 ? 1 : stable;
        }
    }
}
