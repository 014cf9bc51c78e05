/*
 * Runs informative notification delivery as unique background work. enqueue stores the Reference
 * fields, the epoch and the enqueue time. doWork rebuilds the Reference and hands it to
 * DriverCommunicationRuntime.processNotification. Retries are limited by result, attempt count and
 * age.
 */
package com.cyromex.zingodelivery.Common;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Durable, replay-safe delivery for helper-informative driver notifications.
 */
public final class DriverCommunicationWorker extends Worker {

    public DriverCommunicationWorker(Context context,
                                     WorkerParameters parameters) {
        super(context, parameters);
    }

    static void enqueue(Context context,
                        DriverCommunicationPolicy.Reference reference, long epoch) {
        // The enqueue time travels with the work, so freshness is measured from when the push
        // arrived, not from when the worker runs.
        Data data = new Data.Builder()
                .putString("event", reference.eventId)
                .putString("communication", reference.communicationId)
                .putString("driver", reference.driverId)
                .putLong("epoch", epoch)
                .putLong("enqueued", System.currentTimeMillis())
                .build();
        // Requires a network connection and backs off linearly from 10 seconds between retries.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                DriverCommunicationWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L,
                        TimeUnit.SECONDS)
                .build();
        DriverPushBackgroundWorker.initialize(context);
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(reference.key(epoch),
                        ExistingWorkPolicy.KEEP, request);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data input = getInputData();
        // Input is validated again, so corrupted data yields a null Reference.
        DriverCommunicationPolicy.Reference reference =
                DriverCommunicationPolicy.reference(
                        input.getString("event"), input.getString("communication"),
                        input.getString("driver"));
        // A missing time reads as -1, which fails freshness and drops the work.
        long enqueued = input.getLong("enqueued", -1L);
        DriverCommunicationCore.Result result = DriverCommunicationRuntime
                .processNotification(getApplicationContext(), reference,
                        input.getLong("epoch", -1L), enqueued);
        // Retries only a RETRYABLE result within two retries and fifteen minutes. Every other
        // outcome reports success, so WorkManager does not run the work again.
        return result == DriverCommunicationCore.Result.RETRYABLE
                && DriverCommunicationPolicy.shouldRetry(getRunAttemptCount(),
                enqueued, System.currentTimeMillis())
                ? ListenableWorker.Result.retry()
                : ListenableWorker.Result.success();
    }
}
