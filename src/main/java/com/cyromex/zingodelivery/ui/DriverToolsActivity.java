/*
 * Builds the driver tools screen, a fragment that shows live location-sharing and notification
 * readiness and lets the driver start, upgrade or stop location sharing. While the fragment is
 * resumed, a main-thread runnable calls updateStates once a second. updateStates reads
 * DriverTrackingRuntime, LuceDeviceReadiness and the system permission state, then repaints the
 * status texts. Tapping the location row goes through openTrackingControls, which either manages
 * the current run or asks for a shift or app-visible-only choice before startTrackingFromUser
 * checks each prerequisite in turn. The other rows open system settings or switch the host's
 * bottom navigation to the missions tab.
 */
package com.cyromex.zingodelivery.ui;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cyromex.zingodelivery.Common.DriverTrackingLease;
import com.cyromex.zingodelivery.Common.DriverTrackingRuntime;
import com.cyromex.zingodelivery.Common.LuceDeviceReadiness;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.Services.DriverMissionTrackingService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/** Compact driver settings. */
public class DriverToolsActivity extends Fragment {
    /**
     * Request code attached to the location permission requests made from this fragment.
     */
    private static final int LOCATION_REQUEST = 620;

    /**
     * Looked up in onViewCreated and nulled in onDestroyView; updateStates treats null as "no
     * view" and does nothing.
     */
    private TextView locationState;
    private TextView notificationState;
    private final Handler stateHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling refresh: each run repaints and posts itself one second later. It stops on
     * its own once the fragment is no longer resumed, so a paused screen never keeps polling.
     */
    private final Runnable stateRefresh = new Runnable() {
        @Override public void run() {
            if (!isResumed()) return;
            updateStates();
            stateHandler.postDelayed(this, 1000L);
        }
    };

