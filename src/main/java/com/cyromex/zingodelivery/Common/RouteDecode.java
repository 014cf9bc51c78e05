/*
 * Decodes a string in the Google encoded polyline format into LatLng points at 1e5 precision, each
 * latitude and longitude stored as a delta from the previous point.
 */
package com.cyromex.zingodelivery.Common;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class RouteDecode {
    public static ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 carries 5 value bits plus a continuation bit 0x20; "A"
                // gives 2, with no continuation, so result is 2.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit is the sign: result 2 decodes to +1, result 1 to ~0, which is -1; the
            // delta then adds to the running total, so +1 moves latitude by 0.00001 degrees.
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

            poly.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return poly;
    }
}
