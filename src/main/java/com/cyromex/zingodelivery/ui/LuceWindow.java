/*
 * Puts an activity into edge-to-edge mode with dark bar icons and keeps a root view's content
 * clear of the system bars, display cutout and keyboard by adding their insets to the padding the
 * view had when apply was called.
 */
package com.cyromex.zingodelivery.ui;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyromex.zingodelivery.R;

public final class LuceWindow {

    private LuceWindow() {
    }

    public static void apply(Activity activity, View root) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        WindowCompat.getInsetsController(activity.getWindow(), root).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(activity.getWindow(), root).setAppearanceLightNavigationBars(true);
        // Light status bar icons need M and light navigation bar icons need O_MR1, so older
        // versions get a solid primary bar color to keep the icons readable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.luce_primary));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            activity.getWindow().setNavigationBarColor(activity.getResources().getColor(R.color.luce_primary));
        }

        // The padding is captured once, so each inset pass adds to the layout's own values instead
        // of stacking on top of earlier insets.
        int paddingLeft = root.getPaddingLeft();
        int paddingTop = root.getPaddingTop();
        int paddingRight = root.getPaddingRight();
        int paddingBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom uses the larger of bar and keyboard; e.g. a 48 px navigation bar with an
            // 800 px keyboard adds 800, not 848.
            view.setPadding(
                    paddingLeft + systemBars.left,
                    paddingTop + systemBars.top,
                    paddingRight + systemBars.right,
                    paddingBottom + Math.max(systemBars.bottom, keyboard.bottom)
            );
            // Consuming the insets stops child views from padding for them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for an inset pass now so the padding applies even if the view is already attached.
        ViewCompat.requestApplyInsets(root);
    }
}
