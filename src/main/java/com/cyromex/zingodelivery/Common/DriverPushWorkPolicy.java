/*
 * Rules for queued mission pushes. uniqueWorkName keys the work by session epoch and event id;
 * canExecute lets the work run only for the epoch it was queued in, with someone logged in, while
 * the push is fresh (DriverCommunicationPolicy.fresh: at most fifteen minutes old); shouldRetry
 * allows a limited number of attempts within the same age limit.
 */
package com.cyromex.zingodelivery.Common;

public final class DriverPushWorkPolicy {
    private static final int MAX_ATTEMPTS = 5;

    private DriverPushWorkPolicy() { }

    public static String uniqueWorkName(long sessionEpoch, String eventId) {
        return "avexo_driver_push_" + sessionEpoch + "_" + eventId;
    }

    public static boolean canExecute(long requiredEpoch, long enqueuedAtMillis, long nowMillis,
                                     DriverPushCore.SessionSnapshot session) {
        return session != null && session.isLoggedIn() && session.getEpoch() == requiredEpoch
                && DriverCommunicationPolicy.fresh(enqueuedAtMillis, nowMillis);
    }

    public static boolean shouldRetry(int runAttemptCount, long enqueuedAtMillis, long nowMillis) {
        return runAttemptCount + 1 < MAX_ATTEMPTS
                && DriverCommunicationPolicy.fresh(enqueuedAtMillis, nowMillis);
    }
}
