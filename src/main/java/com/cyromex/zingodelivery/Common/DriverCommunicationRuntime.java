/*
 * Connects the policy to Android. receive takes a push payload and, under SESSION_LOCK, queues a
 * worker only when messaging is allowed and the payload binds to the current session. The session
 * epoch and the per-key receipts live in one private preferences file. beforeSessionChange cancels
 * shown notifications, clears receipts and raises the epoch, so queued work and older taps stop
 * matching. processNotification and readForTap both build a DriverCommunicationCore from
 * AndroidState, a synchronous API reader and an output callback.
 */
package com.cyromex.zingodelivery.Common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.DriverCommunicationResponse;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.ActivitySplash;

import java.util.Map;

import retrofit2.Response;

/** Android boundary for helper-informative notification and tap delivery. */
public final class DriverCommunicationRuntime {

    /**
     * Extras that showNotification puts on the tap intent and that referenceFromTap reads back.
     */
    public static final String EXTRA_EVENT = "avexo_communication_event";
    public static final String EXTRA_COMMUNICATION = "avexo_communication_id";
    public static final String EXTRA_DRIVER = "avexo_communication_driver";
    public static final String EXTRA_EPOCH = "avexo_communication_epoch";

    /**
     * Cap on unexpired receipts; once this many remain, prepare refuses a new key.
     */
    private static final int MAX_RECEIPTS = 2048;
    /**
     * prepare drops receipts older than 48 hours and cancels their notifications.
     */
    private static final long RETENTION_MS = 48L * 60L * 60L * 1000L;
    private static final String PREFS = "avexo_driver_communications";
    /**
     * Receipt entries are keyed by this prefix plus Reference.key. The value is negative while
     * pending and positive once displayed.
     */
    private static final String RECEIPT = "receipt:";
    private static final String EPOCH = "session_epoch";
    /**
     * Guards snapshot reads, the epoch bump and enqueueing, so a session change cannot interleave
     * with them.
     */
    public static final Object SESSION_LOCK = new Object();

    private DriverCommunicationRuntime() {}

    public static boolean enabled(Context context) {
        return DriverPushRuntime.isMessagingEnabled(context);
    }

    /**
     * Returns true for every claimed payload, including ones that fail parsing or binding, so they
     * are consumed rather than passed on; only valid, bound payloads are queued.
     */
    public static boolean receive(Context context, Map<String, String> data) {
        if (!DriverCommunicationPolicy.claimsInformative(data)) return false;
        DriverCommunicationPolicy.Reference reference = DriverCommunicationPolicy
                .parse(data);
        synchronized (SESSION_LOCK) {
            // The snapshot and the enqueue happen under the same lock as beforeSessionChange, so
            // work is never queued with an epoch that has already been replaced.
            DriverPushCore.SessionSnapshot snapshot = snapshot(context);
            if (allowed(context)
                    && DriverCommunicationPolicy.bound(reference,
                    snapshot.getEpoch(), snapshot)) {
                DriverCommunicationWorker.enqueue(context, reference,
                        snapshot.getEpoch());
            }
        }
        return true;
    }

    public static DriverPushCore.SessionSnapshot snapshot(Context context) {
        synchronized (SESSION_LOCK) {
            SessionManager session = new SessionManager(context.getApplicationContext());
            Map<String, String> headers = session.getHeader();
            // The epoch comes from this class's own preferences and is 0 before any session
            // change. The driver id and token come from the session headers.
            return new DriverPushCore.SessionSnapshot(
                    preferences(context).getLong(EPOCH, 0L), headers.get("authId"),
                    headers.get("authToken"), session.isLoggedIn(), headers);
        }
    }

    public static boolean isCurrent(Context context,
                                    DriverPushCore.SessionSnapshot snapshot) {
        synchronized (SESSION_LOCK) {
            // Takes a fresh snapshot and compares its epoch, driver, token and login state with
            // the snapshot the work started from.
            return allowed(context) && DriverCommunicationPolicy.sameSession(
                    snapshot, snapshot(context));
        }
    }

