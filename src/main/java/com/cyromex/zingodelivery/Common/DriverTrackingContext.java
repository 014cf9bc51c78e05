/*
 * Validates a location-tracking authorization reply and extracts its set of mission request ids
 * plus an optional internal-only presence flag. parse requires the lease expiry to be exactly
 * DriverTrackingLease.AUTHORIZATION_TTL_MS after the server time, with both read by the strict UTC
 * parser utc. Every mission row must carry a well-formed id and status. Any doubt yields null
 * rather than a partial context, and the finished object exposes only the id set and the flag
 * check.
 */
package com.cyromex.zingodelivery.Common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Parses and rejects ambiguous location-reporting authorization responses. */
public final class DriverTrackingContext {
    private final Set<String> missionIds;
    private final boolean internalOnly;

    private DriverTrackingContext(Set<String> missionIds, boolean internalOnly) {
        // The set built in parse is wrapped, not copied, and parse keeps no other reference to it.
        this.missionIds = Collections.unmodifiableSet(missionIds);
        this.internalOnly = internalOnly;
    }

    /** Internal presence is permitted only for a shift carrying the internal-only grant. */
    public boolean permitsInternalPresence(boolean isShift) {
        // The grant counts only when the caller is in a shift; outside one this is always false.
        return isShift && internalOnly;
    }

    public Set<String> missionIds() {
        return missionIds;
    }

    public static DriverTrackingContext parse(JsonObject response) {
        try {
            if (response == null || !response.has("data")
                    || !response.get("data").isJsonObject()) return null;
            JsonObject data = response.getAsJsonObject("data");
            long serverTime = utc(data.get("server_time"));
            long leaseExpiresAt = utc(data.get("lease_expires_at"));
            // A missing or malformed timestamp gives -1. The expiry must then be exactly 90,000 ms
            // after server time, so a shorter, longer or unparsable expiry rejects the whole
            // reply.
            if (serverTime < 0
                    || leaseExpiresAt - serverTime != DriverTrackingLease.AUTHORIZATION_TTL_MS) return null;
            JsonElement array = data.get("missions");
            // An empty missions array is accepted and yields an empty id set; more than 1,000 rows
            // rejects the reply.
            if (array == null || !array.isJsonArray() || array.getAsJsonArray().size() > 1_000) return null;
            Set<String> ids = new HashSet<>();
            for (JsonElement element : array.getAsJsonArray()) {
                if (!element.isJsonObject()) return null;
                JsonObject row = element.getAsJsonObject();
                String id = integer(row.get("request_id"), "[1-9][0-9]*");
                // Status must be a single digit from 3 to 6; the value is checked but not kept.
                String status = integer(row.get("status"), "[3-6]");
                // A duplicate request id makes add return false, which rejects the reply instead
                // of merging rows.
                if (id == null || status == null || !ids.add(id)) return null;
            }
            // Optional internal-only presence grant; absent or malformed means false.
            JsonElement shiftPresence = data.get("shift_presence");
            JsonElement internalOnly = shiftPresence != null && shiftPresence.isJsonObject()
                    ? shiftPresence.getAsJsonObject().get("internal_only")
                    : null;
            boolean internal = internalOnly != null && internalOnly.isJsonPrimitive()
                    && internalOnly.getAsJsonPrimitive().isBoolean()
                    && internalOnly.getAsBoolean();
            return new DriverTrackingContext(ids, internal);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the number's text only if it is a JSON number, its text matches the pattern and it
     * fits in a long, so a literal such as 7.0 does not match.
     */
    private static String integer(JsonElement element, String pattern) {
        if (element == null || !element.isJsonPrimitive()) return null;
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (!p.isNumber() || !p.getAsString().matches(pattern)) return null;
        String value = p.getAsString();
        // A long run of digits can still match [1-9][0-9]* yet overflow, and parseLong catches
        // that.
        try { Long.parseLong(value); return value; } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Parses a strict UTC instant with an optional fraction truncated to milliseconds;
     * returns -1 when the value is malformed.
     */
    private static long utc(JsonElement element) {
        // Only JSON strings are accepted; a numeric epoch value returns -1.
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()) return -1;
        String raw = element.getAsString();
        if (!raw.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,6})?(Z|\\+00:00)")) {
            return -1;
        }
        // "+00:00" becomes "Z" so both accepted suffixes share one canonical form.
        String value = raw.replace("+00:00", "Z");
        int dot = value.indexOf('.');
        // The fraction is padded and cut to three digits, so ".5" becomes "500" and ".123456"
        // becomes "123"; this truncates rather than rounds.
        String milliseconds = dot < 0
                ? "000"
                : (value.substring(dot + 1, value.length() - 1) + "000").substring(0, 3);
        String canonical = value.substring(0, 19) + "." + milliseconds + "Z";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields such as hour 25 instead of rolling them
        // over.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(canonical, position);
        // The parse position must reach the end, so no trailing text is silently ignored.
        return parsed == null || position.getIndex() != canonical.length()
                ? -1 : parsed.getTime();
    }
}
