/*
 * Keeps one process-wide location-sharing run and decides when it may start, change mode and stop.
 * A start must come from a resumed activity on the main thread. beginRun checks notifications,
 * online status, session, permission and providers, obtains a lease, registers it with the write
 * queue and starts the foreground tracking service tagged with the run's generation. Activity
 * lifecycle callbacks feed a visibility set whose result is pushed into the lease, and a lease
 * refusal stops the run. A stop marks the lease at once, then on the main thread asks the write
 * queue for a remote stop whose confirmation feeds status().
 */
package com.cyromex.zingodelivery.Common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.cyromex.zingodelivery.Common.webService.DriverTrackingApi;
import com.cyromex.zingodelivery.Models.DriverLocationResponse;
import com.cyromex.zingodelivery.Services.DriverMissionTrackingService;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class DriverTrackingRuntime {
    /**
     * Intent extra key under which beginRun passes the new run's generation id to the tracking
     * service.
     */
    public static final String GENERATION = "tracking_generation";
    public static final boolean INTERNAL_SHIFT_BACKEND_QUALIFIED = true;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final DriverTrackingVisibility VISIBILITY = new DriverTrackingVisibility();
    /**
     * The single run in force, or null. It is set only in beginRun after the writer accepts the
     * run, and cleared only in the posted stop step; volatile because stop and owns may be called
     * from other threads.
     */
    private static volatile Run active;
    /**
     * Created lazily by initialize on the first run and then kept for the life of the process.
     */
    private static DriverTrackingApi api;
    private static DriverLocationWriteQueue writer;
    /**
     * Ensures the lifecycle callbacks are registered at most once per process.
     */
    private static boolean visibilityRegistered;
    /**
     * Set by a USER_STOP so automatic shift resumption stays off until the user starts again or
     * explicitly requests a resume.
     */
    private static volatile boolean autoSuppressed;
    /**
     * Never reset in this class, so the blocker toast is shown at most once per process.
     */
    private static boolean autoBlockerShown;
    /**
     * Reason for the latest stop, read by stopDescription; cleared when a new run begins.
     */
    private static volatile DriverTrackingLease.StopReason lastStop;

    /**
     * Pairs a lease with a random generation id; message is the live text that status() shows
     * after the mode label.
     */
    public static final class Run {
        public final DriverTrackingLease lease;
        public final String generation = UUID.randomUUID().toString();
        public volatile String message = "Attesa di una posizione affidabile";

        private Run(DriverTrackingLease lease) { this.lease = lease; }
    }

    /**
     * Run whose remote stop is in flight; a completion updates offlineSync only while it is still
     * this run, so a late reply cannot overwrite the state of a newer stop.
     */
    private static volatile Run lastStopped;
    private static volatile OfflineSync offlineSync = OfflineSync.NONE;

    /**
     * NONE means no remote stop since the last start; PENDING is set when the stop is sent;
     * ACCEPTED or UNCONFIRMED follow the writer's completion.
     */
    private enum OfflineSync { NONE, PENDING, ACCEPTED, UNCONFIRMED }

    private DriverTrackingRuntime() { }

    /**
     * Reads auth id, token and logged-in flag under the lock shared with
     * DriverCommunicationRuntime, so all three come from one read of the session.
     */
    public static DriverTrackingLease.Session session(Context context) {
        synchronized (DriverCommunicationRuntime.SESSION_LOCK) {
            SessionManager session = new SessionManager(context.getApplicationContext());
            Map<String, String> header = session.getHeader();
            return new DriverTrackingLease.Session(
                    header.get("authId"), header.get("authToken"), session.isLoggedIn());
        }
    }

    /**
     * Either fine or coarse permission is enough for this check.
     */
    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Name of the first eligible source in the set's iteration order, or null when none is
     * eligible; callers treat null as location being off.
     */
    public static String provider(Context context) {
        Set<DriverLocationAcquisition.Source> sources = providers(context);
        return sources.isEmpty() ? null : sources.iterator().next().providerName();
    }

    public static Set<DriverLocationAcquisition.Source> providers(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // GPS counts only with fine permission, while network counts with either. With coarse only
        // and both providers on, only the network flag is true.
        return DriverLocationAcquisition.eligibleSources(
                fine,
                coarse,
                fine && providerEnabled(manager, LocationManager.GPS_PROVIDER),
                (fine || coarse) && providerEnabled(manager, LocationManager.NETWORK_PROVIDER));
    }

    /**
     * A missing manager, or a query that throws, counts as a disabled provider.
     */
    private static boolean providerEnabled(LocationManager manager, String provider) {
        if (manager == null) return false;
        try {
            return manager.isProviderEnabled(provider);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * An explicit user start lifts the suppression left by a user stop; it refuses when a run
     * already exists.
     */
    public static boolean startFromUser(Activity activity, boolean shift) {
        if (!visibleUserAction(activity) || active != null) return false;
        autoSuppressed = false;
        return beginRun(activity, shift);
    }

    /**
     * The checks run in a task posted to the main looper, so visibleUserAction tests the thread
     * and RESUMED state when the task executes, not when this is called.
     */
    public static void resumeShiftAutomatically(Activity activity, boolean requestedByUser) {
        if (activity == null) return;
        MAIN.post(() -> {
            if (!visibleUserAction(activity)) return;
            if (requestedByUser) autoSuppressed = false;
            if (autoSuppressed) return;
            Run current = active;
            if (current != null) {
                // An existing presence run owned here is upgraded to a shift instead of starting a
                // second run.
                if (!current.lease.isShift() && owns(current)) enterShiftFromUser(activity);
                return;
            }
            Context app = activity.getApplicationContext();
            // Nothing is shown or started unless the driver is online and the session is valid.
            if (!"online".equals(new SessionManager(app).getOnlineStatus()) || !session(app).valid()) return;
            // The first missing prerequisite decides the message, in this order: permission, then
            // provider, then notifications.
            String blocker = !hasPermission(app)
                    ? "Consenti la posizione ad Avexo Driver per farti vedere in centrale"
                    : provider(app) == null
                    ? "Attiva la localizzazione del telefono per farti vedere in centrale"
                    : !notificationsVisible(app)
                    ? "Consenti le notifiche di Avexo Driver: servono alla condivisione della posizione"
                    : null;
            if (blocker != null) {
                // Silent drive-offs must say why they are not visible, without spamming every resume.
                if (!autoBlockerShown) {
                    Toast.makeText(activity, blocker, Toast.LENGTH_LONG).show();
                }
                autoBlockerShown = true;
                return;
            }
            beginRun(activity, true);
        });
    }

    /**
     * The order matters. All checks and the lease come first, then visibility and the writer are
     * prepared, and active is published only after writer.begin succeeds.
     */
    private static boolean beginRun(Activity activity, boolean shift) {
        if (!visibleUserAction(activity) || active != null) return false;
        Context app = activity.getApplicationContext();
        if (!notificationsVisible(app) || !"online".equals(new SessionManager(app).getOnlineStatus())) return false;
        DriverTrackingLease.Session current = session(app);
        boolean permission = hasPermission(app);
        boolean location = provider(app) != null;
        long now = SystemClock.elapsedRealtime();
        DriverTrackingLease lease = shift
                ? DriverTrackingLease.beginShift(current, true, true, permission, location, now)
                : DriverTrackingLease.beginPresence(current, true, true, permission, location, now);
        // A null lease means the lease policy refused this start.
        if (lease == null) return false;
        // Marks the starting activity visible and installs the callbacks before any lease update
        // reads visibility.
        observeVisibility(activity);
        // Must precede writer.begin because the writer is created lazily here.
        initialize(app);
        Run run = new Run(lease);
        if (shift) run.message = "Verifica missioni · nessun punto inviato";
        if (!writer.begin(run, lease.session())) return false;
        // Publishing the run clears the previous stop reason and sync state, so status() describes
        // this run.
        active = run;
        lastStop = null;
        lastStopped = null;
        offlineSync = OfflineSync.NONE;
        // If the foreground service cannot start, the run just published is stopped with
        // SERVICE_STOPPED so that no run is left active without its service.
        try {
            ContextCompat.startForegroundService(activity,
                    new Intent(activity, DriverMissionTrackingService.class)
                            .setAction(DriverMissionTrackingService.START)
                            .putExtra(GENERATION, run.generation));
            return true;
        } catch (RuntimeException ignored) {
            stop(app, run, DriverTrackingLease.StopReason.SERVICE_STOPPED);
            return false;
        }
    }

    /**
     * True only on the main thread for a live activity whose lifecycle is at least RESUMED;
     * activities that are not LifecycleOwners never qualify.
     */
    private static boolean visibleUserAction(Activity activity) {
        return Looper.myLooper() == Looper.getMainLooper()
                && activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && activity instanceof LifecycleOwner
                && ((LifecycleOwner) activity).getLifecycle()
                .getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * syncVisibility runs first so the lease sees current visibility; it may stop the run, in
     * which case this returns false.
     */
    public static boolean enterShiftFromUser(Activity activity) {
        if (!visibleUserAction(activity) || !syncVisibility(activity)) return false;
        Run current = active;
        return owns(current)
                && notificationsVisible(activity)
                && current.lease.enterShift(
                session(activity),
                true,
                true,
                hasPermission(activity),
                provider(activity) != null,
                SystemClock.elapsedRealtime());
    }

    /**
     * The activity is marked started directly because callbacks registered now do not replay its
     * earlier onStart.
     */
    private static void observeVisibility(Activity activity) {
        VISIBILITY.started(activity);
        if (visibilityRegistered) return;
        visibilityRegistered = true;
        Application app = activity.getApplication();
        // Resumed counts as started and destroyed as stopped, so a missed start or stop event is
        // corrected. Pauses are ignored, so a paused but still started activity keeps the app
        // visible.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity value) {
                VISIBILITY.started(value); syncVisibility(app);
            }
            @Override public void onActivityResumed(Activity value) {
                VISIBILITY.started(value); syncVisibility(app);
            }
            @Override public void onActivityStopped(Activity value) {
                VISIBILITY.stopped(value); syncVisibility(app);
            }
            @Override public void onActivityDestroyed(Activity value) {
                VISIBILITY.stopped(value); syncVisibility(app);
            }
            @Override public void onActivityCreated(Activity value, Bundle saved) { }
            @Override public void onActivityPaused(Activity value) { }
            @Override public void onActivitySaveInstanceState(Activity value, Bundle saved) { }
        });
    }

    /**
     * The app is visible only when the screen is interactive and at least one activity is started.
     * Returns false when there is no run or when the lease ends it.
     */
    public static boolean syncVisibility(Context context) {
        Run current = active;
        if (current == null) return false;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean interactive = VISIBILITY.visible(power != null && power.isInteractive());
        if (!current.lease.onVisibilityChanged(interactive, session(context),
                SystemClock.elapsedRealtime())) {
            // The lease refused the change, so the run stops with the reason the lease recorded.
            stop(context, current, current.lease.stopReason());
            return false;
        }
        return true;
    }

    /**
     * Runs once. Operations-only bodies go to shiftLocation and others to location. Delayed tasks
     * are posted on the main handler, and a session stays valid only while it matches the current
     * one.
     */
    private static void initialize(Context context) {
        if (writer != null) return;
        api = DriverTrackingApi.create();
        writer = new DriverLocationWriteQueue((session, body, completion) ->
                (body.isOperationsOnly() ? api.shiftLocation(session.headers(), body)
                        : api.location(session.headers(), body)).enqueue(new Callback<DriverLocationResponse>() {
                    @Override public void onResponse(Call<DriverLocationResponse> call,
                                                    Response<DriverLocationResponse> response) {
                        DriverLocationResponse value = response.body();
                        // A reply counts only if it succeeds, reports status true, echoes the sent
                        // availability and carries the driver id of the authId header. If
                        // available=true is sent and available=false comes back, the result is not
                        // accepted, but the HTTP code is still passed on.
                        boolean accepted = response.isSuccessful() && value != null && value.getStatus()
                                && value.getData() != null
                                && value.getData().isAvailable() == body.isAvailable()
                                && Long.toString(value.getData().getDriverId())
                                .equals(session.headers().get("authId"));
                        completion.complete(response.code(), accepted);
                    }

                    @Override public void onFailure(Call<DriverLocationResponse> call, Throwable failure) {
                        // A transport failure is reported as status 0, not accepted.
                        completion.complete(0, false);
                    }
                }), (delay, task) -> MAIN.postDelayed(task, delay),
                calledSession -> calledSession.same(session(context)));
    }

    public static Run active() { return active; }

    /**
     * Notifications must be enabled for the app. On API 26 and later, the tracking channel must
     * also not be set to IMPORTANCE_NONE; a channel that does not exist yet counts as visible.
     */
    public static boolean notificationsVisible(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager == null ? null
                    : manager.getNotificationChannel(DriverMissionTrackingService.CHANNEL);
            return channel == null || channel.getImportance()
                    != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * Identity check against the active run, and the lease must not have stopped.
     */
    public static boolean owns(Run run) {
        return run != null && active == run && !run.lease.stopped();
    }

    public static DriverTrackingApi api() { return api; }

    public static DriverLocationWriteQueue writer() { return writer; }

    public static void stop(Context context, DriverTrackingLease.StopReason reason) {
        stop(context, active, reason);
    }

    /**
     * Does nothing unless the run is the active one. The lease is stopped synchronously; the
     * remote stop and service shutdown run on the main thread.
     */
    public static void stop(Context context, Run run, DriverTrackingLease.StopReason reason) {
        if (run == null || active != run) return;
        if (reason == DriverTrackingLease.StopReason.USER_STOP) autoSuppressed = true;
        run.lease.stop(reason);
        lastStop = run.lease.stopReason();
        Context app = context.getApplicationContext();
        Runnable stopRemotely = () -> {
            // A newer run may already own the writer; leave it untouched.
            if (active != run) return;
            // PENDING is set before writer.stop so that a completion arriving synchronously can
            // still replace it with its result.
            lastStopped = run;
            offlineSync = OfflineSync.PENDING;
            writer.stop(run, System.currentTimeMillis(), (status, accepted) -> {
                if (lastStopped == run) {
                    offlineSync = accepted
                            ? OfflineSync.ACCEPTED
                            : OfflineSync.UNCONFIRMED;
                }
            });
            // Active is cleared only after the writer has taken the stop, then the service is
            // stopped.
            active = null;
            app.stopService(new Intent(app,
                    DriverMissionTrackingService.class));
        };
        // On the main thread the remote part runs inline, so active is already null when this
        // returns; stopForAssignmentRelease relies on that.
        if (Looper.myLooper() == Looper.getMainLooper()) stopRemotely.run();
        else MAIN.post(stopRemotely);
    }

    /**
     * Works only on the main thread and returns true only if no run remains afterward.
     */
    public static boolean stopForAssignmentRelease(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        try {
            stop(context, DriverTrackingLease.StopReason.ASSIGNMENT_RELEASE);
            return active == null;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * While a run is live, shows the mode label and message; otherwise shows the stop text plus
     * the remote stop state. After a USER_STOP with an accepted completion it reads "Condivisione
     * disattivata. Arresto confermato dal server."
     */
    public static String status() {
        Run current = active;
        if (current == null || current.lease.stopped()) {
            String base = stopDescription();
            switch (offlineSync) {
                case ACCEPTED:
                    return base + ". Arresto confermato dal server.";
                case UNCONFIRMED:
                    return base + ". Arresto server non confermato: "
                            + "l’ultimo punto può restare visibile fino alla scadenza (120 s).";
                case PENDING:
                    return base + ". Conferma server in attesa.";
                default:
                    return base;
            }
        }
        return modeLabel(current) + " · " + current.message;
    }

    /**
     * Shift modes are checked before presence modes, and operations-only takes precedence inside a
     * shift.
     */
    public static String modeLabel(Run run) {
        if (run == null) return "Condivisione disattivata";
        if (run.lease.isShift()) {
            if (run.lease.isOperationsOnly()) return "Turno attivo · solo centrale";
            return run.lease.backgroundReady()
                    ? "Turno attivo · in missione" : "Turno in attesa";
        }
        if (!run.lease.hasBackgroundConsent()) return "Solo con app visibile";
        if (!run.lease.backgroundReady()) return "App visibile · verifica estensione missioni";
        return run.lease.isActivityVisible()
                ? "App visibile e missioni in background" : "Missioni in background";
    }

    private static String stopDescription() {
        // No recorded reason and a user stop share the neutral text; several reasons below also
        // share a message.
        if (lastStop == null
                || lastStop == DriverTrackingLease.StopReason.USER_STOP) {
            return "Condivisione disattivata";
        }
        switch (lastStop) {
            case PERMISSION_DENIED:
                return "Permesso posizione mancante: condivisione interrotta";
            case NOTIFICATIONS_DISABLED:
                return "Notifica di servizio disattivata: condivisione interrotta";
            case PROVIDER_DISABLED:
                return "Posizione non disponibile: condivisione interrotta";
            case ASSIGNMENT_RELEASE:
                return "Condivisione interrotta per rinuncia alla missione";
            case NO_FRESH_FIX:
                return "Posizione non disponibile: condivisione interrotta";
            case NO_MISSIONS:
                return "Nessuna missione attiva: condivisione interrotta";
            case SESSION_CHANGED:
            case AUTH_REJECTED:
                return "Sessione da verificare: condivisione interrotta";
            case FOREGROUND_ENDED:
                return "App non visibile: condivisione interrotta";
            case AUTHORIZATION_EXPIRED:
            case INVALID_CONTEXT:
                return "Missioni non verificabili: condivisione interrotta";
            default:
                return "Condivisione interrotta: riavviala da qui";
        }
    }
}
