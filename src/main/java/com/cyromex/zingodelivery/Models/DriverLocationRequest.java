/*
 * Immutable location report sent for a driver, created only through its static factories. The
 * available and operationsOnly factories reject coordinates that are non-finite, out of range or
 * exactly at zero latitude and longitude. The offline factories carry no coordinates. Timestamps
 * become UTC strings with milliseconds and a trailing Z. offlineForAcknowledged reuses the
 * timestamp string of an earlier available report instead of taking a new time.
 */
package com.cyromex.zingodelivery.Models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DriverLocationRequest {
    @SerializedName("available")
    private final boolean available;

    @SerializedName("recorded_at")
    private final String recordedAt;

    @SerializedName("latitude")
    private final Double latitude;

    @SerializedName("longitude")
    private final Double longitude;

    @SerializedName("accuracy_m")
    private final Double accuracyMeters;

    /**
     * Stays null except in operationsOnly, which sets "operations_only"; isOperationsOnly tests
     * for that value.
     */
    @SerializedName("visibility_scope")
    private final String visibilityScope;

    /**
     * Formats the millisecond time to UTC and always leaves the visibility scope null; available
     * and offline build through here.
     */
    private DriverLocationRequest(
        boolean available,
        long recordedAtMillis,
        Double latitude,
        Double longitude,
        Double accuracyMeters
    ) {
        this(available, formatUtc(recordedAtMillis), latitude, longitude, accuracyMeters, null);
    }

    private DriverLocationRequest(
        boolean available,
        String recordedAt,
        Double latitude,
        Double longitude,
        Double accuracyMeters,
        String visibilityScope
    ) {
        this.available = available;
        this.recordedAt = recordedAt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracyMeters = accuracyMeters;
        this.visibilityScope = visibilityScope;
    }

    public static DriverLocationRequest available(
        long recordedAtMillis,
        double latitude,
        double longitude,
        double accuracyMeters
    ) {
        // The range checks are inclusive, so latitude 90 and longitude -180 pass while 90.0001
        // throws; NaN fails isFinite before any comparison.
        if (!isFinite(latitude) || latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("Latitude non valida");
        }
        if (!isFinite(longitude) || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Longitudine non valida");
        }
        if (!isFinite(accuracyMeters) || accuracyMeters < 0 || accuracyMeters > 1_000) {
            throw new IllegalArgumentException("Accuratezza non valida");
        }
        // Both ranges include zero, so only this check rejects a fix at latitude 0 and longitude
        // 0; latitude 0 with longitude 5 still passes.
        if (latitude == 0 && longitude == 0) {
            throw new IllegalArgumentException("Posizione zero non valida");
        }

        return new DriverLocationRequest(
            true,
            recordedAtMillis,
            latitude,
            longitude,
            accuracyMeters
        );
    }

    /**
     * Uses the same rules as available through isUsableFix, but any failure throws a single
     * generic message, and the report is tagged "operations_only".
     */
    public static DriverLocationRequest operationsOnly(
        long recordedAtMillis,
        double latitude,
        double longitude,
        double accuracyMeters
    ) {
        if (!isUsableFix(latitude, longitude, accuracyMeters)) {
            throw new IllegalArgumentException("Posizione non valida");
        }

        return new DriverLocationRequest(
            true,
            formatUtc(recordedAtMillis),
            latitude,
            longitude,
            accuracyMeters,
            "operations_only"
        );
    }

    public boolean isOperationsOnly() {
        return "operations_only".equals(visibilityScope);
    }

    public static DriverLocationRequest offline(long recordedAtMillis) {
        return new DriverLocationRequest(false, recordedAtMillis, null, null, null);
    }

    /**
     * Copies the stored recordedAt string without reformatting it, so the offline report has the
     * exact timestamp of the acknowledged one. A null argument or one with available false throws.
     * operationsOnly reports have available set to true, so they are accepted.
     */
    public static DriverLocationRequest offlineForAcknowledged(
        DriverLocationRequest acknowledgedAvailablePosition
    ) {
        if (acknowledgedAvailablePosition == null || !acknowledgedAvailablePosition.isAvailable()) {
            throw new IllegalArgumentException("Acknowledged position required");
        }

        return new DriverLocationRequest(
            false,
            acknowledgedAvailablePosition.recordedAt,
            null,
            null,
            null,
            null
        );
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Returns false rather than throwing. Example: accuracy 1000 passes, 1000.5 fails, and a
     * negative accuracy fails.
     */
    public static boolean isUsableFix(double latitude, double longitude, double accuracyMeters) {
        return isFinite(latitude)
            && latitude >= -90
            && latitude <= 90
            && isFinite(longitude)
            && longitude >= -180
            && longitude <= 180
            && !(latitude == 0 && longitude == 0)
            && isFinite(accuracyMeters)
            && accuracyMeters >= 0
            && accuracyMeters <= 1_000;
    }

    /**
     * Creates a new SimpleDateFormat on each call because the class is not thread-safe. Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    private static String formatUtc(long millis) {
        final SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US
        );
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public boolean isAvailable() {
        return available;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getAccuracyMeters() {
        return accuracyMeters;
    }
}