    public static DriverToolsActivity newInstance() { return new DriverToolsActivity(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_driver_tools, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LuceScreen.header(this, view);
        view.findViewById(R.id.luce_help).setOnClickListener(v -> LuceScreen.help(this));
        // Both the sync row and the refresh row only switch the host to the missions tab, so the
        // sync state line is a fixed hint.
        view.findViewById(R.id.tools_sync).setOnClickListener(v -> openMissions());
        ((TextView) view.findViewById(R.id.tools_sync_state)).setText("Apri Missioni per aggiornare i dati");
        locationState = view.findViewById(R.id.tools_location_state);
        notificationState = view.findViewById(R.id.tools_notification_state);
        view.findViewById(R.id.tools_location).setOnClickListener(v -> openTrackingControls());
        ((TextView) view.findViewById(R.id.tools_location_description))
                .setText(R.string.tracking_tools_hint);
        view.findViewById(R.id.tools_notifications).setOnClickListener(v -> openNotificationSettings());
        view.findViewById(R.id.tools_refresh).setOnClickListener(v -> openMissions());
        // Paints once right away so the rows are correct before the first timed refresh.
        updateStates();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStates();
        // Removing any pending refresh before posting keeps a single chain alive, even if onResume
        // runs again without a matching pause.
        stateHandler.removeCallbacks(stateRefresh);
        stateHandler.postDelayed(stateRefresh, 1000L);
    }

    @Override
    public void onPause() {
        stateHandler.removeCallbacks(stateRefresh);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The refresh is cleared here as well, and the views are then nulled so any late
        // updateStates call returns early instead of touching a detached view.
        stateHandler.removeCallbacks(stateRefresh);
        locationState = null;
        notificationState = null;
        super.onDestroyView();
    }

    /**
     * Repaints the location and notification rows and the summary. The location text is riderWords
     * applied to the runtime status. Example: status "Turno attivo …" becomes "Posizione condivisa
     * durante il turno" and takes the success colour only if owns(active()) is true.
     */
    private void updateStates() {
        if (!isAdded() || locationState == null || notificationState == null) return;
        boolean allowed = ActivityCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        LocationManager manager = (LocationManager) requireContext()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean available = manager != null
                && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        String status = DriverTrackingRuntime.status();
        locationState.setText(riderWords(status));
        // The colour test reads back the text just set: success for the shared-position wording on
        // an owned run, warning for the GPS-waiting wording, secondary otherwise. Its prefixes
        // must stay in step with the strings that riderWords returns.
        locationState.setTextColor(ContextCompat.getColor(requireContext(),
                DriverTrackingRuntime.owns(DriverTrackingRuntime.active())
                && locationState.getText().toString().startsWith("Posizione condivisa")
                ? R.color.luce_success
                : locationState.getText().toString().startsWith("In attesa del GPS")
                    ? R.color.luce_warning : R.color.luce_secondary));

        boolean notificationsAllowed = NotificationManagerCompat.from(requireContext())
                .areNotificationsEnabled();
        // From API 33, posting notifications is a runtime permission, so the app-level enabled
        // flag and that permission must both hold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsAllowed = notificationsAllowed && ActivityCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Shows the active wording only when the system checks pass and LuceDeviceReadiness also
        // reports notifications ready.
        notificationState.setText(notificationsAllowed
                && LuceDeviceReadiness.notificationsReady(requireContext())
                ? "Notifiche attive" : "Notifiche da attivare");
        View root = getView();
        if (root != null) {
            // A null warning means ready, and the summary shows the ready copy in the success
            // colour. Any warning text is shown as is, in the warning colour. The detail line is
            // hidden on every refresh.
            String warning = LuceDeviceReadiness.warning(requireContext());
            TextView summary = root.findViewById(R.id.luce_tools_summary);
            summary.setText(warning == null ? getString(R.string.luce_activity_driver_tools_copy_6)
                    : warning);
            summary.setTextColor(ContextCompat.getColor(requireContext(),
                    warning == null
                            ? R.color.luce_success
                            : R.color.luce_warning));
            root.findViewById(R.id.luce_tools_summary_detail).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the fragment is resumed. With a run already active, it offers keep or
     * stop, plus a shift upgrade when the current lease is not a shift. With no run, it asks how
     * to share: the neutral button starts app-visible-only sharing and the positive button starts
     * a shift.
     */
    private void openTrackingControls() {
        if (!isResumed()) return;
        DriverTrackingRuntime.Run active = DriverTrackingRuntime.active();
        if (active != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle("Condivisione posizione")
                    .setMessage(DriverTrackingRuntime.status()
                            + ". Puoi interromperla anche dalla notifica di servizio.")
                    .setNegativeButton("Mantieni attiva", null)
                    .setPositiveButton("Interrompi", (dialog, which) -> {
                        // Stops the run captured when the dialog opened, tagged as a user stop,
                        // then repaints at once instead of waiting for the next tick.
                        DriverTrackingRuntime.stop(requireContext(), active,
                                DriverTrackingLease.StopReason.USER_STOP);
                        updateStates();
                    });
            if (!active.lease.isShift()) {
                builder.setNeutralButton("Avvia turno", (dialog, which) ->
                        confirmShift(active));
            }
            builder.show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("Condividere la posizione?")
                .setMessage(shiftDisclosure()
                        + " Scegli «Solo app visibile» se vuoi condividere la presenza nella mappa rider soltanto finché l’app resta aperta e lo schermo acceso.")
                .setNegativeButton("Annulla", null)
                .setNeutralButton("Solo app visibile", (dialog, which) ->
                        startTrackingFromUser(false))
                .setPositiveButton("Avvia turno", (dialog, which) ->
                        startTrackingFromUser(true))
                .show();
    }

    /**
     * Disclosure text shown both before a first start and before upgrading an active run to a
     * shift.
     */
    private String shiftDisclosure() {
        return "Con «Avvia turno», la posizione si aggiorna durante le "
                + "missioni confermate anche premendo Home o spegnendo lo schermo. "
                + "Tra le consegne è riservata alla centrale solo quando "
                + "autorizzata dal server. Se manca il segnale, attende "
                + "un punto nuovo. Per terminare premi Interrompi nella "
                + "notifica o disattiva la posizione del telefono.";
    }

    private void confirmShift(DriverTrackingRuntime.Run active) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Avviare il turno?")
                .setMessage(shiftDisclosure())
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Avvia turno", (dialog, which) -> {
                    // The dialog can outlive the run it was built for, so the upgrade is dropped
                    // if the fragment paused or the runtime no longer owns that same run.
                    if (!isResumed()
                            || !DriverTrackingRuntime.owns(active)) return;
                    // A false result from the runtime is reported with a toast; the screen is
                    // repainted either way.
                    if (!DriverTrackingRuntime.enterShiftFromUser(requireActivity())) {
                        explain("Turno non avviato. Verifica sessione, GPS e "
                                + "notifiche, poi riprova.");
                    }
                    updateStates();
                })
                .show();
    }

    /**
     * Checks a user-initiated start in a fixed order: login, online status, location permission,
     * an available provider, then visible notifications. It stops at the first failure and shows a
     * toast or dialog. Nothing here resumes the start later, so the driver must choose again.
     * shift chooses between a shift start and app-visible-only sharing.
     */
    private void startTrackingFromUser(boolean shift) {
        if (!isResumed()) return;
        SessionManager session = new SessionManager(requireContext());
        if (!session.isLoggedIn()) {
            explain("Accedi prima di condividere la posizione.");
            return;
        }
        // Only the exact value "online" passes; null or any other status sends the driver back to
        // the missions screen.
        if (!"online".equals(session.getOnlineStatus())) {
            explain("Passa ad Attivo nelle missioni, poi avvia la condivisione da qui.");
            return;
        }
        // The dialog either requests fine and coarse location under LOCATION_REQUEST or opens the
        // app details page, for when the system no longer shows the prompt.
        if (!DriverTrackingRuntime.hasPermission(requireContext())) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("Permesso posizione")
                    .setMessage("Autorizza la posizione mentre usi l’app. "
                            + "Se Android non mostra più la richiesta, usa "
                            + "Impostazioni app. Poi torna qui e scegli di "
                            + "nuovo come condividere: la condivisione non "
                            + "parte automaticamente.")
                    .setNegativeButton("Annulla", null)
                    .setNeutralButton("Impostazioni app",
                            (dialog, which) -> openAppSettings())
                    .setPositiveButton("Autorizza", (dialog, which) ->
                            requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                                    LOCATION_REQUEST))
                    .show();
            return;
        }
        if (DriverTrackingRuntime.provider(requireContext()) == null) {
            explain("Attiva la posizione nelle impostazioni GPS, poi scegli di nuovo come condividere.");
            return;
        }
        if (!DriverTrackingRuntime.notificationsVisible(requireContext())) {
            explain("Attiva le notifiche per rendere visibile il comando Interrompi, poi scegli di nuovo come condividere.");
            return;
        }
        // A false result is reported with a toast; the state is repainted in both cases.
        if (!DriverTrackingRuntime.startFromUser(requireActivity(), shift)) {
            explain("Condivisione non avviata. Attendi che l’arresto precedente termini e riprova.");
        }
        updateStates();
    }

    /**
     * Maps a runtime status to the wording shown to the rider. Null yields an empty string, and
     * unmatched text passes through unchanged. The waiting checks run first, so "Turno attivo,
     * nessun nuovo punto" becomes the GPS-waiting text rather than the shared-position text.
     */
    static String riderWords(String status) {
        if (status == null) return "";
        if (status.contains("In attesa del segnale") || status.contains("nessun nuovo punto")) {
            return "In attesa del GPS: spostati all’aperto";
        }
        if (status.startsWith("Turno attivo")) return "Posizione condivisa durante il turno";
        return status.startsWith("Turno in attesa")
                ? "Turno in attesa di una missione"
                : status;
    }

    private void explain(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * If fine location is not granted, it requests fine and coarse location; only when fine
     * location is already granted does it open the system location source settings.
     */
    private void openLocationSettings() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
            return;
        }
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Below API 26, the app details page is opened instead. Otherwise it opens the app's
     * notification page. It switches to that channel's page when app notifications are on but the
     * channel exists with importance NONE, because then the channel alone is what blocks its
     * notifications.
     */
    private void openNotificationSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openAppSettings();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) requireContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager == null ? null
                    : manager.getNotificationChannel(DriverMissionTrackingService.CHANNEL);
            if (NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
                    && channel != null
                    && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, DriverMissionTrackingService.CHANNEL);
            }
        }
        // If no activity handles the chosen settings action, the app details page is opened
        // instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            openAppSettings();
        }
    }

    private void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireContext().getPackageName(), null)));
    }

    /**
     * Selects the missions tab on the host's bottom navigation; if the host has no view with that
     * id, nothing happens.
     */
    private void openMissions() {
        BottomNavigationView navigation = requireActivity().findViewById(R.id.navigation);
        if (navigation != null) navigation.setSelectedItemId(R.id.action_home);
    }
}
