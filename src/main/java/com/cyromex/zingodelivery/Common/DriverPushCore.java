/*
 * Coordinates driver push handling through injected gateways for session identity, push tokens,
 * the backend API, notification permission, local state and user-facing output. Each asynchronous
 * call first captures a SessionSnapshot, and its callback checks sessions.isCurrent against that
 * snapshot. Advancing the epoch on session creation, logout or permission loss therefore makes
 * late results from the earlier session be ignored or go unreported. Token sync registers a
 * validated token with the backend. Disabling advances the epoch, clears the local token, turns
 * backend notifications off and deletes the token. Incoming pushes and taps are verified with the
 * backend before a notification is shown or a mission opened.
 */
package com.cyromex.zingodelivery.Common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Framework-independent core of driver push handling. */
public final class DriverPushCore {
    public interface Completion { void complete(boolean success); }
    public interface DisableCompletion { void complete(SessionSnapshot nextSession, boolean cleanupConfirmed); }
    public interface TokenCallback { void complete(@Nullable String token); }

    /** Immutable identity captured before every asynchronous operation. */
    public static final class SessionSnapshot {
        private final long epoch;
        private final String driverId;
        private final String authToken;
        private final boolean loggedIn;
        private final Map<String, String> headers;

        /**
         * A null driver id or token becomes an empty string. Headers are copied into an
         * unmodifiable map, so later changes to the caller's map do not reach the snapshot.
         */
        public SessionSnapshot(long epoch, @Nullable String driverId, @Nullable String authToken,
                               boolean loggedIn, @Nullable Map<String, String> headers) {
            this.epoch = epoch;
            this.driverId = driverId == null ? "" : driverId;
            this.authToken = authToken == null ? "" : authToken;
            this.loggedIn = loggedIn;
            this.headers = Collections.unmodifiableMap(
                headers == null ? new HashMap<String, String>() : new HashMap<>(headers));
        }
        public long getEpoch() { return epoch; }
        @NonNull public String getDriverId() { return driverId; }
        @NonNull public String getAuthToken() { return authToken; }
        public boolean isLoggedIn() { return loggedIn; }
        /** Returns a copy of the captured headers. */
        @NonNull public Map<String, String> getHeaders() { return new HashMap<>(headers); }
    }

    public interface SessionGateway {
        SessionSnapshot snapshot();
        boolean isCurrent(SessionSnapshot snapshot);
        void advanceEpoch();
    }

    public interface TokenGateway {
        void getToken(SessionSnapshot snapshot, TokenCallback callback);
        void deleteToken(Completion callback);
    }

    public interface ApiGateway {
        void updateNotifications(SessionSnapshot snapshot, @Nullable String fcmToken,
                                 boolean enabled, Completion callback);
        void verifyMission(SessionSnapshot snapshot, String requestId, Completion callback);
    }

    public interface PermissionGateway { boolean notificationsAllowed(); }

    public interface StateStore {
        boolean reserveEvent(String eventId);
        void releaseEvent(String eventId);
        void clearEvents();
        void clearPendingTap();
        void savePendingTap(DriverPushPolicy.PushSignal signal);
        @Nullable DriverPushPolicy.PushSignal pendingTap();
        void saveToken(String token);
        void clearToken();
    }

    public interface OutputGateway {
        void showGenericNotification(DriverPushPolicy.PushSignal signal);
        void openMission(DriverPushPolicy.PushSignal signal);
        /** Reports a short, non-sensitive failure reason. */
        void retryableFailure(String redactedReason);
    }

    private final SessionGateway sessions;
    private final TokenGateway tokens;
    private final ApiGateway api;
    private final PermissionGateway permission;
    private final StateStore state;
    private final OutputGateway output;

    public DriverPushCore(SessionGateway sessions, TokenGateway tokens, ApiGateway api,
                          PermissionGateway permission, StateStore state, OutputGateway output) {
        this.sessions = sessions;
        this.tokens = tokens;
        this.api = api;
        this.permission = permission;
        this.state = state;
        this.output = output;
    }

    /** A new session advances the epoch and drops reserved events. */
    public void onSessionCreated() {
        sessions.advanceEpoch();
        state.clearEvents();
    }

    /** Registers the current push token for a logged-in session. */
    public void syncToken() {
        if (!permission.notificationsAllowed()) { disableForPermissionDenied(); return; }
        SessionSnapshot snapshot = sessions.snapshot();
        if (!snapshot.isLoggedIn()) return;
        // The callback registers against the snapshot taken here, so a token that arrives after
        // logout or a session change is dropped by registerCapturedToken.
        tokens.getToken(snapshot, token -> registerCapturedToken(snapshot, token));
    }

    /** A newly refreshed token inherits the same session and permission gates as a login sync. */
    public void onTokenRefreshed(@Nullable String freshToken) {
        if (!permission.notificationsAllowed()) { disableForPermissionDenied(); return; }
        SessionSnapshot snapshot = sessions.snapshot();
        if (!snapshot.isLoggedIn()) { state.clearToken(); return; }
        registerCapturedToken(snapshot, freshToken);
    }

