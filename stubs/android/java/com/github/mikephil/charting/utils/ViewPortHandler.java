/*
 * Stand-in for MPAndroidChart's ViewPortHandler (com.github.mikephil.charting, not served by any
 * registry here); own code. Holds the chart's size and the content rectangle where the bars are
 * drawn, which BarChart shrinks by the room its axes and legend take.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF contentRect = new RectF();
    private float chartWidth;
    private float chartHeight;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        contentRect.set(offsetLeft, offsetTop, Math.max(offsetLeft + 1f, chartWidth - offsetRight),
                Math.max(offsetTop + 1f, chartHeight - offsetBottom));
    }

    public RectF getContentRect() {
        return contentRect;
    }
}
