/*
 * Holds the per-stream state machine that decides whether location samples may be published. A
 * lease starts as a mission stream with background consent, a shift stream, or a visible-only
 * presence stream, and can later be extended to background or pulled back to foreground. Callers
 * feed it authorize results to keep the background grant fresh and call evaluate or canPublish
 * with the current session, permissions and clock. They also report visibility changes, and any of
 * these calls may stop the lease for good, recording the first StopReason. Every state-touching
 * method is synchronized on the lease, and backgroundEpoch lets later work detect that the grant
 * it began under has changed.
 */
package com.cyromex.zingodelivery.Common;

import com.cyromex.zingodelivery.Models.DriverLocationRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Tracks the authorization state of one location-reporting stream.
 */
public final class DriverTrackingLease {
    /**
     * A background grant lapses 90 s after its last verification, or after the background start if
     * it was never verified.
     */
    public static final long AUTHORIZATION_TTL_MS = 90_000L;
    /**
     * Reverification falls due every 30 s, well inside the 90 s lapse.
     */
    public static final long VERIFY_INTERVAL_MS = 30_000L;
    /**
     * With the next constant, freshFix accepts fixes up to 60 s old and up to 2 s ahead of now.
     */
    public static final long FIX_MAX_AGE_MS = 60_000L;
    public static final long FIX_MAX_FUTURE_MS = 2_000L;

    private final Session session;
    private final long startedAt;
    // A presence grant covers only the visible-Activity stream.
    private final boolean presenceConsent;

    /**
     * backgroundConsent lets the stream run in background; internalOnly is the shift's current
     * internal-only grant.
     */
    private boolean backgroundConsent, shiftRequested, activityVisible = true, internalOnly;
    /**
     * scopeSince and verifiedAt use -1 for no current grant. backgroundEpoch only increases, and
     * it changes whenever extension, restriction or a missionless authorize alters background
     * consent.
     */
    private long backgroundStartedAt, scopeSince = -1, verifiedAt = -1, backgroundEpoch;
    private Set<String> missionIds = Collections.emptySet();
    /**
     * Null while running; once set it is never cleared, so a stopped lease cannot restart.
     */
    private StopReason stopped;

    /**
     * A presence lease starts without background consent. The others have it from startedAt, which
     * also starts their TTL clock.
     */
    private DriverTrackingLease(Session session, long startedAt, boolean presenceOnly) {
        this.session = session;
        this.startedAt = startedAt;
        this.presenceConsent = presenceOnly;
        this.backgroundConsent = !presenceOnly;
        this.backgroundStartedAt = startedAt;
    }

    /**
     * Returns null unless the session is valid, every prerequisite holds and startedAt is
     * non-negative.
     */
    public static DriverTrackingLease begin(Session session, boolean locationPermission,
                                            boolean providerEnabled, boolean notificationsEnabled,
                                            boolean servicesAvailable, long startedAt) {
        return session == null || !session.valid() || !locationPermission
                || !providerEnabled || !notificationsEnabled || !servicesAvailable ||
                startedAt < 0 ? null : new DriverTrackingLease(session, startedAt, false);
    }

    /** Starts the explicitly enabled true-shift source, then still requires evaluate(). */
    public static DriverTrackingLease beginShift(Session session, boolean locationPermission,
                                                 boolean providerEnabled, boolean notificationsEnabled,
                                                 boolean servicesAvailable, long startedAt) {
        DriverTrackingLease lease = begin(session, locationPermission, providerEnabled,
                notificationsEnabled, servicesAvailable, startedAt);
        // The shift flag is set only when begin actually created a lease.
        if (lease != null) lease.shiftRequested = true;
        return lease;
    }

    /**
     * Opens only the visible presence stream; it has no background consent until it is
     * explicitly extended.
     */
    public static DriverTrackingLease beginPresence(Session session, boolean locationPermission,
                                                    boolean providerEnabled, boolean notificationsEnabled,
                                                    boolean servicesAvailable, long startedAt) {
        // Same gate as begin, but the lease gets presence consent and no background consent.
        return session == null || !session.valid() || !locationPermission
                || !providerEnabled || !notificationsEnabled || !servicesAvailable
                || startedAt < 0 ? null : new DriverTrackingLease(session, startedAt, true);
    }

