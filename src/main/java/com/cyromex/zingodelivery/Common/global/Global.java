/*
 * Date and map helpers. setDate reformats a date text from one pattern to another and throws
 * IllegalArgumentException when the text does not parse; getCurrentDate and setDateFormat give
 * today and format a date; bearingBetweenLocations is the initial compass bearing from one point to
 * another in degrees; directionJson draws a straight leg between two points on a map.
 */
package com.cyromex.zingodelivery.Common.global;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Global {

    public static String setDate(String value, String inPattern, String outPattern) {
        if (value == null) throw new IllegalArgumentException("no date");
        try {
            Date date = new SimpleDateFormat(inPattern, Locale.ITALY).parse(value.trim());
            return new SimpleDateFormat(outPattern, Locale.ITALY).format(date);
        } catch (ParseException unreadable) {
            throw new IllegalArgumentException(unreadable);
        }
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static String setDateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ITALY).format(date);
    }

    public static double bearingBetweenLocations(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude), lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360d) % 360d;
    }

    /** Draws the leg from one point to the other when asked to; nothing without a map. */
    public void directionJson(Context context, LatLng from, LatLng to, GoogleMap map, boolean drawPolyline) {
        if (!drawPolyline || map == null || from == null || to == null) return;
        map.addPolyline(new PolylineOptions().add(from, to).width(12f).color(Color.BLACK).geodesic(false));
    }
}
