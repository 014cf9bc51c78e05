/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting, not served by any registry
 * here); own code. A vertical axis, with the room left above the highest bar as a percentage of
 * the range.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private float spaceTop = 10f;

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
