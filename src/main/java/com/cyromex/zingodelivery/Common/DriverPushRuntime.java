/*
 * Wires Firebase Cloud Messaging into the driver session: it syncs or withdraws the device token,
 * tracks notification permission, runs queued mission pushes and routes notification taps. Entry
 * points build a short-lived DriverPushCore through core(), giving it an AndroidState that keeps
 * the session epoch, token, processed event IDs and pending tap in one private preferences file.
 * Incoming data messages are checked, stamped with the session epoch and enqueued. The queued work
 * later verifies the mission against the API, re-checks the session and posts a notification.
 * Tapping it sends the same extras back through handleTapIntent or captureLoggedOutTap. Static
 * serial queues, STATE_LOCK and SESSION_LOCK keep token, update and preference read-modify-write
 * steps in order across the many instances.
 */
package com.cyromex.zingodelivery.Common;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.RequestDetailPojo;
import com.cyromex.zingodelivery.Models.SuccessPojo;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.ActivitySplash;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Android adapter for driver push messaging: token sync, notification permission
 * opt-out, queued mission notifications and notification taps.
 */
public final class DriverPushRuntime {

    /**
     * Request code passed to ActivityCompat.requestPermissions when asking for POST_NOTIFICATIONS;
     * the result arrives with this same code.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST = 621;

    /**
     * Receives the request ID and event ID of a tapped mission; handleTapIntent calls it only when
     * it was given a non-null opener.
     */
    public interface MissionOpener {

        void open(String requestId, String eventId);
    }

    /**
     * Delegates to isMessagingEnabled; the context argument is not consulted.
     */
    public static boolean isQaEnabled(Context context) {
        return isMessagingEnabled(context);
    }

    /**
     * Asks DriverRuntimeCapabilities.messaging with two enabling flags, the configured project ID
     * and the ID of the running Firebase app, which is null if Firebase is not initialised.
     */
    public static boolean isMessagingEnabled(Context context) {
        return DriverRuntimeCapabilities.messaging(
                true,
                true,
                "your-firebase-project-id",
                firebaseProjectId());
    }

    /**
     * Same gate as isMessagingEnabled, used by the message, queue and tap paths.
     */
    public static boolean isDispatchEnabled(Context context) {
        return isMessagingEnabled(context);
    }

    /**
     * Compares the configured project ID with the running Firebase app's ID; used by deleteToken.
     */
    private static boolean projectMatches() {
        return DriverRuntimeCapabilities.projectMatches(
                "your-firebase-project-id",
                firebaseProjectId());
    }

    /**
     * Turns off FCM auto-init so a token only comes from explicit token operations. getInstance
     * throws IllegalStateException when Firebase is not initialised, and that case is ignored.
     * With messaging disabled, the logout path runs so any earlier registration is torn down.
     */
    public static void configure(Context context) {
        try { FirebaseMessaging.getInstance().setAutoInitEnabled(false); }
        catch (IllegalStateException ignored) { }
        if (!isMessagingEnabled(context)) core(context, noOutput()).onLogout();
    }

    /**
     * Clears any recorded permission opt-out first, so a denial in the new session can trigger a
     * fresh opt-out, then lets the core start the session.
     */
    public static void onSessionCreated(Context context) {
        if (!isQaEnabled(context)) return;
        resetPermissionDisable(context);
        core(context, noOutput()).onSessionCreated();
    }

    /**
     * Resets the opt-out state before the core's logout work, and always returns true.
     */
    public static boolean beforeLogout(Context context) {
        resetPermissionDisable(context);
        core(context, noOutput()).onLogout();
        return true;
    }

