/*
 * Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting, not served by any registry
 * here); own code. The data sets a BarChart draws, the width of the slot their bars share at each
 * x position, and the x and y extremes of all entries, worked out again by notifyDataChanged after
 * the sets' values change.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {

    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;
    private float xMin, xMax, yMin, yMax;
    private int entryCount;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        entryCount = 0;
        for (BarDataSet set : dataSets) {
            for (BarEntry entry : set.getValues()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
                entryCount++;
            }
        }
        if (entryCount == 0) xMin = xMax = yMin = yMax = 0f;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public BarDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (BarDataSet set : dataSets) set.setValueFormatter(formatter);
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
