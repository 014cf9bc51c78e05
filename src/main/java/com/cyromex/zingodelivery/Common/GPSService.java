/*
 * Location helper for a screen implementing IGPSActivity: while started it listens to the best
 * enabled provider and passes each fix to locationChanged; when no provider is enabled, or the one
 * in use is switched off, it asks the screen to show its GPS settings dialog. The caller holds the
 * location permission before calling start.
 */
package com.cyromex.zingodelivery.Common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.cyromex.zingodelivery.Interface.IGPSActivity;

public class GPSService implements LocationListener {
    private static final long MIN_TIME_MS = 5000L;
    private static final float MIN_DISTANCE_M = 10f;

    private final LocationManager locationManager;
    private final IGPSActivity activity;

    public GPSService(Context context, IGPSActivity activity) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.activity = activity;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            activity.displayGPSSettingsDialog();
            return;
        }
        Location last = locationManager.getLastKnownLocation(provider);
        if (last != null) activity.locationChanged(last);
        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        activity.locationChanged(location);
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        activity.displayGPSSettingsDialog();
    }
}
