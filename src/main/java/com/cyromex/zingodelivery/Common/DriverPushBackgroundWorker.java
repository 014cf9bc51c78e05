/*
 * Hands a validated push signal to WorkManager and later replays it through
 * DriverPushRuntime.executeQueuedMessage. enqueue stores only the signal's three identifiers, the
 * session epoch and the enqueue time as input data. doWork rebuilds and revalidates the signal
 * from that data. Both paths go through initialize, which creates WorkManager with a warning-level
 * logging configuration only when getInstance shows it is not yet initialized.
 */
package com.cyromex.zingodelivery.Common;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Runs a queued push signal through DriverPushRuntime, retrying while the work policy allows. */
public final class DriverPushBackgroundWorker extends Worker {
    private static final String KEY_REQUEST_ID = "request_id";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_DEDUPLICATION_KEY = "deduplication_key";
    private static final String KEY_SESSION_EPOCH = "session_epoch";
    private static final String KEY_ENQUEUED_AT = "enqueued_at";
    private static final Object INITIALIZATION_LOCK = new Object();

    public DriverPushBackgroundWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * A null signal is ignored. The work needs a connected network and backs off linearly from 10
     * seconds. Its unique name comes from uniqueWorkName(epoch, eventId), so with KEEP a second
     * enqueue of the same event in the same epoch is dropped while the first is unfinished.
     */
    static void enqueue(Context context, long sessionEpoch, long enqueuedAtMillis,
                        @Nullable DriverPushPolicy.PushSignal signal) {
        if (signal == null) return;
        Data input = new Data.Builder()
                .putString(KEY_REQUEST_ID, signal.getRequestId())
                .putString(KEY_EVENT_ID, signal.getEventId())
                .putString(KEY_DEDUPLICATION_KEY, signal.getDeduplicationKey())
                .putLong(KEY_SESSION_EPOCH, sessionEpoch)
                .putLong(KEY_ENQUEUED_AT, enqueuedAtMillis)
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DriverPushBackgroundWorker.class)
                .setInputData(input)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10_000L, TimeUnit.MILLISECONDS)
                .build();
        manager(context).enqueueUniqueWork(
                DriverPushWorkPolicy.uniqueWorkName(sessionEpoch, signal.getEventId()),
                ExistingWorkPolicy.KEEP,
                request);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Missing epoch or time keys fall back to -1. Missing or malformed strings make
        // signalFromTrustedFields return null. These values go to executeQueuedMessage unchanged.
        long sessionEpoch = getInputData().getLong(KEY_SESSION_EPOCH, -1L);
        long enqueuedAt = getInputData().getLong(KEY_ENQUEUED_AT, -1L);
        DriverPushPolicy.PushSignal signal = DriverPushPolicy.signalFromTrustedFields(
            getInputData().getString(KEY_REQUEST_ID),
            getInputData().getString(KEY_EVENT_ID),
            getInputData().getString(KEY_DEDUPLICATION_KEY));
        DriverPushRuntime.QueuedMessageResult result =
            DriverPushRuntime.executeQueuedMessage(getApplicationContext(), sessionEpoch, enqueuedAt, signal);
        // Only a RETRYABLE result that shouldRetry still accepts for this attempt count and age is
        // retried. Every other outcome, including retries that have run out, ends as success, so
        // WorkManager drops the request.
        if (result == DriverPushRuntime.QueuedMessageResult.RETRYABLE
            && DriverPushWorkPolicy.shouldRetry(getRunAttemptCount(), enqueuedAt, System.currentTimeMillis())) {
            return Result.retry();
        }
        return Result.success();
    }

    private static WorkManager manager(Context context) {
        Context applicationContext = context.getApplicationContext();
        initialize(applicationContext);
        return WorkManager.getInstance(applicationContext);
    }

    static void initialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The lock serializes the check-then-initialize sequence, so two callers here cannot both
        // see the uninitialized state and initialize twice.
        synchronized (INITIALIZATION_LOCK) {
            try {
                WorkManager.getInstance(applicationContext);
            } catch (IllegalStateException notInitialized) {
                WorkManager.initialize(applicationContext, new Configuration.Builder()
                    .setMinimumLoggingLevel(Log.WARN)
                    .build());
            }
        }
    }
}
