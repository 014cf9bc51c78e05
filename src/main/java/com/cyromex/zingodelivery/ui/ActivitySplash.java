/*
 * Shows the splash screen and sets up push handling. Once a frame of the splash has been drawn and
 * the presentation's remaining time has passed, it opens either the drawer or the login screen,
 * depending on the session. Lifecycle and focus callbacks all lead into updatePresentation, which
 * tells the presentation whether the activity is in the foreground and, if it is, asks for one
 * drawn frame. A frame counts as presented only after a pre-draw pass and then a frame commit, or
 * an animation post on older or software-rendered views. A generation counter lets a cancel
 * invalidate callbacks that are already queued, and routing happens at most once.
 */
package com.cyromex.zingodelivery.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cyromex.zingodelivery.BuildConfig;
import com.cyromex.zingodelivery.Common.DriverCommunicationRuntime;
import com.cyromex.zingodelivery.Common.DriverPushRuntime;
import com.cyromex.zingodelivery.Common.FirebaseInstanceIdClass;
import com.cyromex.zingodelivery.Common.LuceSplashPresentation;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.DrawerActivity;
import com.cyromex.zingodelivery.R;

/**
 * ActivitySplash class extends AppCompatActivity
 * Class used to display splash screen and used to check whether user has been loggedin or not.
 */

public class ActivitySplash extends AppCompatActivity  {

    /**
     * Told at construction whether the platform splash-screen API is available, which is Android
     * 12 and up.
     */
    private final LuceSplashPresentation presentation =
            new LuceSplashPresentation(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
    /**
     * Held in one field so the same instance can be posted and later removed with removeCallbacks,
     * because a fresh method reference each time would not match.
     */
    private final Runnable routeWhenDue = this::routeAfterPresentation;

    @Nullable private View content;
    @Nullable private ViewTreeObserver frameObserver;
    @Nullable private ViewTreeObserver.OnPreDrawListener pendingPreDraw;
    @Nullable private Runnable pendingFrameCommit;
    private boolean resumed;
    private boolean framePending;
    private boolean routed;
    /**
     * Bumped on every frame request and every cancel; callbacks capture the value at request time
     * and do nothing once it differs.
     */
    private int frameGeneration;

    /**
     * Overrided from AppCompatACtivity
     * This is called when the Activity is created
     * Sets up the splash layout, push handling and the notification channel
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The system splash view is removed at once; pending frame work restarts through
            // updatePresentation only if routing is still open and the presentation reports
            // systemSurfaceRemoved as true.
            SplashApiHelper.getSplashScreen(this).setOnExitAnimationListener(splashScreenView -> {
                splashScreenView.remove();
                if (routed || isFinishing() || isDestroyed()
                        || !presentation.systemSurfaceRemoved()) {
                    return;
                }
                cancelFrameCallbacks();
                updatePresentation();
            });
        }

        setContentView(R.layout.activity_splash);
        content = findViewById(R.id.luce_content);
        LuceWindow.apply(this, content);
        ((TextView) findViewById(R.id.splash_version))
                .setText(getString(R.string.luce_splash_version, BuildConfig.VERSION_NAME));
        DriverPushRuntime.configure(this);
        // The discard runs before the capture on the same intent, and onNewIntent keeps the same
        // order.
        DriverCommunicationRuntime.discardLoggedOutTap(this, getIntent());
        DriverPushRuntime.captureLoggedOutTap(this, getIntent());
        FirebaseInstanceIdClass.ensureNotificationChannel(this);
        new SessionManager(this);
    }

    /**
     * Used to send the registered FCM token to the server.
     */
    private void syncToken(String token) {
        FirebaseInstanceIdClass.syncDeviceToken(getApplicationContext(), token);
    }



    /**
     * Overridded from the AppCompatACtivity
     * This is called when the Activity is Resumed
     * Marks the activity as resumed and refreshes the splash presentation
     */
    protected void onResume() {
        super.onResume();
        resumed = true;
        updatePresentation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updatePresentation();
    }

    @Override
    protected void onPause() {
        // Cleared before updatePresentation so that canPresent fails and the pending frame and
        // route callbacks are cancelled while paused.
        resumed = false;
        updatePresentation();
        super.onPause();
    }

    /**
     * All of these must hold for a frame to count or a route to fire; losing any one of them, such
     * as window focus, stops progress until it returns.
     */
    private boolean canPresent() {
        return content != null
                && resumed
                && hasWindowFocus()
                && !routed
                && !isFinishing()
                && !isDestroyed();
    }

    private void updatePresentation() {
        if (content == null) {
            return;
        }

        final boolean active = canPresent();
        // Reported on every update, active or not, with the current uptime.
        presentation.setForeground(active, SystemClock.uptimeMillis());
        if (!active) {
            cancelFrameCallbacks();
            return;
        }
        // framePending stops a second pre-draw listener from being added while one request is
        // still in flight.
        if (!presentation.hasPresentedFrame() && !framePending) {
            requestPresentedFrame();
        }
    }

    private void requestPresentedFrame() {
        framePending = true;
        // For example, a request captures generation 5; if onPause then calls
        // cancelFrameCallbacks, frameGeneration becomes 6, so that request's pre-draw and commit
        // callbacks return without marking the frame.
        final int generation = ++frameGeneration;
        pendingPreDraw = () -> {
            // The listener removes itself on its first call so it fires only once; returning true
            // lets the draw go ahead.
            detachPreDraw();
            if (generation != frameGeneration || !canPresent()) {
                return true;
            }

            final Runnable afterFrame = () -> content.postOnAnimation(() -> {
                if (generation != frameGeneration || !canPresent()) {
                    return;
                }
                pendingFrameCommit = null;
                frameObserver = null;
                framePending = false;
                presentation.framePresented(SystemClock.uptimeMillis());
                scheduleRoute();
            });
            // Frame commit callbacks exist from Android 10 and apply to hardware-rendered views;
            // otherwise the next animation frame is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && content.isHardwareAccelerated()) {
                frameObserver = content.getViewTreeObserver();
                // Stored together with its observer so that cancelFrameCallbacks can unregister
                // it.
                pendingFrameCommit = afterFrame;
                frameObserver.registerFrameCommitCallback(afterFrame);
            } else {
                content.postOnAnimation(afterFrame);
            }
            return true;
        };
        content.getViewTreeObserver().addOnPreDrawListener(pendingPreDraw);
        // Forces a draw pass so the pre-draw listener runs even if nothing else changed.
        content.invalidate();
    }

