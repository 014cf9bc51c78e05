/*
 * Tracks which location sources the driver tracker asked for, which it actually subscribed, and
 * when the last accepted fix arrived, so callers can keep subscriptions in step with changing
 * eligibility. reconcile compares the requested set with the last attempted one and calls the
 * Registration only when they differ. acceptFix checks each fix against the subscribed set and the
 * last fix time. timedOut measures silence from the last fix, or from when listening began if no
 * fix has arrived. pause resets everything so the next reconcile starts fresh, while stop is
 * permanent and turns later calls into no-ops or negative answers.
 */
package com.cyromex.zingodelivery.Common;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Source-reconciliation state for driver location callbacks: which providers are subscribed,
 * which fixes are accepted, and whether fixes have stopped arriving in time.
 */
public final class DriverLocationAcquisition {
    /**
     * Sixty-second window used both as the maximum age of a fix's event time and as the silence
     * limit in timedOut.
     */
    private static final long LIVE_WINDOW_MS = 60000L;

    public enum Source {
        GPS("gps"),
        NETWORK("network");

        private final String providerName;

        Source(String providerName) {
            this.providerName = providerName;
        }

        public String providerName() {
            return providerName;
        }

        /**
         * Any string matching no constant, including null, yields null, because equals is called
         * on the constant's name rather than on the argument.
         */
        public static Source fromProvider(String provider) {
            for (Source source : values()) if (source.providerName.equals(provider)) return source;
            return null;
        }
    }

    public interface Registration {
        void removeAll();

        void request(Source source);
    }

    public enum Result {
        ACTIVE,
        UNAVAILABLE,
        PERMISSION_DENIED
    }

    private final EnumSet<Source> subscribed = EnumSet.noneOf(Source.class);
    /**
     * Null means nothing has been attempted since construction or the last pause, so even an empty
     * requested set differs from it and is processed once.
     */
    private Set<Source> attempted;
    private Result result = Result.UNAVAILABLE;
    /**
     * Set only by the first successful subscription and kept across later reconciles, so switching
     * providers does not restart the timeout clock.
     */
    private long listeningSince = -1L;
    private long lastFixElapsed = -1L;
    private boolean stopped;

    public static Set<Source> eligibleSources(boolean servicesEnabled, boolean anyProviderEnabled,
            boolean gpsPermission, boolean networkPermission) {
        EnumSet<Source> result = EnumSet.noneOf(Source.class);
        if (servicesEnabled && gpsPermission) result.add(Source.GPS);
        // GPS needs services enabled, but NETWORK also qualifies when only some provider is
        // enabled; for example, services off, a provider on and network permission give just
        // {NETWORK}.
        if ((servicesEnabled || anyProviderEnabled) && networkPermission) result.add(Source.NETWORK);
        return Collections.unmodifiableSet(result);
    }

    public Result reconcile(Set<Source> requested, Registration registration, long elapsedRealtime) {
        if (stopped) return Result.UNAVAILABLE;
        // An unchanged request returns the cached result without touching the registration.
        // attempted is recorded before any registration call, so a failed removal is not retried
        // until the requested set changes.
        if (requested.equals(attempted)) return result;
        boolean hadPrevious = attempted != null;
        EnumSet<Source> nextSources = EnumSet.noneOf(Source.class);
        nextSources.addAll(requested);
        attempted = nextSources;
        subscribed.clear();
        result = Result.UNAVAILABLE;

        // Old requests are removed only if an earlier attempt exists; if removal throws, no new
        // source is requested and subscribed stays empty.
        if (hadPrevious) {
            try {
                registration.removeAll();
            } catch (SecurityException error) {
                return result = Result.PERMISSION_DENIED;
            } catch (RuntimeException error) {
                return result;
            }
        }

        boolean securityDenied = false;
        for (Source source : nextSources) {
            try {
                registration.request(source);
                subscribed.add(source);
            } catch (SecurityException error) {
                securityDenied = true;
            } catch (RuntimeException ignored) {
                // One refused provider must not prevent another eligible source from being tried.
            }
        }

        // One working source outweighs a security failure on another: GPS throwing
        // SecurityException while NETWORK succeeds still gives ACTIVE.
        if (!subscribed.isEmpty()) {
            if (listeningSince < 0) listeningSince = elapsedRealtime;
            result = Result.ACTIVE;
        } else if (securityDenied) {
            result = Result.PERMISSION_DENIED;
        }
        return result;
    }

    public boolean isSubscribed(Source source) {
        return source != null && subscribed.contains(source);
    }

    public boolean hasSubscriptions() { return !subscribed.isEmpty(); }
    public Set<Source> subscribedSources() { return Collections.unmodifiableSet(EnumSet.copyOf(subscribed)); }
    public boolean stopped() { return stopped; }

    /**
     * For example, listening since 1000 with no fix reports a timeout from 61000; after a fix at
     * 5000 the deadline moves to 65000.
     */
    public boolean timedOut(long elapsedRealtime) {
        if (stopped || listeningSince < 0L) return false;
        long baseline = lastFixElapsed >= 0L ? lastFixElapsed : listeningSince;
        return elapsedRealtime - baseline >= LIVE_WINDOW_MS;
    }

    /** Checks every precondition for a fix and records its time when it is accepted. */
    public boolean acceptFix(Set<Source> currentEligible, Source source, boolean hasAccuracy,
            long eventElapsed, long nowElapsed, long fixTimeMillis, long nowMillis,
            double latitude, double longitude, double accuracyMetres) {
        // The event time must be positive, not later than now, younger than the window and
        // strictly newer than the last accepted fix, so a repeated fix is refused; with now at
        // 100000, an event at 40000 is exactly 60000 old and rejected.
        if (stopped || !currentEligible.contains(source) || !isSubscribed(source) || !hasAccuracy
                || eventElapsed <= 0L || eventElapsed > nowElapsed || nowElapsed - eventElapsed >= LIVE_WINDOW_MS
                || eventElapsed <= lastFixElapsed
                || !DriverTrackingLease.freshFix(fixTimeMillis, nowMillis,
                latitude, longitude, accuracyMetres)) return false;
        lastFixElapsed = eventElapsed;
        return true;
    }

    public void pause(Registration registration) {
        // Does nothing if nothing was attempted. Unlike stop it clears the timing fields, so after
        // resuming the timeout counts from the new listeningSince.
        if (stopped || attempted == null) return;
        subscribed.clear();
        attempted = null;
        listeningSince = -1L;
        lastFixElapsed = -1L;
        result = Result.UNAVAILABLE;
        try {
            registration.removeAll();
        } catch (RuntimeException ignored) {
            // Removal is best-effort.
        }
    }

    /**
     * stopped is never cleared, so every later reconcile returns UNAVAILABLE.
     */
    public void stop(Registration registration) {
        if (stopped) return;
        stopped = true;
        subscribed.clear();
        try {
            registration.removeAll();
        } catch (RuntimeException ignored) {
            // Removal is best-effort.
        }
    }
}
