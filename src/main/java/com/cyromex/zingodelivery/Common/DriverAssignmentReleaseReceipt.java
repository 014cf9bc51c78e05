/*
 * Holds the server's receipt for a release-assignment command and checks it against a pending
 * journal entry. Gson builds it through Adapter, which requires every field with the right JSON
 * type and number fields written as plain positive integers, and turns any breach into a
 * JsonParseException. matches then requires the same kind, command id and request id, canonical
 * UUIDs, a version raised by exactly one, and a well-formed timestamp.
 */
package com.cyromex.zingodelivery.Common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

@JsonAdapter(DriverAssignmentReleaseReceipt.Adapter.class)
public final class DriverAssignmentReleaseReceipt {
    public Boolean status;
    public String command;
    @SerializedName("command_id") public String commandId;
    @SerializedName("request_id") public String requestId;
    @SerializedName("shipment_id") public String shipmentId;
    public String outcome;
    @SerializedName("expected_version") public Long expectedVersion;
    @SerializedName("applied_version") public Long appliedVersion;
    @SerializedName("dispatch_status") public Integer dispatchStatus;
    @SerializedName("shipment_status") public String shipmentStatus;
    @SerializedName("occurred_at") public String occurredAt;

    /**
     * True only if every check passes. A pending entry expecting version 7 needs expected_version
     * 7, applied_version 8, dispatch_status 1 and shipment_status accepted.
     */
    public boolean matches(DriverMutationJournal.Pending pending) {
        return pending != null
                && pending.kind == DriverMutationJournal.Kind.RELEASE_ASSIGNMENT
                && Boolean.TRUE.equals(status)
                && "release_assignment".equals(command)
                && pending.uuid.equals(commandId) && pending.request.equals(requestId)
                && canonicalUuid(commandId) && canonicalUuid(shipmentId)
                && "assignment_released".equals(outcome)
                && expectedVersion != null && expectedVersion == pending.expectedVersion
                && appliedVersion != null && appliedVersion == pending.expectedVersion + 1L
                && dispatchStatus != null && dispatchStatus == 1
                && "accepted".equals(shipmentStatus) && validTimestamp(occurredAt);
    }

    /**
     * Parsing and printing must give back the same string, so uppercase hex or short groups such
     * as 1-1-1-1-1 fail, and only the lowercase hyphenated form passes.
     */
    private static boolean canonicalUuid(String value) {
        try { return value != null && UUID.fromString(value).toString().equals(value); }
        catch (IllegalArgumentException invalid) { return false; }
    }

    private static boolean validTimestamp(String value) {
        // Requires seconds, an optional fraction of 1 to 9 digits, and either Z or a ±hh:mm
        // offset.
        if (value == null || !value.matches(
                "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?(Z|[+-]\\d{2}:\\d{2})")) return false;
        // Drops the fraction, turns Z into +00:00, then removes the offset colon because the
        // pattern letter Z reads +hhmm. For example, :05.123Z becomes :05+0000.
        final String compact = value.replaceFirst("\\.\\d+(?=Z|[+-])", "")
                .replaceFirst("Z$", "+00:00");
        final String timestamp = compact.substring(0, compact.length() - 3)
                + compact.substring(compact.length() - 2);
        final SimpleDateFormat parser = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        // Non-lenient, so month 13 or minute 61 fails instead of rolling over.
        parser.setLenient(false);
        final ParsePosition position = new ParsePosition(0);
        // The whole string must be consumed; trailing text fails.
        return parser.parse(timestamp, position) != null && position.getIndex() == timestamp.length();
    }

    public static final class Adapter implements JsonDeserializer<DriverAssignmentReleaseReceipt> {
        @Override
        public DriverAssignmentReleaseReceipt deserialize(JsonElement element, Type type,
                JsonDeserializationContext context) throws JsonParseException {
            try {
                if (!element.isJsonObject()) throw new IllegalArgumentException();
                final JsonObject object = element.getAsJsonObject();
                final DriverAssignmentReleaseReceipt value = new DriverAssignmentReleaseReceipt();
                final JsonPrimitive status = primitive(object, "status");
                // status must be a JSON boolean; the string "true" is rejected.
                if (!status.isBoolean()) throw new IllegalArgumentException();
                value.status = status.getAsBoolean();
                value.command = string(object, "command");
                value.commandId = string(object, "command_id");
                value.requestId = string(object, "request_id");
                value.shipmentId = string(object, "shipment_id");
                value.outcome = string(object, "outcome");
                value.expectedVersion = positiveLong(object, "expected_version");
                value.appliedVersion = positiveLong(object, "applied_version");
                final long dispatch = positiveLong(object, "dispatch_status");
                // Parsed as a long first, so values past int range fail instead of wrapping.
                if (dispatch > Integer.MAX_VALUE) throw new IllegalArgumentException();
                value.dispatchStatus = (int) dispatch;
                value.shipmentStatus = string(object, "shipment_status");
                value.occurredAt = string(object, "occurred_at");
                return value;
            } catch (RuntimeException invalid) {
                throw new JsonParseException("Invalid assignment-release receipt");
            }
        }

        private static JsonPrimitive primitive(JsonObject object, String name) {
            final JsonElement value = object.get(name);
            if (value == null || !value.isJsonPrimitive()) throw new IllegalArgumentException();
            return value.getAsJsonPrimitive();
        }

        private static String string(JsonObject object, String name) {
            final JsonPrimitive value = primitive(object, name);
            if (!value.isString()) throw new IllegalArgumentException();
            return value.getAsString();
        }

        private static long positiveLong(JsonObject object, String name) {
            final JsonPrimitive value = primitive(object, name);
            // Checks the number's text: 1 and 42 pass, while 0, -3, 01 and 1.5 fail.
            if (!value.isNumber() || !value.getAsString().matches("[1-9][0-9]*"))
                throw new IllegalArgumentException();
            return Long.parseLong(value.getAsString());
        }
    }
}
