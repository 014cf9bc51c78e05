/*
 * Paints a TextView as a status chip. apply maps a LuceStatusTone to a chip background drawable
 * and a text colour, and status first classifies a raw status string through LuceStatusTone.of.
 */
package com.cyromex.zingodelivery.ui;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyromex.zingodelivery.Common.LuceStatusTone;
import com.cyromex.zingodelivery.R;

/** Applies explicit status-chip colours. */
public final class LuceChips {
    private LuceChips() {}

    /**
     * Tones other than the four listed fall back to the neutral chip with the secondary text
     * colour. tone must not be null, since switching on a null enum throws a NullPointerException.
     */
    public static void apply(TextView view, LuceStatusTone tone) {
        int background;
        int foreground;
        switch (tone) {
            case PROGRESS:
                background = R.drawable.luce_chip_info;
                foreground = R.color.luce_info;
                break;
            case WARNING:
                background = R.drawable.luce_chip_warning;
                foreground = R.color.luce_warning;
                break;
            case DONE:
                background = R.drawable.luce_chip_success;
                foreground = R.color.luce_success;
                break;
            case ACTION:
                background = R.drawable.luce_chip;
                foreground = R.color.luce_action;
                break;
            default:
                background = R.drawable.luce_chip_neutral;
                foreground = R.color.luce_secondary;
                break;
        }
        view.setBackgroundResource(background);
        view.setTextColor(ContextCompat.getColor(view.getContext(), foreground));
    }

    /** Classifies a status string and paints the chip with its tone. */
    public static void status(TextView view, String status) {
        apply(view, LuceStatusTone.of(status));
    }
}
