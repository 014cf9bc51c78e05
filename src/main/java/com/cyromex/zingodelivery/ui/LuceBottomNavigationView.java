/*
 * Bottom navigation bar that, before each measure, lets every label inside it wrap to two centred
 * lines. When the system font scale is above 1, it also forces a taller, exact height.
 */
package com.cyromex.zingodelivery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** Material navigation that reflows localized labels at accessibility scales. */
public final class LuceBottomNavigationView extends BottomNavigationView {
    public LuceBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        wrapLabels(this);
        int requestedHeight = heightMeasureSpec;
        float scale = getResources().getConfiguration().fontScale;
        if (scale > 1f) {
            // Height grows from 64dp by 32dp per unit of extra scale and never falls below the
            // height offered. For example, scale 1.5 at density 2 gives (64 + 16) × 2 = 160 px,
            // measured EXACTLY.
            int requiredHeight = Math.round((64f + (scale - 1f) * 32f)
                    * getResources().getDisplayMetrics().density);
            requestedHeight = MeasureSpec.makeMeasureSpec(
                    Math.max(requiredHeight, MeasureSpec.getSize(heightMeasureSpec)),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, requestedHeight);
    }

    private static void wrapLabels(View view) {
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            // Labels already limited to two lines are skipped, so repeated measure passes don't
            // reset them; child ViewGroups are walked recursively.
            if (label.getMaxLines() != 2) {
                label.setSingleLine(false);
                label.setMaxLines(2);
                label.setEllipsize(null);
                label.setGravity(Gravity.CENTER);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                wrapLabels(group.getChildAt(i));
            }
        }
    }
}
