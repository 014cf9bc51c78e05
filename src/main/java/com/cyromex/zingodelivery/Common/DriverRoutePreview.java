/*
 * Turns a backend route-preview JSON reply into an immutable value holding pickup and drop
 * coordinates, a decoded polyline, and an optional distance and duration. It also renders an
 * Italian summary line from that value. parse checks the envelope and the request id, reads the
 * two markers through point, and hands the encoded polyline to decode. A missing or malformed
 * marker only nulls that marker, while a bad route empties the point list and sets a reason.
 * hasRoute and summary read only the finished fields, so an instance needs no further calls after
 * parse.
 */
package com.cyromex.zingodelivery.Common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Immutable preview of the backend-owned route between pickup and delivery.
 */
public final class DriverRoutePreview {
    /**
     * Upper bound checked in decode before each add, so decode never returns more than 20,000
     * points.
     */
    public static final int MAX_POINTS = 20_000;
    /**
     * Longer encoded strings are rejected before any decoding work starts.
     */
    private static final int MAX_ENCODED_LENGTH = 200_000;
    public final double[] pickup, drop;
    public final List<double[]> points;
    public final Integer distanceMeters, durationSeconds;
    public final String reason;

    private DriverRoutePreview(double[] pickup, double[] drop, List<double[]> points,
                                Integer distanceMeters, Integer durationSeconds, String reason) {
        this.pickup = pickup;
        this.drop = drop;
        this.points = points;
        this.distanceMeters = distanceMeters;
        this.durationSeconds = durationSeconds;
        this.reason = reason;
    }

    /**
     * A line needs two points, and parse never keeps a one-point list, so this is false only for
     * the empty list.
     */
    public boolean hasRoute() { return points.size() >= 2; }

    /**
     * Returns null when status is not true, when data or route is missing, or when the request id
     * differs. Any RuntimeException from a Gson accessor, such as a missing request_id, also
     * becomes null.
     */
    public static DriverRoutePreview parse(JsonObject body, String expectedRequestId) {
        try {
            if (body == null || !body.has("status") || !body.get("status").getAsBoolean()) return null;
            JsonObject data = object(body, "data");
            // Only the expected id is trimmed; the body's request_id must already be bare, so "
            // 42" in the response never matches.
            if (data == null || expectedRequestId == null
                    || !expectedRequestId.trim().equals(data.get("request_id").getAsString())) return null;
            // A marker may come back null when it is absent or invalid, and that does not reject
            // the preview.
            double[] pickup = point(object(data, "pickup"));
            double[] drop = point(object(data, "drop"));
            JsonObject route = object(data, "route");
            if (route == null) return null;
            boolean available = route.has("available") && route.get("available").getAsBoolean();
            String reason = string(route, "reason");
            List<double[]> points = Collections.emptyList();
            if (available) {
                points = decode(string(route, "encoded_polyline"));
                // Keep the already-parsed markers rather than rejecting the entire
                // preview for an unusable display-only polyline.
                if (points == null || points.size() < 2) {
                    points = Collections.emptyList();
                    reason = "malformed_response";
                } else {
                    points = Collections.unmodifiableList(points);
                }
            }
            // Distance and duration are kept only with a usable polyline, and a reason only
            // without one, so hasRoute and a non-null reason never coincide. The reason defaults
            // to "unavailable" when the route gives none.
            return new DriverRoutePreview(pickup, drop, points,
                    points.isEmpty() ? null : integer(route, "distance_m"),
                    points.isEmpty() ? null : integer(route, "duration_s"),
                    points.isEmpty() ? (reason == null ? "unavailable" : reason) : null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Decodes the standard encoded-polyline format at five decimal places. Returns null rather
     * than a partial list on a bad character, an overlong value, an out-of-range coordinate or too
     * many points.
     */
    public static List<double[]> decode(String encoded) {
        if (encoded == null || encoded.isEmpty() || encoded.length() > MAX_ENCODED_LENGTH) return null;
        List<double[]> points = new ArrayList<>();
        int index = 0, length = encoded.length(), lat = 0, lng = 0;
        while (index < length) {
            int[] deltas = new int[2];
            for (int i = 0; i < deltas.length; i++) {
                // Each value is read in 5-bit chunks, low bits first; a chunk with the 0x20 bit
                // set means more chunks follow.
                int result = 0, shift = 0, value;
                do {
                    // Rejects a value truncated by end of input, and caps a value at seven chunks
                    // (shift 0 through 30).
                    if (index >= length || shift > 30) return null;
                    value = encoded.charAt(index++) - 63;
                    // Only characters from '?' (value 0) through code 126 carry data.
                    if (value < 0 || value > 63) return null;
                    result |= (value & 0x1F) << shift;
                    shift += 5;
                    if (value < 0x20) break;
                } while (true);
                // Zigzag decoding: result 4 becomes 2, and result 3 becomes ~1, which is -2.
                deltas[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            // Deltas accumulate, so each point is relative to the previous one; the input "??"
            // gives a single point at 0.0, 0.0.
            lat += deltas[0];
            lng += deltas[1];
            // Integer units are 1e-5 degrees, so an accumulated 3850000 becomes 38.5.
            double latitude = lat / 1e5, longitude = lng / 1e5;
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || points.size() >= MAX_POINTS) return null;
            points.add(new double[]{latitude, longitude});
        }
        return points;
    }

    public String summary() {
        if (!hasRoute()) return "Percorso non disponibile · ritiro e consegna segnati sulla mappa";
        StringBuilder value = new StringBuilder("Percorso stimato");
        if (distanceMeters != null) {
            // Under 1000 m is shown in whole metres, otherwise one decimal in Italian format, so
            // 1500 gives "1,5 km".
            value.append(" · ").append(distanceMeters < 1000 ? distanceMeters + " m"
                    : String.format(Locale.ITALY, "%.1f km", distanceMeters / 1000.0));
        }
        if (durationSeconds != null) {
            // Minutes are rounded and floored at 1: 20 s gives "1 min", and 3725 s rounds to 62
            // and prints "1 h 2 min".
            long minutes = Math.max(1, Math.round(durationSeconds / 60.0));
            value.append(" · circa ").append(minutes < 60 ? minutes + " min"
                    : (minutes / 60) + " h " + (minutes % 60) + " min");
        }
        return value.toString();
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        // A non-object value is treated the same as an absent one.
        return value == null || !value.isJsonObject() ? null : value.getAsJsonObject();
    }

    private static String string(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static Integer integer(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return null;
        long number = value.getAsLong();
        // Numbers outside 0 to 10,000,000 become null instead of failing the parse.
        return number < 0 || number > 10_000_000L ? null : (int) number;
    }

    private static double[] point(JsonObject parent) {
        if (parent == null) return null;
        JsonElement latitude = parent.get("latitude"), longitude = parent.get("longitude");
        if (latitude == null || longitude == null || !latitude.isJsonPrimitive() || !longitude.isJsonPrimitive()) return null;
        double lat = latitude.getAsDouble(), lng = longitude.getAsDouble();
        // Rejects NaN, out-of-range values and the exact pair 0,0 by returning null, so that
        // marker is simply absent.
        return Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180
                || (lat == 0.0 && lng == 0.0) ? null : new double[]{lat, lng};
    }
}