    private void scheduleRoute() {
        // Any earlier pending route is removed first, so at most one is queued.
        content.removeCallbacks(routeWhenDue);
        if (!canPresent() || !presentation.hasPresentedFrame()) {
            return;
        }
        content.postDelayed(routeWhenDue, presentation.remainingMillis(SystemClock.uptimeMillis()));
    }

    private void routeAfterPresentation() {
        if (!canPresent()) {
            updatePresentation();
            return;
        }
        // If claimRoute returns false, the route is posted again with a newly computed remaining
        // delay.
        if (presentation.claimRoute(SystemClock.uptimeMillis())) {
            routeToApplication(new SessionManager(this));
            return;
        }
        scheduleRoute();
    }

    private void detachPreDraw() {
        if (content == null || pendingPreDraw == null) {
            return;
        }
        ViewTreeObserver observer = content.getViewTreeObserver();
        // A dead observer throws on removal, so the listener is removed only while the observer is
        // alive.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(pendingPreDraw);
        }
        pendingPreDraw = null;
    }

    private void cancelFrameCallbacks() {
        frameGeneration++;
        framePending = false;
        if (content != null) {
            content.removeCallbacks(routeWhenDue);
        }
        detachPreDraw();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && frameObserver != null
                && frameObserver.isAlive()
                && pendingFrameCommit != null) {
            frameObserver.unregisterFrameCommitCallback(pendingFrameCommit);
        }
        frameObserver = null;
        pendingFrameCommit = null;
    }

    @Override
    protected void onDestroy() {
        presentation.dispose();
        cancelFrameCallbacks();
        super.onDestroy();
    }

    private void routeToApplication(SessionManager sessionManager) {
        // routed blocks a second start if another callback reaches this method after routing has
        // happened.
        if (routed || isFinishing() || isDestroyed()) {
            return;
        }
        routed = true;
        Intent nextIntent = new Intent(this,
                sessionManager.isLoggedIn() ? DrawerActivity.class : ActivityLogin.class);
        // Copies the launch extras so that data given to the splash passes on to the next screen.
        if (getIntent() != null && getIntent().getExtras() != null) {
            nextIntent.putExtras(getIntent().getExtras());
        }
        startActivity(nextIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls, including the extras copy when
        // routing, see the newest launch.
        setIntent(intent);
        DriverCommunicationRuntime.discardLoggedOutTap(this, intent);
        DriverPushRuntime.captureLoggedOutTap(this, intent);
    }
}
