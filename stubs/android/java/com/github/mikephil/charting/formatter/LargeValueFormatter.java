/*
 * Stand-in for MPAndroidChart's LargeValueFormatter (com.github.mikephil.charting, not served by
 * any registry here); own code. Writes large values short: 1500 as "1.5k", 2300000 as "2.3m", then
 * "b" and "t"; smaller values with at most one decimal.
 */
package com.github.mikephil.charting.formatter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LargeValueFormatter extends ValueFormatter {

    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};
    private final DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));

    public LargeValueFormatter() {
        format.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public String getFormattedValue(float value) {
        double scaled = value;
        int suffix = 0;
        // 999.95 would round to "1000", so it already moves to the next suffix.
        while (Math.abs(scaled) >= 999.95 && suffix < SUFFIXES.length - 1) {
            scaled /= 1000d;
            suffix++;
        }
        return format.format(scaled) + SUFFIXES[suffix];
    }
}