    public static void observeSession(Context context,
                                      SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void stopObservingSession(Context context,
                                            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean isSessionChange(String key) {
        // A null key is also treated as a change, so a wholesale clear counts; any other key is
        // ignored.
        return key == null || EPOCH.equals(key);
    }

    public static void beforeSessionChange(Context context) {
        synchronized (SESSION_LOCK) {
            SharedPreferences preferences = preferences(context);
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Each receipt key is also the notification tag used with id 1, so this removes every
            // notification shown in the ending session.
            for (String key : preferences.getAll().keySet()) {
                if (key.startsWith(RECEIPT) && manager != null) {
                    manager.cancel(key.substring(RECEIPT.length()), 1);
                }
            }
            // The first change gives 1. If incrementing overflows to a negative value, the epoch
            // restarts at 1, which keeps epochs positive.
            long next = preferences.getLong(EPOCH, 0L) + 1;
            if (next <= 0) next = 1;
            // clear() removes all receipts along with the old epoch. commit writes synchronously,
            // so the new epoch is stored before the lock is released, and a failed write throws
            // instead of leaving the old session valid.
            if (!preferences.edit().clear().putLong(EPOCH, next).commit()) {
                throw new IllegalStateException("Unable to invalidate informative notification session");
            }
        }
    }

    static DriverCommunicationCore.Result processNotification(Context context,
            DriverCommunicationPolicy.Reference reference, long epoch, long enqueuedAt) {
        // Work older than MAX_WORK_AGE_MS is dropped before any network call.
        if (!DriverCommunicationPolicy.fresh(enqueuedAt, System.currentTimeMillis())) {
            return DriverCommunicationCore.Result.DROPPED;
        }
        return core(context, (snapshot, notifiedReference, communication) -> {
            // Checked again because the API read can take long enough for the work to go stale.
            if (DriverCommunicationPolicy.fresh(enqueuedAt, System.currentTimeMillis())) {
                showNotification(context, snapshot, notifiedReference, communication);
            }
        }).process(reference, epoch, true);
    }

    public static DriverCommunicationCore.Result readForTap(Context context,
            DriverCommunicationPolicy.Reference reference, long epoch,
            DriverCommunicationCore.Output output) {
        // Taps pass false where notification work passes true, and they supply their own output.
        return core(context, output).process(reference, epoch, false);
    }

    public static boolean hasTap(Intent intent) {
        // Raw payload keys count as well, so an intent carrying an unprocessed push payload is
        // also treated as a tap.
        return intent != null && (intent.hasExtra(EXTRA_COMMUNICATION)
                || DriverCommunicationPolicy.TYPE.equals(
                intent.getStringExtra("event_type"))
                || intent.hasExtra("communication_id"));
    }

    public static DriverCommunicationPolicy.Reference referenceFromTap(Intent intent) {
        if (intent == null) return null;
        // Returns null unless the extras rebuild a valid Reference.
        return DriverCommunicationPolicy.reference(intent.getStringExtra(EXTRA_EVENT),
                intent.getStringExtra(EXTRA_COMMUNICATION),
                intent.getStringExtra(EXTRA_DRIVER));
    }

    public static void clearTap(Intent intent) {
        if (intent == null) return;
        // Removes both the extras this class sets and the raw payload and navigation keys, so a
        // consumed or rejected tap cannot be acted on again.
        for (String key : new String[]{EXTRA_COMMUNICATION, EXTRA_EVENT,
                EXTRA_DRIVER, EXTRA_EPOCH, "communication_id", "event_type",
                "event_id", "source", "recipient_id", "recipient_type", "title",
                "body", "request_id", "order_id", "shipment_id", "deep_link",
                "url", "STATUS"}) {
            intent.removeExtra(key);
        }
    }

    public static void discardLoggedOutTap(Context context, Intent intent) {
        if (hasTap(intent) && !new SessionManager(context).isLoggedIn()) {
            clearTap(intent);
        }
    }

    private static boolean allowed(Context context) {
        // Requires both the messaging switch and permission to show notifications.
        return enabled(context) && DriverPushRuntime.notificationsAllowed(context);
    }

    private static DriverCommunicationCore core(Context context,
                                                DriverCommunicationCore.Output output) {
        Context app = context.getApplicationContext();
        return new DriverCommunicationCore(
                new AndroidState(app),
                (snapshot, reference) -> {
                    // execute() runs the call on the current thread. Any error body is closed,
                    // because only the status code and the parsed body are passed on.
                    Response<DriverCommunicationResponse> response =
                            APIClient.getClient().create(APIInterface.class)
                                    .getCommunication(snapshot.getHeaders(),
                                            reference.communicationId).execute();
                    if (response.errorBody() != null) response.errorBody().close();
                    return new DriverCommunicationCore.ReadResult(
                            response.code(), response.body());
                },
                output);
    }

    private static void showNotification(Context context,
                                         DriverPushCore.SessionSnapshot snapshot,
                                         DriverCommunicationPolicy.Reference reference,
                                         DriverCommunicationResponse.Communication communication) {
        // Rechecks the session under the lock, so a logout or epoch change during the fetch
        // suppresses the notification.
        if (!isCurrent(context, snapshot)) return;
        FirebaseInstanceIdClass.ensureNotificationChannel(context);
        // The key serves as both the intent action and the notification tag. Distinct actions stop
        // PendingIntents that share request code 0 from overwriting each other's extras under
        // FLAG_UPDATE_CURRENT.
        String key = reference.key(snapshot.getEpoch());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, ActivitySplash.class).setAction(key)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(EXTRA_COMMUNICATION, reference.communicationId)
                        .putExtra(EXTRA_EVENT, reference.eventId)
                        .putExtra(EXTRA_DRIVER, reference.driverId)
                        .putExtra(EXTRA_EPOCH, snapshot.getEpoch()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, FirebaseInstanceIdClass.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_avexo)
                .setColor(ContextCompat.getColor(context, R.color.avexo_clay))
                .setContentTitle(communication.title)
                .setContentText(communication.body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(communication.body))
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true).setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Tag key and id 1 match the cancel calls in beforeSessionChange and prepare.
            manager.notify(key, 1, builder.build());
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
    }

