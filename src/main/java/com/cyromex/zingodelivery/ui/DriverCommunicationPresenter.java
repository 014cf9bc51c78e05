/*
 * Opens a driver communication from a notification tap and shows it in a single dialog, reading it
 * off the main thread. handleIntent takes the reference and epoch from the intent and hands them
 * to load. load checks them against the session, shows a loading dialog and submits the read to
 * one worker thread. Results return through runOnUiThread and are shown only while a generation
 * counter and a session check still match. stop, which session changes also trigger, invalidates
 * everything in flight; destroy must follow construction to unregister the listener and end the
 * worker.
 */
package com.cyromex.zingodelivery.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyromex.zingodelivery.Common.DriverCommunicationCore;
import com.cyromex.zingodelivery.Common.DriverCommunicationPolicy;
import com.cyromex.zingodelivery.Common.DriverCommunicationRuntime;
import com.cyromex.zingodelivery.Common.DriverPushCore;
import com.cyromex.zingodelivery.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shows a communication opened from a notification tap in a dialog, loading it on a worker thread.
 */
public final class DriverCommunicationPresenter {
    private final AppCompatActivity activity;
    /**
     * A single thread, so reads never overlap and run in the order they were submitted.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    /**
     * The future of the latest submitted read, which stop cancels.
     */
    private Future<?> pending;
    /**
     * The one dialog on screen. Every new dialog dismisses this one first.
     */
    private AlertDialog dialog;
    /**
     * Bumped by stop and captured by load. For example, load captures 3, the user closes the
     * dialog so stop makes it 4, and a late callback then sees 3 != 4 and does nothing.
     */
    private long generation;
    /**
     * Kept in a field so that destroy can pass the same instance to stopObservingSession.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sessionListener =
            (preferences, key) -> {
                if (DriverCommunicationRuntime.isSessionChange(key)) {
                    stop();
                }
            };

    /**
     * Starts observing the session right away, so destroy must be called to stop observing.
     */
    public DriverCommunicationPresenter(AppCompatActivity activity) {
        this.activity = activity;
        DriverCommunicationRuntime.observeSession(activity, sessionListener);
    }

    /**
     * Returns false and changes nothing when the intent carries no tap. Otherwise it consumes the
     * tap and returns true.
     */
    public boolean handleIntent(Intent intent, Runnable finishNavigation) {
        if (!DriverCommunicationRuntime.hasTap(intent)) return false;
        DriverCommunicationPolicy.Reference reference =
                DriverCommunicationRuntime.referenceFromTap(intent);
        // The epoch falls back to -1 when the extra is absent.
        long tapEpoch = intent.getLongExtra(DriverCommunicationRuntime.EXTRA_EPOCH, -1L);
        // The reference and epoch are read above, before the tap is cleared.
        DriverCommunicationRuntime.clearTap(intent);
        // Navigation finishes synchronously, before any dialog is shown.
        finishNavigation.run();
        load(reference, tapEpoch);
        return true;
    }

    private void load(DriverCommunicationPolicy.Reference reference, long tapEpoch) {
        // stop runs first so that requestGeneration below captures the already-incremented value,
        // which invalidates callbacks from any earlier read.
        stop();
        long requestGeneration = generation;
        // The session is captured once. It is used both for the bound check and for filtering the
        // failure callback.
        DriverPushCore.SessionSnapshot requestedSession = DriverCommunicationRuntime.snapshot(activity);
        // An unbound reference or a stale session shows the unavailable text at once and submits
        // no work.
        if (!DriverCommunicationPolicy.bound(reference, tapEpoch, requestedSession)
                || !DriverCommunicationRuntime.isCurrent(activity, requestedSession)) {
            showText(activity.getString(R.string.communication_title),
                    activity.getString(R.string.communication_unavailable));
            return;
        }
        showText(activity.getString(R.string.communication_title),
                activity.getString(R.string.communication_loading));
        // The read runs on the worker thread. Its display callback hops to the UI thread and
        // checks the session the callback reports.
        pending = reader.submit(() -> {
            DriverCommunicationCore.Result result = DriverCommunicationRuntime.readForTap(
                    activity,
                    reference,
                    tapEpoch,
                    (communicationSession, communicationReference, communication) -> activity.runOnUiThread(() -> {
                        if (current(requestGeneration, communicationSession)) {
                            showText(communication.title, communication.body);
                        }
                    }));
            // Any result other than DISPLAYED replaces the dialog with a failure message.
            // RETRYABLE also gets a retry button that calls load again with a fresh generation and
            // snapshot.
            if (result != DriverCommunicationCore.Result.DISPLAYED) {
                activity.runOnUiThread(() -> {
                    if (!current(requestGeneration, requestedSession)) return;
                    if (dialog != null) dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                            R.style.DateDialogTheme)
                            .setTitle(R.string.communication_title)
                            .setMessage(result == DriverCommunicationCore.Result.RETRYABLE
                                    ? R.string.communication_retry
                                    : R.string.communication_unavailable)
                            .setNegativeButton(R.string.communication_close,
                                    (dialogInterface, which) -> stop());
                    if (result == DriverCommunicationCore.Result.RETRYABLE) {
                        builder.setPositiveButton(R.string.communication_retry_action,
                                (dialogInterface, which) -> load(reference, tapEpoch));
                    }
                    dialog = builder.create();
                    // Back or outside-tap cancellation stops the request, the same as pressing
                    // close.
                    dialog.setOnCancelListener(dialogInterface -> stop());
                    dialog.show();
                    applyButtonContrast();
                });
            }
        });
    }

    /**
     * True only if no stop has run since the request, the activity is still alive, and the session
     * is still current.
     */
    private boolean current(long requestGeneration, DriverPushCore.SessionSnapshot session) {
        return requestGeneration == generation
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && DriverCommunicationRuntime.isCurrent(activity, session);
    }

    private void showText(String title, String body) {
        // Does nothing while the activity is finishing or destroyed, so no dialog is shown on a
        // window that is going away.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(activity, R.style.DateDialogTheme)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.communication_close, (dialogInterface, which) -> stop())
                .create();
        dialog.setOnCancelListener(dialogInterface -> stop());
        dialog.show();
        applyButtonContrast();
        // Looked up after show(), when the dialog's views exist.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            // Show the message as plain text without clickable links
            message.setAutoLinkMask(0);
            message.setLinksClickable(false);
            message.setMovementMethod(null);
        }
    }

    /**
     * Must run after show(), when the buttons exist. The null check covers dialogs without a
     * negative button, such as the one from showText.
     */
    private void applyButtonContrast() {
        int color = ContextCompat.getColor(activity, R.color.luce_action);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) button.setTextColor(color);
        }
    }

    /**
     * Can be called repeatedly; each call only bumps the generation again. cancel(true) may
     * interrupt a running read, and the generation check discards results already queued on the UI
     * thread.
     */
    public void stop() {
        generation++;
        if (pending != null) pending.cancel(true);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * After shutdownNow the executor rejects new work, so load must not run after destroy.
     */
    public void destroy() {
        stop();
        DriverCommunicationRuntime.stopObservingSession(activity, sessionListener);
        reader.shutdownNow();
    }
}
