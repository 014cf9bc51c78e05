/*
 * Checks for an app update when an activity resumes and shows the prompt. onResume first shows any
 * cached decision again. Then, at most once per CHECK_INTERVAL_MS and one check at a time, it
 * fetches the manifest on a single background thread, asks DriverAppUpdatePolicy for a decision,
 * caches it and posts it to the main thread. maybeShow puts up a dialog only on a resumed activity
 * that has none showing, and keeps the snooze in private shared preferences. All state is static
 * and shared by every activity.
 */
package com.cyromex.zingodelivery.Common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.cyromex.zingodelivery.R;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public final class DriverAppUpdateRuntime {

    private static final String PREFS = "avexo_app_update";

    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Stops a second check from starting while one is queued or running; the task's finally block
     * clears it.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Written on the IO thread and read on the main thread; it is null until the first check
     * finishes.
     */
    private static volatile DriverAppUpdatePolicy.Decision cached;
    /**
     * elapsedRealtime of the last check that started; 0 means none yet and skips the interval
     * test.
     */
    private static volatile long lastCheck = 0L;
    /**
     * Read and written only on the main thread, and held weakly so a finished activity's dialog
     * can be collected.
     */
    private static WeakReference<AlertDialog> showing = new WeakReference<>(null);

    private DriverAppUpdateRuntime() {
    }

    public static void onResume(AppCompatActivity activity) {
        final DriverAppUpdatePolicy.Decision ready = cached;
        if (ready != null) {
            maybeShow(activity, ready);
        }
        final long now = SystemClock.elapsedRealtime();
        // Checked at 1,000 ms and resumed at 3,600,000 ms: the gap is below 21,600,000, so no
        // fetch.
        if (lastCheck != 0L && now - lastCheck < DriverAppUpdatePolicy.CHECK_INTERVAL_MS) {
            return;
        }
        if (!RUNNING.compareAndSet(false, true)) {
            return;
        }
        // Set before the fetch, so a failed fetch also waits out the full interval.
        lastCheck = now;
        // Held weakly so the task does not keep a destroyed activity alive. The decision still
        // lands in cached for the next resume.
        final WeakReference<AppCompatActivity> reference = new WeakReference<>(activity);
        final int installed = installedVersionCode(activity);
        IO.execute(() -> {
            try {
                final DriverAppUpdatePolicy.Decision decision =
                        DriverAppUpdatePolicy.decide(fetch(), installed);
                // A failed fetch returns null, which decide turns into NONE, and that replaces any
                // earlier cached decision.
                cached = decision;
                MAIN.post(() -> {
                    final AppCompatActivity current = reference.get();
                    if (current != null) {
                        maybeShow(current, decision);
                    }
                });
            } finally {
                RUNNING.set(false);
            }
        });
    }

    /**
     * The installed package's version code, or 0 when it cannot be read, which decide turns into
     * NONE.
     */
    private static int installedVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException missing) {
            return 0;
        }
    }

    /**
     * Returns the body, or null for a non-200 status, an oversized body or any failure. Redirects
     * and retries are off, so only MANIFEST_URL itself is read.
     */
    private static String fetch() {
        final OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .cache(null)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS)
                .build();
        final Request request = new Request.Builder()
                .url(DriverAppUpdatePolicy.MANIFEST_URL)
                .get()
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .build();
        try (Response response = client.newCall(request).execute()) {
            final ResponseBody body = response.body();
            if (response.code() != 200 || body == null) {
                return null;
            }
            final BufferedSource source = body.source();
            final Buffer buffer = new Buffer();
            // Reads at most MAX_BYTES + 1 bytes, so a 4097-byte buffer shows the body is too large
            // without reading all of it.
            while (buffer.size() < DriverAppUpdatePolicy.MAX_BYTES + 1L
                    && source.read(buffer, DriverAppUpdatePolicy.MAX_BYTES + 1L - buffer.size()) != -1L) {
                // read bounded response
            }
            if (buffer.size() > DriverAppUpdatePolicy.MAX_BYTES) {
                return null;
            }
            return buffer.readString(StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void maybeShow(
            AppCompatActivity activity, DriverAppUpdatePolicy.Decision decision) {
        // A posted decision may arrive after the user has left, so only a resumed activity shows
        // it.
        if (activity.isFinishing() || activity.isDestroyed()
                || !activity.getLifecycle().getCurrentState().isAtLeast(
                Lifecycle.State.RESUMED)) {
            return;
        }
        final AlertDialog existing = showing.get();
        if (existing != null && existing.isShowing()) {
            return;
        }
        final SharedPreferences prefs =
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final int snoozedVersion = prefs.getInt("snoozed_version", 0);
        final long snoozedAt = prefs.getLong("snoozed_at", 0L);
        // Wall-clock time matches how snoozed_at is stored, and unlike elapsedRealtime it can
        // still be compared after a reboot.
        if (!DriverAppUpdatePolicy.shouldShow(decision, snoozedVersion, snoozedAt,
                System.currentTimeMillis())) {
            return;
        }
        final boolean required =
                decision.kind == DriverAppUpdatePolicy.Kind.REQUIRED;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(required ? R.string.update_required_title : R.string.update_available_title)
                .setMessage(activity.getString(required
                        ? R.string.update_required_message : R.string.update_available_message,
                        decision.versionName))
                .setCancelable(!required)
                .setPositiveButton(R.string.update_action, null);
        if (!required) {
            // Stores the version and the time; shouldShow then hides this version for SNOOZE_MS.
            builder.setNegativeButton(R.string.update_later, (dialog, which) ->
                    prefs.edit()
                            .putInt("snoozed_version", decision.versionCode)
                            .putLong("snoozed_at", System.currentTimeMillis())
                            .apply());
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!required);
        dialog.show();
        // The listener is replaced after show because the builder's button would always dismiss
        // the dialog. This way a required prompt stays open after the link is opened.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            open(activity, decision.url);
            if (!required) {
                dialog.dismiss();
            }
        });
        showing = new WeakReference<>(dialog);
    }

    private static void open(AppCompatActivity activity, String url) {
        // The link is checked again, so only a link that passes qualifyUrl reaches the Intent.
        final String qualified = DriverAppUpdatePolicy.qualifyUrl(url);
        if (qualified == null) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qualified))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException noBrowser) {
            // No app can view the link, so the user is told instead of the app crashing.
            Toast.makeText(activity, R.string.update_no_browser, Toast.LENGTH_LONG).show();
        }
    }
}