    /**
     * Extends one current visible consent to a fresh background grant.
     * It never treats the earlier response as a shift or missionless authorization.
     */
    public synchronized boolean extendToMissionBackground(Session currentSession,
                                                          boolean locationPermission,
                                                          boolean providerEnabled,
                                                          boolean notificationsEnabled,
                                                          boolean servicesAvailable,
                                                          long now) {
        // evaluate runs only after the earlier checks pass, and a failing evaluate also stops the
        // lease. Disabled notifications or services refuse the extension like the other earlier
        // checks, leaving the lease as it is. A lease that already has background consent returns
        // false unchanged.
        if (!presenceConsent || !locationPermission || !providerEnabled || !activityVisible
                || !notificationsEnabled || !servicesAvailable
                || !evaluate(currentSession, locationPermission, providerEnabled, now)
                || backgroundConsent) return false;
        backgroundConsent = true;
        // The TTL clock restarts at now, and the mission set and verification are cleared. The
        // stream therefore cannot publish in background until authorize supplies a fresh grant,
        // and the epoch bump invalidates work tied to any earlier grant.
        backgroundStartedAt = now;
        missionIds = Collections.emptySet();
        verifiedAt = -1;
        backgroundEpoch++;
        return true;
    }

    /** Extends the same visible consent into a fresh background shift stream. */
    public synchronized boolean enterShift(Session currentSession,
                                           boolean locationPermission,
                                           boolean providerEnabled,
                                           boolean notificationsEnabled,
                                           boolean servicesAvailable,
                                           long now) {
        if (!extendToMissionBackground(currentSession, locationPermission, providerEnabled,
                notificationsEnabled, servicesAvailable, now)) return false;
        // shiftRequested is set only after a successful extension, so a refused call leaves a
        // plain presence lease.
        shiftRequested = true;
        return true;
    }

    /** Ends background ownership while preserving the still-visible presence stream. */
    public synchronized void restrictToForeground(StopReason reason) {
        // Shift, non-presence, hidden or already stopped leases are stopped with the given reason;
        // only a visible presence lease falls back to foreground-only.
        if (shiftRequested || !presenceConsent || !activityVisible || stopped != null) {
            stop(reason);
        } else {
            backgroundConsent = false;
            missionIds = Collections.emptySet();
            verifiedAt = -1;
            backgroundEpoch++;
        }
    }

    public synchronized Session session() { return session; }

    /** Adopts one authenticated scoped response, or rejects it. */
    public synchronized boolean authorize(Session responseSession, Session current,
                                          Set<String> authorizedMissionIds, long requestStartedAt) {
        // The request start time serves as both the verification time and the scope start.
        return authorize(responseSession, current, authorizedMissionIds, requestStartedAt, requestStartedAt);
    }

    public synchronized boolean authorize(Session responseSession, Session current,
                                          Set<String> authorizedMissionIds,
                                          long verifiedAt, long scopeSince) {
        // These overloads never grant internal-only presence.
        return authorize(responseSession, current, authorizedMissionIds, false,
                verifiedAt, scopeSince);
    }

    /**
     * For a shift, an empty mission set with the internal-only flag grants internal presence.
     * Outside a shift, an empty mission set revokes the background grant.
     */
    public synchronized boolean authorize(Session responseSession, Session current,
                                          Set<String> authorizedMissionIds,
                                          boolean authorizedInternalOnly,
                                          long verifiedAt, long scopeSince) {
        // Rejects a response from another login, or one for a lease that fails evaluate at
        // scopeSince, which may itself stop or suspend the lease. It also rejects when there is no
        // background consent, when the verification predates the current background start or the
        // last accepted one, or when scope trails verification by a full TTL. Example: background
        // started at 1,000 and last verified at 5,000; a response verified at 4,000 is refused.
        if (!session.same(responseSession)
                || !evaluate(current, true, true, scopeSince)
                || !backgroundConsent || verifiedAt < backgroundStartedAt
                || verifiedAt > scopeSince || scopeSince - verifiedAt >= AUTHORIZATION_TTL_MS
                || (this.verifiedAt >= 0 && verifiedAt < this.verifiedAt)) return false;
        // The set is validated whole before any state changes. More than 1,000 ids, or any id that
        // is not a positive decimal without leading zeros, refuses it.
        if (authorizedMissionIds == null || authorizedMissionIds.size() > 1_000) return false;
        for (String id : authorizedMissionIds) {
            if (id == null || !id.matches("[1-9][0-9]*")) return false;
        }
        if (shiftRequested) {
            // Internal-only counts only with an empty mission set; missions plus the flag still
            // make an ordinary mission grant.
            boolean operationsIdle = authorizedInternalOnly && authorizedMissionIds.isEmpty();
            // scopeSince moves only on the first grant or when the scope changes. Re-verifying the
            // same set keeps it, so sampleInScope keeps accepting fixes taken since the original
            // scope began.
            if (this.verifiedAt < 0 || internalOnly != operationsIdle
                    || !missionIds.equals(authorizedMissionIds)) {
                this.scopeSince = scopeSince;
            }
            internalOnly = operationsIdle;
        } else {
            if (authorizedMissionIds.isEmpty()) {
                // Missionless presence stays visible-only rather than a background stream.
                if (presenceConsent && activityVisible) {
                    // A visible presence lease keeps running without background and gets a new
                    // epoch; any other lease stops below.
                    backgroundConsent = false;
                    backgroundEpoch++;
                    missionIds = Collections.emptySet();
                    this.verifiedAt = -1;
                    return true;
                }
                // Returning false here means the lease is now stopped with NO_MISSIONS.
                stop(StopReason.NO_MISSIONS);
                return false;
            }
        }
        // A copy is stored so later changes to the caller's set cannot widen the grant.
        missionIds = Collections.unmodifiableSet(new HashSet<>(authorizedMissionIds));
        this.verifiedAt = verifiedAt;
        return true;
    }

