/*
 * State machine deciding when a splash screen may hand off to routing. Callers report foreground
 * changes, the first presented frame and the system splash-removal callback, each with their own
 * clock value. The time budget counts down only from a presented frame while in the foreground,
 * and the unspent part is kept when the app leaves the foreground. claimRoute succeeds at most
 * once; after that, or after dispose, further inputs change nothing.
 */
package com.cyromex.zingodelivery.Common;

/** Pure, deterministic splash policy: routing is allowed only after the splash
 * has been shown in the foreground for its remaining interval. */
public final class LuceSplashPresentation {
    public static final long READABLE_MILLIS = 500L;
    public static final long UNKNOWN_WATCHDOG_MILLIS = 1_000L;

    public enum SurfaceState {
        UNKNOWN,
        REMOVED_BY_CALLBACK,
        FALLBACK_UNPROVEN,
        LEGACY_NO_SPLASH_API
    }

    private SurfaceState surfaceState;
    private long remainingMillis;
    private long visibleSince = -1L;
    private boolean foreground;
    private boolean routed;
    private boolean disposed;

    /**
     * With the exit hook the longer watchdog budget applies until the removal callback arrives;
     * without it only the readable interval must pass.
     */
    public LuceSplashPresentation(boolean systemExitHookAvailable) {
        surfaceState = systemExitHookAvailable
                ? SurfaceState.UNKNOWN : SurfaceState.LEGACY_NO_SPLASH_API;
        remainingMillis = systemExitHookAvailable
                ? UNKNOWN_WATCHDOG_MILLIS : READABLE_MILLIS;
    }

    public SurfaceState surfaceState() {
        return surfaceState;
    }

    public void setForeground(boolean value, long nowMillis) {
        if (disposed || routed) {
            return;
        }
        // Leaving the foreground saves the unspent time: a 1000 ms budget shown for 300 ms leaves
        // 700, and counting resumes only at the next framePresented.
        if (!value && visibleSince >= 0L) {
            remainingMillis = remainingMillis(nowMillis);
            visibleSince = -1L;
        }
        foreground = value;
    }

    /** The first presented frame starts the visible interval. */
    public void framePresented(long nowMillis) {
        if (foreground && !routed && !disposed && visibleSince < 0L) {
            visibleSince = nowMillis;
        }
    }

    public boolean hasPresentedFrame() {
        return visibleSince >= 0L;
    }

    /** Countdown that only runs while a frame is visible; it pauses outside the foreground. */
    public long remainingMillis(long nowMillis) {
        // Before any frame nothing has elapsed, and a clock value earlier than visibleSince counts
        // as zero.
        long presented = visibleSince < 0L ? 0L : Math.max(0L, nowMillis - visibleSince);
        return Math.max(0L, remainingMillis - presented);
    }

    /** Platform callback observation; not a claim that Android actually drew the old splash. */
    public boolean systemSurfaceRemoved() {
        if (routed || disposed || surfaceState == SurfaceState.REMOVED_BY_CALLBACK) return false;
        surfaceState = SurfaceState.REMOVED_BY_CALLBACK;
        // The callback restarts the budget at READABLE_MILLIS from the next presented frame; a
        // repeated callback returns false and changes nothing.
        remainingMillis = READABLE_MILLIS;
        visibleSince = -1L;
        return true;
    }

    /** Claims the exclusive routing transition once the visible interval has elapsed. */
    public boolean claimRoute(long nowMillis) {
        if (routed || disposed || !foreground || visibleSince < 0L
                || remainingMillis(nowMillis) > 0L) {
            return false;
        }
        // Routing that happens before any removal callback records FALLBACK_UNPROVEN instead of
        // leaving UNKNOWN.
        if (surfaceState == SurfaceState.UNKNOWN) {
            // No removal callback arrived before routing.
            surfaceState = SurfaceState.FALLBACK_UNPROVEN;
        }
        routed = true;
        return true;
    }

    public void dispose() {
        disposed = true;
        foreground = false;
        visibleSince = -1L;
    }
}