    /**
     * Runs on each authenticated activity. If notifications are allowed, it clears the opt-out and
     * syncs the token. Otherwise it sends a one-time disable and, on API 33+, asks for
     * POST_NOTIFICATIONS at most once per install: KEY_PERMISSION_ASKED is written before the
     * request and is not cleared on logout.
     */
    public static void onAuthenticatedActivity(Activity activity) {
        if (!isQaEnabled(activity) || !new SessionManager(activity).isLoggedIn()) return;
        DriverPushCore core = core(activity, noOutput());
        if (notificationsAllowed(activity)) {
            resetPermissionDisable(activity);
            core.syncToken();
            return;
        }

        disableOnceForPermission(activity, core);
        SharedPreferences preferences = preferences(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !preferences.getBoolean(KEY_PERMISSION_ASKED, false)) {
            // commit() writes synchronously, so a resume that arrives while the dialog is up
            // already sees the flag and does not ask again.
            preferences.edit().putBoolean(KEY_PERMISSION_ASKED, true).commit();
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Handles the permission dialog result: granting clears the opt-out and syncs the token,
     * denying runs the one-time disable.
     */
    public static void onNotificationPermissionResult(Activity activity, boolean granted) {
        if (!isQaEnabled(activity)) return;
        DriverPushCore core = core(activity, noOutput());
        if (granted) {
            resetPermissionDisable(activity);
            core.syncToken();
        }
        else disableOnceForPermission(activity, core);
    }

    /**
     * Accepts a refreshed token only while notifications are allowed. Otherwise it treats the
     * refresh as a denial and disables instead of registering.
     */
    public static void onTokenRefreshed(Context context, String token) {
        if (!isQaEnabled(context)) return;
        DriverPushCore core = core(context, noOutput());
        if (!notificationsAllowed(context)) disableOnceForPermission(context, core);
        else {
            resetPermissionDisable(context);
            core.onTokenRefreshed(token);
        }
    }

    /**
     * Turns an FCM data payload into a PushSignal. It stops silently on a malformed payload or a
     * logged-out session, and otherwise enqueues background work. The epoch and receive time are
     * captured now, so the queued work can later reject the message if the session changed or too
     * much time passed.
     */
    public static void onMessageReceived(Context context, Map<String, String> data) {
        if (!isDispatchEnabled(context)) return;
        DriverPushPolicy.PushSignal signal = DriverPushPolicy.signalFrom(data);
        if (signal == null) return;
        Context applicationContext = context.getApplicationContext();
        DriverPushCore.SessionSnapshot snapshot = new AndroidState(applicationContext).snapshot();
        if (!snapshot.isLoggedIn()) return;
        DriverPushBackgroundWorker.enqueue(applicationContext, snapshot.getEpoch(),
                System.currentTimeMillis(), signal);
    }

    /**
     * Tells the caller of executeQueuedMessage whether the work finished, should run again, or
     * should be abandoned.
     */
    enum QueuedMessageResult {
        COMPLETED,
        RETRYABLE,
        DROPPED
    }

    /**
     * Runs on a background thread because it calls execute() synchronously. The event ID is
     * reserved before the network call, so a duplicate push is refused. Every path except
     * COMPLETED releases it again, so a retry can reserve it later. For example, an HTTP 503
     * releases the event and returns RETRYABLE, a 404 releases it and returns DROPPED, and a
     * verified mission keeps the reservation and posts the notification.
     */
    static QueuedMessageResult executeQueuedMessage(Context context, long requiredEpoch,
                                                    long enqueuedAtMillis,
                                                    DriverPushPolicy.PushSignal signal) {
        Context applicationContext = context.getApplicationContext();
        if (!isDispatchEnabled(applicationContext) || signal == null) return QueuedMessageResult.DROPPED;
        AndroidState state = new AndroidState(applicationContext);
        DriverPushCore.SessionSnapshot session = state.snapshot();
        // Drops work from an older epoch, stale work or work for a logged-out session, as judged
        // by DriverPushWorkPolicy, and also drops it when notifications are blocked.
        if (!DriverPushWorkPolicy.canExecute(requiredEpoch, enqueuedAtMillis,
                System.currentTimeMillis(), session) || !notificationsAllowed(applicationContext)) {
            return QueuedMessageResult.DROPPED;
        }
        // Reservation failing means this event ID is already held, so the message is dropped
        // without any network call.
        if (!state.reserveEvent(signal.getEventId())) return QueuedMessageResult.DROPPED;
        try {
            APIInterface api = APIClient.getClient().create(APIInterface.class);
            Map<String, String> parameters = new HashMap<>();
            parameters.put(CONST.Params.request_id, signal.getRequestId());
            Response<RequestDetailPojo> response = api.getRequestDetail(session.getHeaders(), parameters).execute();
            if (!response.isSuccessful()) {
                state.releaseEvent(signal.getEventId());
                // Server errors (5xx) may pass, so they are retried; client errors such as 401 or
                // 404 will not change and are dropped.
                return response.code() >= 500
                        ? QueuedMessageResult.RETRYABLE
                        : QueuedMessageResult.DROPPED;
            }
            // Posts only when the detail status marks a real mission whose returned request ID
            // matches the pushed one, as DriverPushPolicy judges.
            if (response.body() != null
                    && DriverPushPolicy.isVerifiedMission(response.body().getStatus(),
                    signal.getRequestId(), response.body().getRequestId())) {
                // The blocking request may have spanned a logout, re-login or permission change,
                // so the session, age and permission are checked again before posting.
                DriverPushCore.SessionSnapshot current = state.snapshot();
                if (!state.isCurrent(session)
                        || !DriverPushWorkPolicy.canExecute(requiredEpoch, enqueuedAtMillis,
                        System.currentTimeMillis(), current)
                        || !notificationsAllowed(applicationContext)) {
                    state.releaseEvent(signal.getEventId());
                    return QueuedMessageResult.DROPPED;
                }
                // Notification text is derived from the mission's scheduled date and time relative
                // to now.
                notificationOutput(applicationContext, DriverPushText.of(
                        response.body().getScheduledAt(),
                        response.body().getScheduledTime(),
                        System.currentTimeMillis())).showGenericNotification(signal);
                return QueuedMessageResult.COMPLETED;
            }
            state.releaseEvent(signal.getEventId());
            return QueuedMessageResult.DROPPED;
        } catch (IOException | RuntimeException error) {
            state.releaseEvent(signal.getEventId());
            return QueuedMessageResult.RETRYABLE;
        }
    }

    /**
     * Handles a tap that arrives while logged out. Returns false when dispatch is off, the intent
     * is null or a session exists, so normal handling goes on. A valid signal is handed to a core
     * with no output and the extras are removed. Mission extras that do not form a valid signal
     * still return true, but those extras are left on the intent.
     */
    public static boolean captureLoggedOutTap(Context context, Intent intent) {
        if (!isDispatchEnabled(context) || intent == null) return false;
        if (new SessionManager(context.getApplicationContext()).isLoggedIn()) return false;
        DriverPushPolicy.PushSignal signal = signalFromIntent(intent);
        if (signal == null) return hasMissionExtra(intent);
        core(context, noOutput()).tap(signal);
        clearMissionExtras(intent);
        return true;
    }

    /**
     * Extras are cleared before tapping, so a recreated activity holding the same intent does not
     * replay the mission. Malformed mission extras are consumed and return true. When the intent
     * carries no mission, a previously saved tap is resumed through the opener and false is
     * returned.
     */
    public static boolean handleTapIntent(Activity activity, Intent intent, MissionOpener opener) {
        if (!isDispatchEnabled(activity)) return false;
        DriverPushCore core = core(activity, navigationOutput(opener));
        DriverPushPolicy.PushSignal signal = signalFromIntent(intent);
        if (signal != null) {
            clearMissionExtras(intent);
            core.tap(signal);
            return true;
        }
        if (hasMissionExtra(intent)) {
            clearMissionExtras(intent);
            return true;
        }
        core.resumePendingTap();
        return false;
    }

    /**
     * A null or empty login token counts as valid, since there is nothing to register; only a
     * non-empty value is checked by DriverPushPolicy.
     */
    public static boolean isValidLoginToken(String token) {
        return token == null || token.isEmpty() || DriverPushPolicy.isValidToken(token);
    }

    /**
     * Builds a fresh core for each entry point, sharing one AndroidState as state store and
     * session gateway. The token-operation guard re-checks messaging, permission and session
     * currency when each queued token task runs. The static TOKEN_QUEUE keeps tasks in order
     * across core instances.
     */
    private static DriverPushCore core(Context context, DriverPushCore.OutputGateway output) {
        Context application = context.getApplicationContext();
        AndroidState state = new AndroidState(application);
        return new DriverPushCore(state,
                new DriverPushTokenOperations(TOKEN_QUEUE, session -> isQaEnabled(application)
                        && notificationsAllowed(application) && state.isCurrent(session),
                        new FirebaseSdkGateway(application)),
                new AndroidApiGateway(application, state), () -> notificationsAllowed(application),
                state, output);
    }

    /**
     * Sends at most one notification disable per session denial, under SESSION_LOCK. begin returns
     * null when the gate or the persisted KEY_PERMISSION_DISABLED flag shows no new attempt is
     * needed. The completion callback takes the same lock again; Java monitors are reentrant, so a
     * callback on this thread does not deadlock. The flag is persisted only when complete approves
     * the result.
     */
    private static void disableOnceForPermission(Context context, DriverPushCore core) {
        Context application = context.getApplicationContext();
        synchronized (DriverCommunicationRuntime.SESSION_LOCK) {
        AndroidState state = new AndroidState(application);
        SharedPreferences preferences = preferences(application);
        DriverPermissionOptOutGate.Attempt attempt = PERMISSION_OPT_OUT.begin(
                state.snapshot(), preferences.getBoolean(KEY_PERMISSION_DISABLED, false));
        if (attempt == null) return;
        try {
            core.disableForPermissionDenied((session, success) -> {
                synchronized (DriverCommunicationRuntime.SESSION_LOCK) {
                    if (PERMISSION_OPT_OUT.complete(attempt, session, state.snapshot(),
                            notificationsAllowed(application), success)) {
                        preferences.edit().putBoolean(KEY_PERMISSION_DISABLED, true).commit();
                    }
                }
            });
            // Binds the attempt to the session as it stands once the disable call has been issued.
            PERMISSION_OPT_OUT.bind(attempt, state.snapshot());
        } catch (RuntimeException error) {
            // A synchronous failure marks the attempt unsuccessful and leaves the flag unset, so a
            // later authenticated resume tries again.
            PERMISSION_OPT_OUT.complete(attempt, null, state.snapshot(), false, false);
            Log.w(TAG, "Notification opt-out will retry on a later authenticated resume");
        }
        }
    }

    /**
     * Clears both the in-memory gate and the persisted flag under the same lock as
     * disableOnceForPermission, so a reset cannot interleave with a completing attempt.
     */
    private static void resetPermissionDisable(Context context) {
        synchronized (DriverCommunicationRuntime.SESSION_LOCK) {
            PERMISSION_OPT_OUT.reset();
            preferences(context).edit().putBoolean(KEY_PERMISSION_DISABLED, false).commit();
        }
    }

    /**
     * Combines the runtime permission, the app-level notification switch and the state of the
     * missions channel that notifications are posted on. Below API 33 the permission counts as
     * granted; below API 26 there are no channels, so both channel flags stay false.
     * DriverNotificationPermissionPolicy makes the final decision.
     */
    static boolean notificationsAllowed(Context context) {
        boolean requiresPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        boolean permissionGranted = !requiresPermission || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean channelExists = false;
        boolean channelImportanceNone = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager == null
                    ? null : manager.getNotificationChannel(FirebaseInstanceIdClass.NOTIFICATION_CHANNEL_ID);
            channelExists = channel != null;
            channelImportanceNone = channel != null
                    && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        }
        return DriverNotificationPermissionPolicy.isAllowed(requiresPermission,
                permissionGranted, notificationsEnabled, channelExists, channelImportanceNone);
    }

    /**
     * Returns null instead of throwing when no default FirebaseApp has been initialised.
     */
    private static String firebaseProjectId() {
        try {
            return FirebaseApp.getInstance().getOptions().getProjectId();
        } catch (IllegalStateException error) {
            return null;
        }
    }

    /**
     * Always opens the application context's copy, so every caller shares one file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Detects mission-related extras even when they are too malformed to form a signal.
     */
    private static boolean hasMissionExtra(Intent intent) {
        return intent != null && (intent.hasExtra(CONST.Params.request_id) || intent.hasExtra("order_id"));
    }

    /**
     * Reads the extras that showGenericNotification writes. Falls back to order_id when request_id
     * is missing or blank, then lets DriverPushPolicy validate the three fields or return null.
     */
    private static DriverPushPolicy.PushSignal signalFromIntent(Intent intent) {
        if (intent == null) return null;
        String requestId = intent.getStringExtra(CONST.Params.request_id);
        if (requestId == null || requestId.trim().isEmpty()) {
            requestId = intent.getStringExtra("order_id");
        }
        return DriverPushPolicy.signalFromTrustedFields(requestId,
                intent.getStringExtra("event_id"),
                intent.getStringExtra("deduplication_key"));
    }

    /**
     * Removes every extra this class writes onto a tap intent, plus order_id, so the same intent
     * is not handled twice.
     */
    private static void clearMissionExtras(Intent intent) {
        if (intent == null) return;
        intent.removeExtra(CONST.Params.request_id);
        intent.removeExtra("order_id");
        intent.removeExtra("event_id");
        intent.removeExtra("deduplication_key");
        intent.removeExtra("source");
        intent.removeExtra("data_only");
        intent.removeExtra("channel_id");
    }

    /**
     * Builds the output used only by the queued-message path. A null text falls back to
     * DriverPushText.DEFAULT, and openMission does nothing.
     */
    private static DriverPushCore.OutputGateway notificationOutput(Context context, DriverPushText text) {
        Context appContext = context.getApplicationContext();
        DriverPushText notificationText = text == null ? DriverPushText.DEFAULT : text;
        return new DriverPushCore.OutputGateway() {
            @Override
            public void openMission(DriverPushPolicy.PushSignal signal) {
            }

            @Override
            public void showGenericNotification(DriverPushPolicy.PushSignal signal) {
                // Each extra set here is read back by signalFromIntent when the notification is
                // tapped.
                FirebaseInstanceIdClass.ensureNotificationChannel(appContext);
                Intent intent = new Intent(appContext, ActivitySplash.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(CONST.Params.request_id, signal.getRequestId())
                        .putExtra("event_id", signal.getEventId())
                        .putExtra("deduplication_key", signal.getDeduplicationKey())
                        .putExtra("source", DriverPushPolicy.SOURCE)
                        .putExtra("data_only", "1")
                        .putExtra("channel_id", DriverPushPolicy.CHANNEL_ID)
                        .putExtra("STATUS", "2");
                // notificationId serves as both the PendingIntent request code and the
                // notification ID. Different signals therefore keep separate intents, while a
                // repeated ID replaces the earlier notification. FLAG_UPDATE_CURRENT refreshes the
                // extras in that case.
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext,
                        signal.notificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext,
                        FirebaseInstanceIdClass.NOTIFICATION_CHANNEL_ID)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(appContext, R.color.avexo_clay))
                        .setContentTitle(notificationText.title)
                        .setContentText(notificationText.body)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_notification_avexo)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText.body));
                NotificationManager manager = (NotificationManager)
                        appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Permission is checked once more right before posting, since it can be revoked
                // while the notification is being built.
                if (manager != null && notificationsAllowed(appContext)) {
                    manager.notify(signal.notificationId(), builder.build());
                }
            }

            @Override
            public void retryableFailure(String message) {
                Log.w(TAG, "FCM QA operation will retry opportunistically: " + message);
            }
        };
    }

    /**
     * Output for tap handling: openMission goes to the opener and notifications are never shown. A
     * null opener turns it into noOutput.
     */
    private static DriverPushCore.OutputGateway navigationOutput(MissionOpener opener) {
        return new DriverPushCore.OutputGateway() {
            @Override
            public void showGenericNotification(DriverPushPolicy.PushSignal signal) { }

            @Override
            public void openMission(DriverPushPolicy.PushSignal signal) {
                if (opener != null) opener.open(signal.getRequestId(), signal.getEventId());
            }

            @Override
            public void retryableFailure(String message) {
                Log.w(TAG, "FCM QA operation will retry opportunistically: " + message);
            }
        };
    }

    private static DriverPushCore.OutputGateway noOutput() {
        return navigationOutput(null);
    }

    /**
     * Adapts the FirebaseMessaging singleton to the token operations. Token fetch and deletion
     * finish asynchronously through Task listeners.
     */
    private static final class FirebaseSdkGateway
            implements DriverPushTokenOperations.SdkGateway {
        private final Context context;

        FirebaseSdkGateway(Context context) {
            this.context = context;
        }

        @Override
        public void setAutoInitEnabled(boolean enabled) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);
        }

        @Override
        public void getToken(DriverPushCore.TokenCallback callback) {
            // A failed fetch reports null instead of an exception.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
                    callback.complete(task.isSuccessful() ? task.getResult() : null));
        }

        /**
         * Deletes the token only when the running project matches the configured one, or matches
         * the project recorded when the token was last bound. Otherwise it reports failure without
         * touching Firebase.
         */
        @Override
        public void deleteToken(DriverPushCore.Completion completion) {
            String boundProjectId = preferences(context).getString(KEY_BOUND_PROJECT_ID, "");
            if (!projectMatches()
                    && !DriverRuntimeCapabilities.projectMatches(
                    boundProjectId, firebaseProjectId())) {
                completion.complete(false);
                return;
            }

            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(
                    task -> completion.complete(task.isSuccessful()));
        }
    }

    /**
     * Stores push state in the private preferences file and reads the session through
     * SessionManager. Many instances are created, so the static STATE_LOCK guards the
     * read-modify-write steps.
     */
    private static final class AndroidState
            implements DriverPushCore.SessionGateway, DriverPushCore.StateStore {
        private final Context context;
        private final SharedPreferences preferences;

        private AndroidState(Context context) {
            this.context = context;
            this.preferences = DriverPushRuntime.preferences(context);
        }

        @Override
        public DriverPushCore.SessionSnapshot snapshot() {
            SessionManager session = new SessionManager(context);
            Map<String, String> header = session.getHeader();
            return new DriverPushCore.SessionSnapshot(
                    preferences.getLong(KEY_EPOCH, 0),
                    header.get("authId"),
                    header.get("authToken"),
                    session.isLoggedIn(), header);
        }

        @Override
        public boolean isCurrent(DriverPushCore.SessionSnapshot snapshot) {
            DriverPushCore.SessionSnapshot current = snapshot();
            return current.getEpoch() == snapshot.getEpoch()
                    && current.isLoggedIn() == snapshot.isLoggedIn()
                    && Objects.equals(current.getDriverId(), snapshot.getDriverId())
                    && Objects.equals(current.getAuthToken(), snapshot.getAuthToken());
        }

        @Override
        public void advanceEpoch() {
            synchronized (STATE_LOCK) {
                long next = preferences.getLong(KEY_EPOCH, 0) + 1;
                preferences.edit().putLong(KEY_EPOCH, next > 0 ? next : 1).commit();
            }
        }

        @Override
        public void saveToken(String token) {
            preferences.edit().putString(KEY_TOKEN, token).commit();
            new SessionManager(context).saveDeviceToken(token);
        }

        @Override
        public void clearToken() {
            preferences.edit().remove(KEY_TOKEN).commit();
            new SessionManager(context).saveDeviceToken("");
        }

        @Override
        public boolean reserveEvent(String eventId) {
            synchronized (STATE_LOCK) {
                BoundedEventHistory.Reservation reservation = BoundedEventHistory.reserve(
                        preferences.getString(KEY_EVENTS, ""), eventId, MAX_EVENT_IDS);
                if (reservation.isAccepted()) {
                    preferences.edit().putString(KEY_EVENTS, reservation.getSerialized()).commit();
                }
                return reservation.isAccepted();
            }
        }

        @Override
        public void releaseEvent(String eventId) {
            synchronized (STATE_LOCK) {
                String updated = BoundedEventHistory.release(
                        preferences.getString(KEY_EVENTS, ""), eventId);
                preferences.edit().putString(KEY_EVENTS, updated).commit();
            }
        }

        @Override
        public void clearEvents() {
            preferences.edit().remove(KEY_EVENTS).commit();
        }

        @Override
        public void savePendingTap(DriverPushPolicy.PushSignal signal) {
            preferences.edit()
                    .putString(KEY_PENDING_REQUEST, signal.getRequestId())
                    .putString(KEY_PENDING_EVENT, signal.getEventId())
                    .putString(KEY_PENDING_DEDUP, signal.getDeduplicationKey())
                    .commit();
        }

        @Override
        public DriverPushPolicy.PushSignal pendingTap() {
            return DriverPushPolicy.signalFromTrustedFields(
                    preferences.getString(KEY_PENDING_REQUEST, null),
                    preferences.getString(KEY_PENDING_EVENT, null),
                    preferences.getString(KEY_PENDING_DEDUP, null));
        }

        @Override
        public void clearPendingTap() {
            preferences.edit().remove(KEY_PENDING_REQUEST).remove(KEY_PENDING_EVENT)
                    .remove(KEY_PENDING_DEDUP).commit();
        }
    }

    /**
     * Sends notification-binding updates and mission checks to the backend using the snapshot's
     * headers.
     */
    private static final class AndroidApiGateway
            implements DriverPushCore.ApiGateway {
        private final Context context;
        private final DriverPushCore.SessionGateway sessions;

        private AndroidApiGateway(Context context, DriverPushCore.SessionGateway sessions) {
            this.context = context;
            this.sessions = sessions;
        }

        @Override
        public void updateNotifications(DriverPushCore.SessionSnapshot session, String tokenOrNull,
                                        boolean enabled, DriverPushCore.Completion completion) {
            Map<String, String> headers = session.getHeaders();
            API_UPDATE_QUEUE.enqueue(afterUpdate -> {
                if (enabled && (!isQaEnabled(context) || !notificationsAllowed(context)
                        || !sessions.isCurrent(session)
                        || !DriverPushPolicy.isValidToken(tokenOrNull))) {
                    completion.complete(false);
                    afterUpdate.run();
                    return;
                }

                if (!enabled && !isMessagingEnabled(context)) {
                    // With messaging off, a disable call is only sent for a binding
                    // recorded against this origin and Firebase project.
                    String boundOrigin = preferences(context).getString(
                            KEY_BOUND_ORIGIN, "");
                    String boundProjectId = preferences(context).getString(
                            KEY_BOUND_PROJECT_ID, "");
                    if (!"https://api.driver-app.example/api/providerApi/".equals(boundOrigin)
                            || !DriverRuntimeCapabilities.projectMatches(
                            boundProjectId, firebaseProjectId())) {
                        completion.complete(false);
                        afterUpdate.run();
                        return;
                    }
                }

                try {
                    APIClient.getMutationClient()
                            .create(APIInterface.class)
                            .updateDeviceToken(headers, tokenOrNull, "android", enabled)
                            .enqueue(new Callback<SuccessPojo>() {
                                @Override
                                public void onResponse(Call<SuccessPojo> call,
                                                       Response<SuccessPojo> response) {
                                    try {
                                        // A successful enable for the current session records
                                        // the binding; the queue continues afterwards.
                                        boolean success = response.isSuccessful()
                                                && response.body() != null
                                                && response.body().getStatus();
                                        // A successful enable for a still-current session reports
                                        // the result of commit(), which records the origin and
                                        // project now bound. Other successes, including disables,
                                        // report plain success and leave the recorded binding
                                        // untouched.
                                        completion.complete(success && enabled
                                                && sessions.isCurrent(session)
                                                ? preferences(context).edit()
                                                    .putString(KEY_BOUND_ORIGIN,
                                                            "https://api.driver-app.example/api/providerApi/")
                                                    .putString(KEY_BOUND_PROJECT_ID,
                                                            "your-firebase-project-id")
                                                    .commit()
                                                : success);
                                    } finally {
                                        afterUpdate.run();
                                    }
                                }

                                @Override
                                public void onFailure(Call<SuccessPojo> call, Throwable throwable) {
                                    try {
                                        completion.complete(false);
                                    } finally {
                                        afterUpdate.run();
                                    }
                                }
                            });
                } catch (RuntimeException error) {
                    completion.complete(false);
                    afterUpdate.run();
                }
            });
        }

        @Override
        public void verifyMission(DriverPushCore.SessionSnapshot session, String requestId,
                                  DriverPushCore.Completion completion) {
            APIInterface api = APIClient.getClient().create(APIInterface.class);
            Map<String, String> parameters = new HashMap<>();
            parameters.put(CONST.Params.request_id, requestId);
            api.getRequestDetail(session.getHeaders(), parameters).enqueue(new Callback<RequestDetailPojo>() {
                @Override
                public void onResponse(Call<RequestDetailPojo> call,
                                       Response<RequestDetailPojo> response) {
                    completion.complete(response.isSuccessful() && response.body() != null
                            && DriverPushPolicy.isVerifiedMission(response.body().getStatus(),
                            requestId, response.body().getRequestId()));
                }

                @Override
                public void onFailure(Call<RequestDetailPojo> call, Throwable throwable) {
                    completion.complete(false);
                }
            });
        }
    }

    /**
     * Log tag used for the retry and opt-out warnings.
     */
    private static final String TAG = "DriverPush";
    /**
     * Name of the private preferences file that holds all the keys below.
     */
    private static final String PREFS = "avexo_driver_push";
    private static final String KEY_EPOCH = "session_epoch";
    private static final String KEY_TOKEN = "registered_token";
    private static final String KEY_EVENTS = "event_ids";
    private static final String KEY_PENDING_REQUEST = "pending_request";
    private static final String KEY_PENDING_EVENT = "pending_event";
    private static final String KEY_PENDING_DEDUP = "pending_dedup";
    /**
     * Set once the notification permission has been requested; it is never cleared, so the system
     * dialog is asked for at most once.
     */
    private static final String KEY_PERMISSION_ASKED = "permission_asked";
    /**
     * The origin and project recorded by the last successful enable, used to decide whether a
     * later disable or token deletion applies.
     */
    private static final String KEY_BOUND_ORIGIN = "binding_origin";
    private static final String KEY_BOUND_PROJECT_ID = "binding_project";
    /**
     * Persisted confirmation that the permission-denied disable succeeded for the session, so it
     * is not sent again.
     */
    private static final String KEY_PERMISSION_DISABLED = "permission_disabled_confirmed";
    /**
     * Bound passed to BoundedEventHistory when reserving event IDs.
     */
    private static final int MAX_EVENT_IDS = 64;
    private static final Object STATE_LOCK = new Object();
    /**
     * Two separate queues: one keeps token operations in order across core instances, the other
     * keeps backend binding updates in order.
     */
    private static final SerialAsyncQueue TOKEN_QUEUE = new SerialAsyncQueue();
    private static final SerialAsyncQueue API_UPDATE_QUEUE = new SerialAsyncQueue();
    /**
     * One process-wide gate, so opt-out attempts from different entry points see each other.
     */
    private static final DriverPermissionOptOutGate PERMISSION_OPT_OUT =
            new DriverPermissionOptOutGate();

    private DriverPushRuntime() { }
}
