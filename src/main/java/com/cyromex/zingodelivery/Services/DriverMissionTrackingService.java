/*
 * Runs a foreground location-sharing service tied to one tracking run from DriverTrackingRuntime,
 * which START and STOP intents name by a generation string. Once started, a one-second watchdog on
 * the main looper re-checks the run's lease, pauses or reconciles provider subscriptions through
 * DriverLocationAcquisition, and now and then fetches mission context from the API to widen or
 * narrow the lease. Location fixes arrive on the main looper, are filtered by the lease and the
 * acquisition, then throttled and passed to the runtime writer, whose result updates the
 * notification. Every stop path goes through finish, which removes the watchdog, the pending
 * request, the subscriptions and the foreground notification.
 */
package com.cyromex.zingodelivery.Services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.cyromex.zingodelivery.Common.DriverLocationAcquisition;
import com.cyromex.zingodelivery.Common.DriverTrackingContext;
import com.cyromex.zingodelivery.Common.DriverTrackingLease;
import com.cyromex.zingodelivery.Common.DriverTrackingRuntime;
import com.cyromex.zingodelivery.DrawerActivity;
import com.cyromex.zingodelivery.Models.DriverLocationRequest;
import com.cyromex.zingodelivery.R;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class DriverMissionTrackingService extends Service implements LocationListener {
    public static final String CHANNEL = "avexo_driver_mission_location";
    /**
     * Intent actions; onStartCommand acts on them only when their "tracking_generation" extra
     * matches the active run.
     */
    public static final String START = "avexo.driver.tracking.START";
    public static final String STOP = "avexo.driver.tracking.STOP";
    /**
     * One id serves startForeground, later notify updates and the request codes of both
     * PendingIntents, so every update replaces the same ongoing notification.
     */
    private static final int NOTIFICATION = 1702;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DriverLocationAcquisition acquisition = new DriverLocationAcquisition();
    /**
     * Adapter that lets DriverLocationAcquisition add and remove this service as listener without
     * holding the LocationManager itself.
     */
    private final DriverLocationAcquisition.Registration registration =
            new DriverLocationAcquisition.Registration() {
                @SuppressLint("MissingPermission")
                @Override
                public void request(DriverLocationAcquisition.Source source) {
                    // Asks for updates every 5000 ms with no minimum distance, delivered on the
                    // main looper so fixes share a thread with the watchdog; it dereferences
                    // locations, which subscribe has checked before calling reconcile.
                    locations.requestLocationUpdates(
                            source.providerName(),
                            5000L,
                            0F,
                            DriverMissionTrackingService.this,
                            Looper.getMainLooper()
                    );
                }

                @Override
                public void removeAll() {
                    // locations may still be null when finish runs before onStartCommand assigned
                    // it, e.g. after a failed startForeground.
                    if (locations != null) locations.removeUpdates(DriverMissionTrackingService.this);
                }
            };
    /**
     * Assigned once in onStartCommand and never replaced, so while it is set any further START is
     * ignored.
     */
    private DriverTrackingRuntime.Run run;
    private LocationManager locations;
    /**
     * Non-null while a mission-context request is in flight, which blocks a new verifyMissions
     * call.
     */
    private Call<JsonObject> contextCall;
    /**
     * Last composed notification text (mode label plus message), used by message to skip redundant
     * notify calls.
     */
    private String notificationText;
    /**
     * Set in onDestroy so any later callback fails checkAuthorization instead of resuming work.
     */
    private boolean destroyed;
    private boolean firstFixDiagnostic;
    private String subscriptionDiagnostic;
    /**
     * elapsedRealtime of the last verification attempt, -1 when none; reset on an epoch change so
     * a retry can start at once.
     */
    private long lastContextAttempt = -1L;
    /**
     * Starts at -1 so the first watchdog tick always records the current epoch.
     */
    private long lastBackgroundEpoch = -1L;
    /**
     * elapsedRealtime when the writer last took a point, -1 before the first.
     */
    private long lastSubmittedAt = -1L;

    // Runs every second while tracking: re-checks authorization, keeps subscriptions in sync
    // and schedules mission verification.
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // On false the service is already stopping; returning without reposting ends the loop.
            if (!checkAuthorization()) return;
            long now = SystemClock.elapsedRealtime();
            // A new background epoch invalidates any pending verification request.
            if (lastBackgroundEpoch != run.lease.backgroundEpoch()) {
                if (contextCall != null) {
                    contextCall.cancel();
                    contextCall = null;
                }
                lastContextAttempt = -1L;
                lastBackgroundEpoch = run.lease.backgroundEpoch();
            }
            // When the lease forbids publishing, updates are removed but the loop keeps running so
            // collection resumes once the lease allows it.
            if (!mayCollect(now)) {
                acquisition.pause(registration);
                message("Nessuna missione verificata · nessun punto inviato");
            } else {
                // subscribe returns false only after finish, so the loop must not be reposted.
                if (!subscribe()) return;
                if (acquisition.timedOut(now)) {
                    // A fix timeout is tolerated in shift or background-ready mode by waiting; in
                    // any other mode it ends the run.
                    if (run.lease.isShift() || run.lease.backgroundReady()) {
                        message("In attesa del segnale · nessun nuovo punto inviato");
                    } else {
                        finish(DriverTrackingLease.StopReason.NO_FRESH_FIX);
                        return;
                    }
                }
            }
            // Needs no request in flight, a due verification and 30 s since the last attempt: an
            // attempt at 100000 ms blocks retries until 130000 ms.
            if (contextCall == null && run.lease.verificationDue(now)
                    && (lastContextAttempt < 0L
                    || now - lastContextAttempt >= 30_000L)) {
                verifyMissions(now);
            }
            // Refreshes the notification when the mode label or run.message changed; message skips
            // notify when the composed text is the same.
            message(run.message);
            // Reposted after the tick's work, so ticks are one second apart from the end of the
            // previous one.
            main.postDelayed(this, 1_000L);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DriverTrackingRuntime.Run requested = DriverTrackingRuntime.active();
        if (intent != null && STOP.equals(intent.getAction())) {
            // A STOP whose generation no longer matches the active run, e.g. from an old
            // notification, is ignored.
            if (requested != null && requested.generation.equals(intent.getStringExtra(DriverTrackingRuntime.GENERATION))) {
                DriverTrackingRuntime.stop(this, requested, DriverTrackingLease.StopReason.USER_STOP);
            }
            // An instance already serving a run keeps going; only an idle one stops itself.
            if (run == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (intent == null || !START.equals(intent.getAction()) || requested == null
                || !requested.generation.equals(intent.getStringExtra(DriverTrackingRuntime.GENERATION))) {
            if (run == null) stopSelf();
            return START_NOT_STICKY;
        }
        // A duplicate START must not post the watchdog a second time.
        if (run != null) return START_NOT_STICKY;
        run = requested;
        if (!checkAuthorization()) return START_NOT_STICKY;
        // If startForeground throws, the run is ended as SERVICE_STOPPED rather than left active
        // without a visible notification.
        try {
            startVisibleNotification();
        } catch (RuntimeException error) {
            finish(DriverTrackingLease.StopReason.SERVICE_STOPPED);
            return START_NOT_STICKY;
        }
        // The LocationManager is fetched only after the service is in the foreground; the first
        // watchdog tick subscribes.
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        main.post(watchdog);
        return START_NOT_STICKY;
    }

    /**
     * Gate run before nearly every action; on false it has already stopped the service. Ownership
     * comes first, since without the run there is nothing to release, then runtime visibility,
     * notification visibility, and last the lease's check of session, permission, provider and
     * time, finishing with the lease's own stop reason.
     */
    private boolean checkAuthorization() {
        if (destroyed || !DriverTrackingRuntime.owns(run)) {
            stopSelf();
            return false;
        }
        if (!DriverTrackingRuntime.syncVisibility(this)) {
            finish(run.lease.stopReason());
            return false;
        }
        if (!DriverTrackingRuntime.notificationsVisible(this)) {
            finish(DriverTrackingLease.StopReason.NOTIFICATIONS_DISABLED);
            return false;
        }
        if (!run.lease.evaluate(DriverTrackingRuntime.session(this), DriverTrackingRuntime.hasPermission(this),
                DriverTrackingRuntime.provider(this) != null, SystemClock.elapsedRealtime())) {
            finish(run.lease.stopReason());
            return false;
        }
        return true;
    }

    /**
     * Run, session and background epoch are captured before the async call so the response is
     * judged against the state it was requested under.
     */
    private void verifyMissions(long attemptedAt) {
        lastContextAttempt = attemptedAt;
        DriverTrackingRuntime.Run requestedRun = run;
        DriverTrackingLease.Session session = run.lease.session();
        long requestedBackgroundEpoch = run.lease.backgroundEpoch();
        contextCall = DriverTrackingRuntime.api().context(session.headers());
        contextCall.enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Responses from a cancelled or superseded call, or for a run this service no
                // longer owns, are dropped without touching contextCall.
                if (call != contextCall || !DriverTrackingRuntime.owns(requestedRun)) return;
                contextCall = null;
                // A response requested under an older background epoch is discarded even if its
                // call is still the current one.
                if (!checkAuthorization() || !run.lease.isCurrentBackground(requestedBackgroundEpoch)) return;
                if (response.code() == 401 || response.code() == 403) {
                    finish(DriverTrackingLease.StopReason.AUTH_REJECTED);
                    return;
                }
                if (response.code() != 200) {
                    // 429 and 5xx are transient: only the message changes and the watchdog retries
                    // after 30 s; any other non-200 rejects the context.
                    if (response.code() == 429 || response.code() >= 500) {
                        message("Estensione missioni temporaneamente non verificabile");
                    } else {
                        rejectBackgroundContext();
                    }
                    return;
                }
                DriverTrackingContext context = DriverTrackingContext.parse(response.body());
                if (context == null) {
                    rejectBackgroundContext();
                    return;
                }
                // The lease decides from the session captured at request time and the current one,
                // the mission ids, the internal-presence permission, and the request and response
                // times.
                boolean authorized = run.lease.authorize(session, DriverTrackingRuntime.session(DriverMissionTrackingService.this),
                        context.missionIds(), context.permitsInternalPresence(true), attemptedAt, SystemClock.elapsedRealtime());
                if (!authorized) {
                    // A refusal that stopped the lease ends the run; otherwise it is handled like
                    // an invalid context.
                    if (run.lease.stopped()) { finish(run.lease.stopReason()); return; }
                    rejectBackgroundContext();
                    return;
                }
                if (!mayCollect(SystemClock.elapsedRealtime())) {
                    acquisition.pause(registration);
                    message("Nessuna missione verificata · nessun punto inviato");
                } else {
                    if (!acquisition.hasSubscriptions()) {
                        message("In attesa di una nuova posizione");
                    }
                    // Return value is ignored because a failing subscribe has already called
                    // finish.
                    subscribe();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable error) {
                if (call == contextCall && DriverTrackingRuntime.owns(requestedRun)) {
                    contextCall = null;
                    if (checkAuthorization() && run.lease.isCurrentBackground(requestedBackgroundEpoch)) {
                        message("Connessione assente · estensione missioni in scadenza");
                    }
                }
            }
        });
    }

    /**
     * Shift runs stay alive with the grant suspended and updates removed; other runs are narrowed
     * to foreground presence, which may stop the lease and end the run.
     */
    private void rejectBackgroundContext() {
        if (run.lease.isShift()) {
            run.lease.suspendShiftGrant();
            acquisition.pause(registration);
            message("Turno in attesa di verifica · nessun punto inviato");
            return;
        }
        run.lease.restrictToForeground(DriverTrackingLease.StopReason.INVALID_CONTEXT);
        if (run.lease.stopped()) finish(run.lease.stopReason());
        else message("Estensione missioni non disponibile · presenza mantenuta");
    }

    private boolean mayCollect(long now) {
        return run.lease.canPublish(DriverTrackingRuntime.session(this), DriverTrackingRuntime.hasPermission(this),
                DriverTrackingRuntime.provider(this) != null, now);
    }

    @SuppressLint("MissingPermission")
    private boolean subscribe() {
        if (!checkAuthorization()) return false;
        if (!mayCollect(SystemClock.elapsedRealtime())) {
            acquisition.pause(registration);
            return true;
        }
        if (locations == null) {
            finish(DriverTrackingLease.StopReason.PROVIDER_DISABLED);
            return false;
        }
        // Aligns registrations with the providers now available; any result other than ACTIVE ends
        // the run, mapped to PERMISSION_DENIED or else PROVIDER_DISABLED.
        DriverLocationAcquisition.Result result = acquisition.reconcile(
                DriverTrackingRuntime.providers(this), registration, SystemClock.elapsedRealtime());
        if (result == DriverLocationAcquisition.Result.ACTIVE) return true;
        finish(result == DriverLocationAcquisition.Result.PERMISSION_DENIED
                ? DriverTrackingLease.StopReason.PERMISSION_DENIED
                : DriverTrackingLease.StopReason.PROVIDER_DISABLED);
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!checkAuthorization()) return;
        long now = SystemClock.elapsedRealtime();
        // Converts the fix's elapsed-realtime timestamp from nanoseconds to milliseconds, the
        // clock that now uses: 123456789000000 ns gives 123456789 ms.
        long fixElapsed = location.getElapsedRealtimeNanos() / 1_000_000L;
        if (!mayCollect(now) || !run.lease.sampleInScope(fixElapsed)) return;
        DriverLocationAcquisition.Source source = DriverLocationAcquisition.Source.fromProvider(location.getProvider());
        // The acquisition checks source, accuracy, both clocks and coordinates; a rejected fix
        // only changes the message.
        if (!acquisition.acceptFix(DriverTrackingRuntime.providers(this), source,
                location.hasAccuracy(), fixElapsed, now, location.getTime(), System.currentTimeMillis(),
                location.getLatitude(), location.getLongitude(), location.getAccuracy())) {
            message("Attesa di una posizione affidabile");
            return;
        }
        // Submit at most one point every 30 seconds.
        if (lastSubmittedAt >= 0L && now - lastSubmittedAt < 30_000L) return;
        // With a submission at 60000 ms, a fix at 85000 ms stops above and one at 90000 ms gets
        // here; the lease picks an operations-only or an available payload with the same time,
        // position and accuracy.
        DriverLocationRequest request = run.lease.isOperationsOnly()
                ? DriverLocationRequest.operationsOnly(
                        location.getTime(),
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getAccuracy())
                : DriverLocationRequest.available(
                        location.getTime(),
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getAccuracy());
        // Captured so the asynchronous result can tell whether this service still owns the run it
        // published for.
        DriverTrackingRuntime.Run capturedRun = run;
        // lastSubmittedAt moves only when publish returns true, so a refused publish lets the next
        // fix try at once.
        if (DriverTrackingRuntime.writer().publish(run, request, (code, queued) -> {
            if (!DriverTrackingRuntime.owns(capturedRun) || !checkAuthorization()) return;
            if (code == 401 || code == 403) {
                finish(DriverTrackingLease.StopReason.AUTH_REJECTED);
                return;
            }
            // Other 4xx codes reject just this point and tracking goes on; 429 and 5xx fall
            // through to the sync message.
            if (code >= 400 && code < 500 && code != 429) {
                message("Punto non accettato dal server · invio il successivo");
                return;
            }
            // Sync status is shown only while publishing is still allowed and the fix is in scope,
            // so a late result doesn't overwrite a paused message.
            if (mayCollect(SystemClock.elapsedRealtime()) && run.lease.sampleInScope(fixElapsed)) {
                message(queued ? "Posizione sincronizzata" : "Posizione non sincronizzata · verifica la connessione");
            }
        })) lastSubmittedAt = now;
    }

    /**
     * The channel is created on API 26 and up and the location foreground type is declared on API
     * 29 and up; notificationText is primed so a first message call with the same text skips
     * notify.
     */
    private void startVisibleNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "Condivisione posizione",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Condivisione posizione avviata dal rider, con comando Interrompi");
            manager.createNotificationChannel(channel);
        }
        Notification notification = notification(run.message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else startForeground(NOTIFICATION, notification);
        notificationText = DriverTrackingRuntime.modeLabel(run) + " · " + run.message;
    }

    private Notification notification(String textValue) {
        // FLAG_IMMUTABLE is added from API 23, where it exists.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        Intent open = new Intent(this, DrawerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The stop action carries the run's generation, so a tap after the run was replaced is
        // ignored in onStartCommand.
        Intent stop = new Intent(this, DriverMissionTrackingService.class)
                .setAction(STOP).putExtra(DriverTrackingRuntime.GENERATION, run.generation);
        String content = DriverTrackingRuntime.modeLabel(run) + " · " + textValue;
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_avexo)
                .setContentTitle("Avexo Driver · condivisione posizione")
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION, open, flags))
                .addAction(0, "Interrompi", PendingIntent.getService(this, NOTIFICATION, stop, flags))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true).setOngoing(true).build();
    }

    private void message(String value) {
        // Once the run no longer belongs to this service, a late callback cannot rewrite its
        // message.
        if (!DriverTrackingRuntime.owns(run)) return;
        run.message = value;
        String updated = DriverTrackingRuntime.modeLabel(run) + " · " + value;
        if (updated.equals(notificationText)) return;
        notificationText = updated;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // A SecurityException from notify is swallowed while the text stays cached, so the
            // same text is not retried.
            try { manager.notify(NOTIFICATION, notification(value)); }
            catch (SecurityException ignored) {}
        }
    }

    /**
     * Watchdog and pending request go first so no callback re-enters, then updates are removed,
     * the runtime stops the run with the reason, and the notification and service end; onDestroy
     * calls this again after an earlier finish.
     */
    private void finish(DriverTrackingLease.StopReason reason) {
        main.removeCallbacks(watchdog);
        if (contextCall != null) { contextCall.cancel(); contextCall = null; }
        if (run != null && run.lease.stopped()) {
            run.lease.stopReason();
        }
        acquisition.stop(registration);
        DriverTrackingRuntime.stop(this, run, reason);
        stopForeground(true);
        stopSelf();
    }

    @Override public void onProviderEnabled(String provider) {}
    /**
     * Re-reconciles only when the disabled provider is one in use; subscribe then switches sources
     * or ends the run.
     */
    @Override public void onProviderDisabled(String provider) {
        if (acquisition.isSubscribed(DriverLocationAcquisition.Source.fromProvider(provider))) subscribe();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Shift runs survive the app task being swiped away; any other run ends as a user stop.
        if (run != null && run.lease.isShift()) {
            super.onTaskRemoved(rootIntent);
            return;
        }
        finish(DriverTrackingLease.StopReason.USER_STOP);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Set first so checkAuthorization in any later callback stops instead of resuming.
        destroyed = true;
        finish(DriverTrackingLease.StopReason.SERVICE_STOPPED);
        super.onDestroy();
    }
}
