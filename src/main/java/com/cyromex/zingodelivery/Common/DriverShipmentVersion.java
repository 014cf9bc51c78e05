/*
 * Parses a shipment version string into a positive long, mapping anything non-canonical to 0.
 */
package com.cyromex.zingodelivery.Common;

/** Conservative parser for a canonical shipment version. */
public final class DriverShipmentVersion {

    private DriverShipmentVersion() {
    }

    /** Accepts a canonical unsigned decimal up to signed Long range; malformed values become 0. */
    public static long parse(String value) {
        // Leading zeros, "0", signs and whitespace all fail the pattern. 19-digit values above
        // Long.MAX_VALUE pass it but fail parseLong, so they also give 0.
        if (value == null || !value.matches("[1-9][0-9]{0,18}")) return 0L;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }
}
