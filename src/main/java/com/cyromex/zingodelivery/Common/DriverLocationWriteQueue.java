/*
 * Allows at most one HTTP exchange in flight for the current owner and session, plus at most one
 * pending offline job created by stop. begin claims ownership only when everything is idle,
 * publish sends a live fix only when nothing is in flight, and stop queues the offline body to go
 * out as soon as the slot frees. finish is the single completion path: it ignores stale callbacks,
 * records acknowledged live bodies, and retries an offline job once after five seconds on a
 * transient failure. When the offline job ends it releases ownership so begin can succeed again.
 */
package com.cyromex.zingodelivery.Common;

import com.cyromex.zingodelivery.Models.DriverLocationRequest;

/**
 * Serialises driver-location HTTP exchanges per location owner. A second live fix
 * is rejected while one is in flight. A single offline-on-stop job has priority over
 * new live work and is sent once the in-flight exchange finishes.
 */
public final class DriverLocationWriteQueue {
    public interface SessionGuard {
        boolean current(DriverTrackingLease.Session calledSession);
    }

    public interface Scheduler {
        void later(long delayMillis, Runnable action);
    }

    public interface Transport {
        void post(DriverTrackingLease.Session session, DriverLocationRequest body,
                Completion completion);
    }

    public interface Completion {
        void complete(int statusCode, boolean success);
    }

    private static final class Job {
        final DriverTrackingLease.Session session;
        final DriverLocationRequest body;
        final Completion completion;
        /**
         * Counts dispatches of this job; finish compares it with the attempt number captured at
         * dispatch, so callbacks from an earlier try are dropped.
         */
        int attempts;
        /**
         * Cleared by the first accepted callback, so a completion invoked twice for the same
         * attempt takes effect only once.
         */
        boolean callbackPending;

        Job(DriverTrackingLease.Session session, DriverLocationRequest body,
                Completion completion) {
            this.session = session;
            this.body = body;
            this.completion = completion;
        }
    }

    private final Transport transport;
    private final Scheduler scheduler;
    private final SessionGuard guard;
    private Object owner;
    private DriverTrackingLease.Session session;
    private boolean stopping;
    /**
     * Latest live body the server confirmed; used to keep the offline body's recordedAt from
     * falling behind it.
     */
    private DriverLocationRequest lastAcknowledged;
    private Job inFlight;
    private Job offline;

    public DriverLocationWriteQueue(Transport transport, Scheduler scheduler,
            SessionGuard guard) {
        this.transport = transport;
        this.scheduler = scheduler;
        this.guard = guard;
    }

    /** Claims the queue for an owner with a valid, current session while nothing is pending. */
    public synchronized boolean begin(Object candidateOwner, DriverTrackingLease.Session calledSession) {
        // A new owner cannot start until the previous owner's offline job has fully finished and
        // cleared ownership.
        if (candidateOwner == null || calledSession == null || !calledSession.valid()
                || !guard.current(calledSession) || owner != null || inFlight != null
                || offline != null) return false;
        owner = candidateOwner;
        session = calledSession;
        stopping = false;
        lastAcknowledged = null;
        return true;
    }

    /** Returns false when ownership, in-flight, or current-session policy rejects the candidate. */
    public synchronized boolean publish(Object candidateOwner, DriverLocationRequest candidate, Completion completion) {
        // Owners are compared by identity. A live fix arriving while another is in flight is
        // refused, not queued.
        if (owner != candidateOwner || stopping || inFlight != null || candidate == null
                || !candidate.isAvailable() || !guard.current(session)) return false;
        dispatch(new Job(session, candidate, completion));
        return true;
    }

    public synchronized void stop(Object candidateOwner, long stopTimeMillis) {
        // Uses a completion that ignores its result.
        stop(candidateOwner, stopTimeMillis, (statusCode, success) -> { });
    }

    /** Marks the queue as stopping so no further live fix can enter, then queues the offline job. */
    public synchronized void stop(Object candidateOwner, long stopTimeMillis, Completion completion) {
        if (owner != candidateOwner || stopping) return;
        stopping = true;
        // The offline job takes the current session; drainOffline sends it now if the slot is
        // free, otherwise finish sends it after the in-flight exchange completes.
        offline = new Job(session, DriverLocationRequest.offline(stopTimeMillis), completion);
        preserveAcknowledgedTimestamp();
        drainOffline();
    }

    private void preserveAcknowledgedTimestamp() {
        // Also called after each acknowledgement in finish, because a live fix in flight at stop
        // time may be acknowledged after the offline job was built.
        if (offline != null && lastAcknowledged != null
                && lastAcknowledged.getRecordedAt().compareTo(offline.body.getRecordedAt()) > 0) {
            offline = new Job(offline.session,
                    DriverLocationRequest.offlineForAcknowledged(lastAcknowledged), offline.completion);
        }
    }

    public synchronized boolean busy() { return owner != null || inFlight != null || offline != null; }

    private void drainOffline() {
        if (inFlight != null || offline == null) return;
        Job job = offline;
        offline = null;
        dispatch(job);
    }

    private void dispatch(Job job) {
        inFlight = job;
        job.attempts += 1;
        job.callbackPending = true;
        int attempt = job.attempts;
        try {
            // The callback captures this job and attempt number so finish can recognise late or
            // repeated completions.
            transport.post(job.session, job.body, (code, success) -> finish(job, attempt, code, success));
        } catch (RuntimeException error) {
            // A transport that throws synchronously counts as status 0 failure, which is retryable
            // for the offline job; the monitor is reentrant, so calling finish here is allowed.
            finish(job, attempt, 0, false);
        }
    }

    private synchronized void finish(Job job, int attempt, int code, boolean success) {
        if (inFlight != job || job.attempts != attempt || !job.callbackPending) return;
        job.callbackPending = false;
        if (job.body.isAvailable() && success) {
            lastAcknowledged = job.body;
            preserveAcknowledgedTimestamp();
        }
        // No response (0), 429 and any 5xx are transient; for example 503 is retried and 404 is
        // not.
        boolean retryable = !success && (code == 0 || code == 429 || code >= 500);
        // Only the offline job is retried, and only after its first attempt. inFlight stays set
        // during the delay, so publish and begin remain blocked.
        if (!job.body.isAvailable() && job.attempts == 1 && retryable && guard.current(job.session)) {
            scheduler.later(5000L, () -> retryOffline(job));
            return;
        }
        inFlight = null;
        // Completion of the offline job, successful or not, ends the owner's tracking.
        if (!job.body.isAvailable()) {
            owner = null;
            session = null;
            stopping = false;
            lastAcknowledged = null;
        }
        // finally ensures a queued offline job is still dispatched when the completion throws.
        try {
            job.completion.complete(code, success);
        } finally {
            drainOffline();
        }
    }

    private synchronized void retryOffline(Job job) {
        if (inFlight != job) return;
        // If the session stopped being current during the delay, the retry is abandoned, ownership
        // released, and failure reported with status 0.
        if (!guard.current(job.session)) {
            inFlight = null;
            owner = null;
            session = null;
            stopping = false;
            lastAcknowledged = null;
            job.completion.complete(0, false);
            return;
        }
        dispatch(job);
    }
}