    /** Permission revocation drops the local token and disables backend notifications. */
    public void disableForPermissionDenied() {
        disableCurrentSession(false, null);
    }

    /** Same as above, reporting whether the backend cleanup was confirmed. */
    public void disableForPermissionDenied(@Nullable DisableCompletion completion) {
        disableCurrentSession(false, completion);
    }

    /** Logout disables the session, drops the pending tap and clears reserved events. */
    public void onLogout() {
        disableCurrentSession(true, null);
        state.clearEvents();
    }

    /** Shows a generic notification only for a mission verified under the current session. */
    public void receive(@Nullable Map<String, String> data) {
        DriverPushPolicy.PushSignal signal = DriverPushPolicy.signalFrom(data);
        if (signal == null) return;
        if (!permission.notificationsAllowed()) { disableForPermissionDenied(); return; }
        SessionSnapshot snapshot = sessions.snapshot();
        // reserveEvent deduplicates deliveries: an event id that is already reserved and not
        // released stops here, before any backend call. Reservations last until releaseEvent, or
        // until clearEvents runs on session creation or logout.
        if (!snapshot.isLoggedIn() || !state.reserveEvent(signal.getEventId())) return;
        // A failed or stale verification, or one where permission was lost, releases the
        // reservation so a later delivery of the same event can try again. A shown notification
        // keeps its event reserved.
        api.verifyMission(snapshot, signal.getRequestId(), verified -> {
            // The session may have changed while verification was in flight; only a verified
            // mission for the same session with notifications still allowed is shown.
            if (verified && sessions.isCurrent(snapshot) && permission.notificationsAllowed()) {
                output.showGenericNotification(signal);
            }
            else state.releaseEvent(signal.getEventId());
        });
    }

    /** Taps received before login are saved until a session exists. */
    public void tap(@Nullable DriverPushPolicy.PushSignal signal) {
        if (signal == null) return;
        SessionSnapshot snapshot = sessions.snapshot();
        if (!snapshot.isLoggedIn()) {
            // Nothing is verified without a session; the signal waits in the state store until
            // resumePendingTap replays it.
            state.savePendingTap(signal);
            return;
        }
        verifyTap(snapshot, signal);
    }

    /** Replays a tap saved before login. */
    public void resumePendingTap() {
        DriverPushPolicy.PushSignal pending = state.pendingTap();
        // tap reads the session again, so if the driver is still logged out the same signal is
        // saved again instead of verified.
        if (pending != null) tap(pending);
    }

    private void registerCapturedToken(SessionSnapshot snapshot, @Nullable String freshToken) {
        // Both gates are checked again because the token may arrive after the session or
        // permission changed since the snapshot was captured.
        if (!sessions.isCurrent(snapshot) || !permission.notificationsAllowed()) return;
        if (!DriverPushPolicy.isValidToken(freshToken)) {
            state.clearToken();
            output.retryableFailure("token_invalid");
            return;
        }
        // The token is saved locally before the backend call. A failed registration reports
        // token_register only while the session is still current, and the saved token stays in
        // place.
        state.saveToken(freshToken);
        api.updateNotifications(snapshot, freshToken, true, success -> {
            if (sessions.isCurrent(snapshot) && !success) output.retryableFailure("token_register");
        });
    }

    private void disableCurrentSession(boolean logout, @Nullable DisableCompletion completion) {
        // previous is captured before the epoch advances, so the backend disable targets the old
        // session. next is captured after the advance, so callbacks tied to previous now fail
        // isCurrent.
        SessionSnapshot previous = sessions.snapshot();
        sessions.advanceEpoch();
        state.clearToken();
        if (logout) state.clearPendingTap();
        SessionSnapshot next = sessions.snapshot();
        // Only a previously logged-in session has a backend registration to turn off; otherwise
        // the completion reports false at once.
        if (previous.isLoggedIn()) {
            api.updateNotifications(previous, null, false, success -> {
                if (completion != null) {
                    // Cleanup counts as confirmed only when the backend call succeeded, no newer
                    // session has started since, and notifications are still not allowed. For
                    // example, a logout with permission granted, or a login before the callback
                    // returns, reports false.
                    completion.complete(next, success
                        && sessions.isCurrent(next)
                        && !permission.notificationsAllowed());
                }
            });
        } else if (completion != null) {
            completion.complete(next, false);
        }
        // deleteToken also runs for logged-out sessions, and its result is ignored.
        tokens.deleteToken(success -> { });
    }

    private void verifyTap(SessionSnapshot snapshot, DriverPushPolicy.PushSignal signal) {
        api.verifyMission(snapshot, signal.getRequestId(), accepted -> {
            // A stale verification returns without clearing the pending tap, so resumePendingTap
            // can still replay it.
            if (!sessions.isCurrent(snapshot)) return;
            if (!accepted) {
                // A rejected tap is dropped.
                state.clearPendingTap();
                return;
            }
            state.clearPendingTap();
            output.openMission(signal);
        });
    }
}