    private static final class AndroidState
            implements DriverCommunicationCore.State {
        private final Context context;

        AndroidState(Context context) { this.context = context; }

        @Override public Object lock() { return SESSION_LOCK; }
        @Override public DriverPushCore.SessionSnapshot snapshot() {
            return DriverCommunicationRuntime.snapshot(context);
        }
        @Override public boolean allowed() {
            return DriverCommunicationRuntime.allowed(context);
        }
        @Override public boolean seen(String key) {
            // Only a positive value, written by markDisplayed, counts as seen; a pending negative
            // marker does not.
            return preferences(context).getLong(RECEIPT + key, 0L) > 0;
        }
        @Override public boolean prepare(String key) {
            SharedPreferences preferences = preferences(context);
            // An existing receipt, pending or displayed, is accepted without pruning.
            if (preferences.contains(RECEIPT + key)) return true;
            SharedPreferences.Editor editor = preferences.edit();
            long now = System.currentTimeMillis();
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            int retained = 0;
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (!entry.getKey().startsWith(RECEIPT)) continue;
                // Math.abs turns pending negative markers back into times, so they expire like
                // displayed ones. Values that are not longs get 0 and are removed.
                long timestamp = entry.getValue() instanceof Long
                        ? Math.abs(((Long) entry.getValue()).longValue()) : 0L;
                // Removes entries with no time, a time in the future, or a time older than
                // RETENTION_MS.
                if (timestamp <= 0L || now < timestamp
                        || now - timestamp > RETENTION_MS) {
                    editor.remove(entry.getKey());
                    if (manager != null) {
                        manager.cancel(entry.getKey().substring(RECEIPT.length()), 1);
                    }
                } else retained++;
            }
            // Once the cap is reached, nothing is written and the caller is told the key could not
            // be prepared.
            if (retained >= MAX_RECEIPTS) return false;
            // The negative time marks the receipt as pending until markDisplayed stores a positive
            // one.
            return editor.putLong(RECEIPT + key, -now).commit();
        }
        @Override public boolean markDisplayed(String key) {
            return preferences(context).edit()
                    .putLong(RECEIPT + key, System.currentTimeMillis()).commit();
        }
    }
}
