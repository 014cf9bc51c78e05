/*
 * Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting, not served by any
 * registry here); own code. Turns values and axis positions into the text the chart draws:
 * whole numbers without decimals, others with at most two. Subclasses override what they need.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("0.##");

    public String getFormattedValue(float value) {
        return format.format(value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
