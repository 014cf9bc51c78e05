/*
 * The tools tab's location sharing: an available driver starts a shift, the service verifies the
 * missions, the provider's fixes reach the server and the tab says so; stopping sends the offline
 * point and reads the server's confirmation; an unavailable driver is told why nothing starts; a
 * visible lease refused a shift for notifications or services keeps running.
 */
package com.cyromex.zingodelivery;

import static com.cyromex.zingodelivery.TestScreens.until;
import static com.cyromex.zingodelivery.TestScreens.text;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;

import com.cyromex.zingodelivery.Common.DriverTrackingLease;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Services.DriverMissionTrackingService;
import com.google.gson.JsonObject;

import launcher.AndroidHost;
import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Runs under Robolectric, so the shadow application, location manager, dialogs and toasts can be
 * driven and inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverToolsTest {
    /**
     * Shared by every test and by signedIn. Permissions are granted and started services are read
     * through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shiftFromToolsTabStoresFixesAndStopIsConfirmed() {
        // "online" makes the driver available, so the dialog's positive button starts the shift
        // instead of showing the toast checked in startWhileUnavailableSaysWhy.
        LocalBackend backend = signedIn("online");
        // Both location permissions and an enabled GPS provider are set before the tools tab
        // opens, so the shift has a provider to receive fixes from.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DrawerActivity drawer = openTools();

        choose(drawer, DialogInterface.BUTTON_POSITIVE); // «Avvia turno»
        // The app asked for a foreground service; the system creates it and delivers that intent.
        ServiceController<DriverMissionTrackingService> service = Robolectric.buildService(
                DriverMissionTrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The lambda builds a new fix on every evaluation, stamped with the current wall clock and
        // elapsed-realtime clock, so no fix fed to the provider is old. It returns true once the
        // backend holds a location for "11".
        until(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45.4642);
            fix.setLongitude(9.19);
            fix.setAccuracy(8f);
            fix.setTime(System.currentTimeMillis());
            // Sets the elapsed-realtime stamp alongside the wall time, so the fix does not carry a
            // zero elapsed-realtime value.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            return backend.store().lastLocation("11") != null;
        });
        // The stored point is read only after the loop has seen it. Its endpoint name and
        // latitude, equal to within 1e-9, show the simulated fix reached the server.
        JsonObject point = backend.store().lastLocation("11");
        assertEquals("location", point.get("endpoint").getAsString());
        assertEquals(45.4642, point.get("latitude").getAsDouble(), 1e-9);
        until(() -> text(drawer, R.id.tools_location_state).equals("Posizione condivisa durante il turno"));

        // Tapped during a shift, the same row opens the stop dialog, and its positive button stops
        // sharing.
        choose(drawer, DialogInterface.BUTTON_POSITIVE); // «Interrompi»
        // The server sees the stop as a last point whose available field is false.
        until(() -> !backend.store().lastLocation("11").get("available").getAsBoolean());
        // The service is destroyed only if the app asked to stop it, so the test does not end the
        // service's lifecycle on its own.
        if (shadowOf(app).getNextStoppedService() != null) service.destroy();
        // This state text appears only once the server has confirmed the stop.
        until(() -> text(drawer, R.id.tools_location_state).equals("Condivisione disattivata. Arresto confermato dal server."));
    }

    @Test
    public void startWhileUnavailableSaysWhy() {
        // With "offline" the positive button must start nothing. The test checks the toast, that
        // no service was started, and that no location was stored.
        LocalBackend backend = signedIn("offline");
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        DrawerActivity drawer = openTools();
        choose(drawer, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Passa ad Attivo nelle missioni, poi avvia la condivisione da qui.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(backend.store().lastLocation("11"));
    }

    @Test
    public void shiftExtensionRefusedForNotificationsOrServicesKeepsTheVisibleLease() {
        DriverTrackingLease.Session session = new DriverTrackingLease.Session("11", "token-11", true);
        // The lease begins at time 1_000 with all four flags true. Each extension below sets one
        // flag false at a later time: first the third flag, then the fourth.
        DriverTrackingLease lease = DriverTrackingLease.beginPresence(session, true, true, true, true, 1_000L);
        assertFalse(lease.extendToMissionBackground(session, true, true, false, true, 2_000L));
        assertFalse(lease.extendToMissionBackground(session, true, true, true, false, 3_000L));
        // Refused extensions leave the lease without a stop reason, so the visible presence keeps
        // running.
        assertNull(lease.stopReason());
        // With every flag true, the same lease does extend, so the two refusals did not end it.
        assertTrue(lease.extendToMissionBackground(session, true, true, true, true, 4_000L));
    }

    /** Marco Rossi signed in with a token the server issued, his switch set as the home tab sets it. */
    private LocalBackend signedIn(String onlineStatus) {
        // Each call builds a fresh backend and signs in. The status is written straight to
        // SessionManager before any screen opens, so the tab reads it on start.
        LocalBackend backend = TestBackend.fresh();
        TestScreens.signIn(backend);
        new SessionManager(app).setOnlineStatus(onlineStatus);
        return backend;
    }

    /**
     * Opens the drawer on the tab chosen by LUCE_TAB, here action_cart, which holds the tools row.
     * The 300 ms run lets the tab lay out before callers look up its views.
     */
    private static DrawerActivity openTools() {
        DrawerActivity drawer = AndroidHost.open(DrawerActivity.class,
                new Intent().putExtra("LUCE_TAB", R.id.action_cart));
        AndroidHost.run(Duration.ofMillis(300));
        return drawer;
    }

    /** Taps the location row, then the dialog's button. */
    private static void choose(DrawerActivity drawer, int button) {
        // The row is clicked before every button tap, so each call opens a new dialog, and the
        // latest dialog is the one tapped.
        drawer.findViewById(R.id.tools_location).performClick();
        // This run lets the dialog show before it is looked up.
        AndroidHost.run(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // This run lets the click's work take effect before the caller checks the result.
        AndroidHost.run(Duration.ofMillis(100));
    }
}