    /** Stops the lease once the session, permission, provider or grant freshness fails. */
    public synchronized boolean evaluate(Session current, boolean locationPermission,
                                         boolean providerEnabled, long now) {
        // A stopped lease never revives; later calls return false without changing the reason.
        if (stopped != null) return false;
        // Checks run in a fixed order, and only the first failure is recorded as the reason.
        if (!session.same(current)) stop(StopReason.SESSION_CHANGED);
        else if (!locationPermission) stop(StopReason.PERMISSION_DENIED);
        else if (!providerEnabled) stop(StopReason.PROVIDER_DISABLED);
        else if (now < startedAt) stop(StopReason.AUTHORIZATION_EXPIRED);
        else if (backgroundConsent) {
            // Example: background started at 0 with no verification lapses at now 90,000; after a
            // verification at 50,000 it lapses at 140,000.
            long freshness = verifiedAt >= 0 ? verifiedAt : backgroundStartedAt;
            if (now - freshness >= AUTHORIZATION_TTL_MS) {
                // Expired background consent falls back to its still-visible presence state.
                if (shiftRequested) {
                    // Background frames fail closed, but the foreground shift remains alive.
                    suspendShiftGrant();
                } else {
                    // restrictToForeground stops the lease unless it is a visible presence lease.
                    restrictToForeground(StopReason.AUTHORIZATION_EXPIRED);
                }
            }
        }
        // A hidden non-shift presence lease without a ready background grant stops here, for
        // instance when it is hidden before any background grant.
        if (stopped == null && !shiftRequested && presenceConsent && !activityVisible
                && !backgroundReady()) {
            stop(StopReason.FOREGROUND_ENDED);
        }
        return stopped == null;
    }

    public synchronized boolean canPublish(Session current, boolean locationPermission,
                                           boolean providerEnabled, long now) {
        // evaluate runs first and may stop the lease. A non-shift presence lease publishes while
        // visible, and every other case needs a ready background grant.
        return evaluate(current, locationPermission, providerEnabled, now)
                // Presence-only is intentionally a visible-Activity stream. Shift/mission
                // streams may also use the current background grant.
                && (((!shiftRequested && presenceConsent && activityVisible)
                || backgroundReady()));
    }

    public synchronized boolean onVisibilityChanged(boolean visible, Session current, long now) {
        // Visibility is recorded before evaluate, so hiding a presence lease without a ready grant
        // stops it at once. Permission and provider are passed as granted here.
        activityVisible = visible;
        return evaluate(current, true, true, now);
    }

    public synchronized boolean verificationDue(long now) {
        if (stopped != null || !backgroundConsent) return false;
        // Example: verified at 10,000, reverification is due from 40,000, well before the lapse at
        // 100,000.
        return verifiedAt < 0 || now - verifiedAt >= VERIFY_INTERVAL_MS;
    }

    public synchronized long backgroundEpoch() { return backgroundEpoch; }

    /**
     * Checks an epoch captured earlier: any grant change in between, or a stop, makes this false.
     */
    public synchronized boolean isCurrentBackground(long epoch) {
        return stopped == null && backgroundConsent && backgroundEpoch == epoch;
    }

