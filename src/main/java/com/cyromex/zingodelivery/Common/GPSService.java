/*
 * Location helper type of the mission screens: they keep a GPSService field (gpsLocationClass)
 * but never create one or call it, so the class has no members.
 */
package com.cyromex.zingodelivery.Common;

public class GPSService {
}
