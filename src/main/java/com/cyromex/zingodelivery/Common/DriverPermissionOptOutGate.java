/*
 * Tracks at most one pending notification opt-out attempt: begin records it only for a logged-in
 * session with a driver id and auth token, bind can point it at a newer snapshot, and complete
 * consumes it once and reports whether the opt-out should take effect. All methods synchronize on
 * the gate, so only the most recently begun attempt can be bound or completed, and reset discards
 * it.
 */
package com.cyromex.zingodelivery.Common;

/** Tracks a single pending notification opt-out attempt and the session it belongs to. */
public final class DriverPermissionOptOutGate {
    public static final class Attempt {
        private DriverPushCore.SessionSnapshot binding;

        private Attempt(DriverPushCore.SessionSnapshot initialBinding) {
            this.binding = initialBinding;
        }
    }

    private Attempt pending;

    public synchronized Attempt begin(DriverPushCore.SessionSnapshot snapshot, boolean alreadyDisabled) {
        if (alreadyDisabled || snapshot == null || !snapshot.isLoggedIn()
                || snapshot.getDriverId().isEmpty() || snapshot.getAuthToken().isEmpty()) return null;
        // While an attempt is pending for a session that sameSession matches, begin returns null
        // and keeps that attempt; a different session replaces it.
        if (pending != null && DriverCommunicationPolicy.sameSession(pending.binding, snapshot)) return null;
        pending = new Attempt(snapshot);
        return pending;
    }

    public synchronized void bind(Attempt attempt, DriverPushCore.SessionSnapshot binding) {
        if (attempt != null && pending == attempt) attempt.binding = binding;
    }

    public synchronized boolean complete(
            Attempt attempt,
            DriverPushCore.SessionSnapshot launch,
            DriverPushCore.SessionSnapshot current,
            boolean permissionGranted,
            boolean rulesAccepted) {
        if (attempt == null || pending != attempt) return false;
        // The attempt is cleared before the outcome is checked, so a denied or stale result still
        // frees the gate.
        pending = null;
        return !permissionGranted && rulesAccepted && current != null && current.isLoggedIn()
                && DriverCommunicationPolicy.sameSession(launch, current);
    }

    public synchronized void reset() {
        pending = null;
    }
}
