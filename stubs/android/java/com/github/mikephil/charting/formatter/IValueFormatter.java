/*
 * Stand-in for MPAndroidChart's IValueFormatter (com.github.mikephil.charting, not served by any
 * registry here); own code. The older way to turn a drawn value into its text.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