    public synchronized boolean hasBackgroundConsent() {
        return stopped == null && backgroundConsent;
    }

    public synchronized boolean backgroundReady() {
        // Requires a verified grant with missions or internal-only presence. stop and
        // suspendShiftGrant both reset verifiedAt, so either makes this false.
        return backgroundConsent && verifiedAt >= 0 && (!missionIds.isEmpty() || internalOnly);
    }

    public synchronized boolean isShift() { return shiftRequested; }

    /** True only for a shift whose current grant is internal-only. */
    public synchronized boolean isOperationsOnly() {
        return shiftRequested && backgroundReady() && internalOnly;
    }

    /** A mission/visible sample is in scope; a shift sample must be observed after scope began. */
    public synchronized boolean sampleInScope(long fixTime) {
        // Non-shift samples are always in scope; shift fixes must come strictly after the
        // scopeSince of a ready grant.
        return !shiftRequested || (backgroundReady() && scopeSince >= 0 && fixTime > scopeSince);
    }

    /** Keeps the shift alive while clearing its current grant. */
    public synchronized void suspendShiftGrant() {
        // Background consent and its start time stay, so a later authorize can restore the grant
        // without a new lease.
        if (!shiftRequested) return;
        missionIds = Collections.emptySet();
        internalOnly = false;
        scopeSince = -1;
        verifiedAt = -1;
    }

    public synchronized boolean isActivityVisible() { return activityVisible; }

    public synchronized void stop(StopReason reason) {
        // The first reason wins and later calls keep it; a null reason throws only on that first
        // call. Grant fields are cleared on every call.
        if (stopped == null) stopped = Objects.requireNonNull(reason);
        internalOnly = false;
        scopeSince = -1; verifiedAt = -1; missionIds = Collections.emptySet();
    }

    public synchronized boolean stopped() { return stopped != null; }

    public synchronized StopReason stopReason() { return stopped; }

    public synchronized int missionCount() { return missionIds.size(); }

    /**
     * Example with now 100,000: fix times 40,000 through 102,000 pass the time window, while
     * 39,999 and 102,001 do not. Coordinates and accuracy then go to
     * DriverLocationRequest.isUsableFix.
     */
    public static boolean freshFix(long fixTime, long now, double latitude,
                                   double longitude, double accuracyMeters) {
        return fixTime > 0 && now >= 0 && fixTime >= now - FIX_MAX_AGE_MS
                && fixTime <= now + FIX_MAX_FUTURE_MS
                && DriverLocationRequest.isUsableFix(latitude, longitude, accuracyMeters);
    }

    /**
     * Immutable login snapshot; a null id or token becomes empty, which makes the session invalid.
     */
    public static final class Session {
        private final String driverId, token;
        private final boolean loggedIn;

        public Session(String driverId, String token, boolean loggedIn) {
            this.driverId = driverId == null ? "" : driverId;
            this.token = token == null ? "" : token;
            this.loggedIn = loggedIn;
        }

        public boolean valid() {
            // The driver id must be a positive decimal without leading zeros, and the token must
            // be non-empty.
            return loggedIn && driverId.matches("[1-9][0-9]*") && !token.isEmpty();
        }

        public boolean same(Session other) {
            // Two invalid sessions never match, even when their fields are equal.
            return other != null && valid() && other.valid() && driverId.equals(other.driverId)
                    && token.equals(other.token);
        }

        /**
         * Uses the authId and authToken keys that DriverSessionResponseGuard compares; each call
         * returns a new map.
         */
        public Map<String, String> headers() {
            Map<String, String> value = new HashMap<>();
            value.put("authId", driverId);
            value.put("authToken", token);
            return value;
        }

        /**
         * Keeps the id and token out of logs and string concatenation.
         */
        @Override public String toString() { return "DriverTrackingSession[redacted]"; }
    }

    /**
     * Only the first reason passed to stop is kept and reported by stopReason.
     */
    public enum StopReason {
        ASSIGNMENT_RELEASE, USER_STOP, NO_MISSIONS, SESSION_CHANGED, PERMISSION_DENIED,
        NOTIFICATIONS_DISABLED, PROVIDER_DISABLED, AUTHORIZATION_EXPIRED, AUTH_REJECTED,
        INVALID_CONTEXT, NO_FRESH_FIX, SERVICE_STOPPED, FOREGROUND_ENDED
    }
}
