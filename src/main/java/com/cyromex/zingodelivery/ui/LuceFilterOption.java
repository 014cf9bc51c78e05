/*
 * Filter-option row that, before measuring, caps its label's width so the count badge beside it
 * always fits. Its own id decides whether it uses the open filter's label and badge or, for any
 * other id, the completed filter's.
 */
package com.cyromex.zingodelivery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyromex.zingodelivery.R;

/** Keeps filter badges visible while bounding their translated label. */
public final class LuceFilterOption extends LinearLayout {
    public LuceFilterOption(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean open = getId() == R.id.luce_filter_open;
        TextView label = findViewById(open
                ? R.id.luce_filter_open_label
                : R.id.luce_filter_completed_label);
        TextView badge = findViewById(open
                ? R.id.luce_filter_open_badge
                : R.id.luce_filter_completed_badge);
        // Skipped when either child is missing or the width is unconstrained. The badge is
        // measured at its natural size plus margins, and a GONE badge counts as zero. For example,
        // width 200 with padding 16 per side and a 40 px badge with 8 px of margins leaves 120 for
        // the label; the floor of 1 keeps the width positive.
        if (label != null && badge != null
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int badgeWidth = 0;
            if (badge.getVisibility() != View.GONE) {
                badge.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) badge.getLayoutParams();
                badgeWidth = badge.getMeasuredWidth()
                        + params.getMarginStart()
                        + params.getMarginEnd();
            }
            label.setMaxWidth(Math.max(1, MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight() - badgeWidth));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
