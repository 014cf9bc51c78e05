/*
 * Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting, not served by any registry
 * here); own code written from its callers. A View that draws the BarData it is given: at each x
 * position the data sets' bars side by side in the shared bar width, each in its set's colour,
 * rising from zero; the left (and, unless disabled, right) y axis with labels from its formatter,
 * the x axis with its labels (turned by the label angle), the values above the bars while the
 * entries do not exceed the visible value count, and the legend of set colours and labels. The
 * y range runs from the axis minimum (else zero or the lowest value) to the highest value plus
 * the axis' top space. With no data (after clear()) it draws nothing. animateXY lets the bars
 * appear along x and grow along y. There is no touch zooming: the chart is static.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Extends View, where the library's chart is a ViewGroup through its Chart base. It draws the
 * given BarData and axis settings itself in onDraw, so layout, spacing and default looks follow
 * this code and not the library's renderers.
 */
public class BarChart extends View {

    private final ComponentBase description = new ComponentBase();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final ValueFormatter plainFormatter = new ValueFormatter() { };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator[] animators = new ValueAnimator[2];
    private BarData data;
    private boolean drawBarShadow;
    private boolean drawGridBackground;
    private int maxVisibleValueCount = 100;
    private float phaseX = 1f;
    private float phaseY = 1f;
    // Ranges and content area of the frame being drawn.
    private float minX, maxX, minY, maxY;
    private RectF content;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The description component; this chart has no description text, so nothing of it is drawn. */
    public ComponentBase getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Accepted for its callers; the stand-in has no touch zooming. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Values are written above the bars only while the data has at most this many entries. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return data;
    }

    public BarData getBarData() {
        return data;
    }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    /**
     * The library's clear also drops the data, but its chart then shows its no-data text, "No
     * chart data available." by default; this stub draws nothing.
     */
    public void clear() {
        data = null;
        invalidate();
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animate(0, durationMillisX);
        animate(1, durationMillisY);
    }

    private void animate(int axis, int durationMillis) {
        if (animators[axis] != null) animators[axis].cancel();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            if (axis == 0) phaseX = (float) a.getAnimatedValue();
            else phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animators[axis] = animator;
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) return;
        minY = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : Math.min(0f, data.getYMin());
        float highest = Math.max(data.getYMax(), minY);
        maxY = highest + (highest - minY) * axisLeft.getSpaceTop() / 100f;
        if (maxY <= minY) maxY = minY + 1f;
        minX = data.getXMin() - 0.5f;
        maxX = data.getXMax() + 0.5f;
        float[] yValues = steps(axisLeft, minY, maxY);
        float[] xValues = steps(xAxis, minX, maxX);
        String[] xLabels = labels(xAxis, xValues);
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;

        // The content area is what is left after the legend, the axis labels and half a label.
        float gap = dp(4);
        float left = gap, top = gap, right = gap, bottom = gap;
        boolean legendShown = legend.isEnabled();
        float[] legendSize = legendShown ? drawLegend(null, 0f, 0f) : new float[2];
        Legend.LegendHorizontalAlignment horizontal = legend.getHorizontalAlignment();
        Legend.LegendVerticalAlignment vertical = legend.getVerticalAlignment();
        if (legendShown && !legend.isDrawInsideEnabled()) {
            boolean beside = vertical == Legend.LegendVerticalAlignment.CENTER
                    || (legend.getOrientation() == Legend.LegendOrientation.VERTICAL
                    && horizontal != Legend.LegendHorizontalAlignment.CENTER);
            float width = legendSize[0] + dp(legend.getXOffset());
            float height = legendSize[1] + dp(legend.getYOffset());
            if (beside && horizontal == Legend.LegendHorizontalAlignment.LEFT) left += width;
            else if (beside) right += width;
            else if (vertical == Legend.LegendVerticalAlignment.BOTTOM) bottom += height;
            else top += height;
        }
        text(axisLeft.getTextSize(), axisLeft.getTextColor(), Paint.Align.RIGHT);
        top += lineHeight() / 2f;
        if (axisLeft.isEnabled()) left += widest(labels(axisLeft, yValues)) + gap;
        if (axisRight.isEnabled()) {
            text(axisRight.getTextSize(), axisRight.getTextColor(), Paint.Align.LEFT);
            right += widest(labels(axisRight, yValues)) + gap;
        }
        if (xAxis.isEnabled()) {
            text(xAxis.getTextSize(), xAxis.getTextColor(), Paint.Align.CENTER);
            float tallest = 0f;
            for (String label : xLabels) tallest = Math.max(tallest, rotatedHeight(label));
            if (xAtBottom) bottom += tallest + gap;
            else top += tallest + gap;
        }
        viewPortHandler.restrainViewPort(left, top, right, bottom);
        content = viewPortHandler.getContentRect();

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dp(1f));
        if (drawGridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(content, paint);
        }
        paint.setColor(0xFFE0E0E0);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float x : xValues) canvas.drawLine(px(x), content.top, px(x), content.bottom, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            for (float y : yValues) canvas.drawLine(content.left, py(y), content.right, py(y), paint);
        }
        drawBars(canvas);

        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            float y = xAtBottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
            text(xAxis.getTextSize(), xAxis.getTextColor(), Paint.Align.CENTER);
            for (int i = 0; i < xValues.length; i++) {
                if (xLabels[i] == null || xLabels[i].isEmpty()) continue;
                float half = rotatedHeight(xLabels[i]) / 2f;
                float cx = px(xValues[i]);
                float cy = xAtBottom ? content.bottom + gap + half : content.top - gap - half;
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), cx, cy);
                canvas.drawText(xLabels[i], cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
                canvas.restore();
            }
        }
        drawYAxis(canvas, axisLeft, yValues, content.left, Paint.Align.RIGHT, -gap);
        drawYAxis(canvas, axisRight, yValues, content.right, Paint.Align.LEFT, gap);

        if (legendShown) {
            float x = horizontal == Legend.LegendHorizontalAlignment.LEFT ? dp(legend.getXOffset())
                    : horizontal == Legend.LegendHorizontalAlignment.RIGHT
                    ? getWidth() - dp(legend.getXOffset()) - legendSize[0]
                    : (getWidth() - legendSize[0]) / 2f;
            float y = vertical == Legend.LegendVerticalAlignment.TOP ? dp(legend.getYOffset())
                    : vertical == Legend.LegendVerticalAlignment.BOTTOM
                    ? getHeight() - dp(legend.getYOffset()) - legendSize[1]
                    : (getHeight() - legendSize[1]) / 2f;
            drawLegend(canvas, x, y);
        }
    }

    /** Bars of set s take the s-th share of the bar width at their x; values go above them. */
    private void drawBars(Canvas canvas) {
        int sets = data.getDataSetCount();
        float slot = data.getBarWidth();
        float share = slot / sets;
        float base = Math.max(minY, Math.min(0f, maxY));
        boolean drawValues = data.getEntryCount() <= maxVisibleValueCount;
        for (int s = 0; s < sets; s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            List<BarEntry> values = set.getValues();
            ValueFormatter formatter = set.getValueFormatter() != null ? set.getValueFormatter() : plainFormatter;
            int shown = (int) Math.ceil(phaseX * values.size());
            for (int i = 0; i < shown; i++) {
                BarEntry entry = values.get(i);
                // Here several data sets share each x side by side. The library centres every
                // set's bar on its own x, so bars overlap unless groupBars shifts them.
                float l = px(entry.getX() - slot / 2f + s * share);
                float r = px(entry.getX() - slot / 2f + (s + 1) * share);
                float y = Math.max(minY, Math.min(maxY, base + (entry.getY() - base) * phaseY));
                if (drawBarShadow) {
                    paint.setColor(0xFFD7D7D7);
                    canvas.drawRect(l, content.top, r, content.bottom, paint);
                }
                paint.setColor(set.getColor());
                canvas.drawRect(l, py(Math.max(y, base)), r, py(Math.min(y, base)), paint);
                if (drawValues && set.isDrawValuesEnabled()) {
                    text(9f, 0xFF3F3F3F, Paint.Align.CENTER);
                    float ty = y >= base ? py(y) - dp(3f) : py(y) + dp(3f) + lineHeight();
                    canvas.drawText(formatter.getFormattedValue(entry.getY()), (l + r) / 2f, ty, paint);
                }
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] values, float x, Paint.Align align, float shift) {
        if (!axis.isEnabled()) return;
        paint.setColor(axis.getAxisLineColor());
        canvas.drawLine(x, content.top, x, content.bottom, paint);
        text(axis.getTextSize(), axis.getTextColor(), align);
        String[] labels = labels(axis, values);
        for (int i = 0; i < values.length; i++) {
            if (labels[i] == null) continue;
            canvas.drawText(labels[i], x + shift, py(values[i]) - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    /** Measures the legend, and draws it from (x, y) when canvas is given; returns its width and height. */
    private float[] drawLegend(Canvas canvas, float x, float y) {
        text(legend.getTextSize(), legend.getTextColor(), Paint.Align.LEFT);
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float form = dp(8f), gap = dp(4f), row = Math.max(form, lineHeight());
        float width = 0f, height = 0f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BarDataSet set = data.getDataSetByIndex(i);
            String label = set.getLabel() == null ? "" : set.getLabel();
            float entry = form + gap + paint.measureText(label);
            float ex = vertical ? x : x + width + (i > 0 ? 2 * gap : 0f);
            float ey = vertical ? y + height + (i > 0 ? dp(legend.getYEntrySpace()) : 0f) : y;
            if (canvas != null) {
                paint.setColor(set.getColor());
                canvas.drawRect(ex, ey + (row - form) / 2f, ex + form, ey + (row + form) / 2f, paint);
                paint.setColor(legend.getTextColor());
                canvas.drawText(label, ex + form + gap, ey + row / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
            }
            if (vertical) {
                width = Math.max(width, entry);
                height = ey - y + row;
            } else {
                width = ex - x + entry;
                height = row;
            }
        }
        return new float[]{width, height};
    }

    /** Label positions from the first multiple of a round step (1, 2, 2.5 or 5 times a power of ten). */
    private static float[] steps(AxisBase axis, float min, float max) {
        double raw = (max - min) / axis.getLabelCount();
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude * 10;
        for (double nice : new double[]{1, 2, 2.5, 5}) {
            if (raw <= nice * magnitude) {
                step = nice * magnitude;
                break;
            }
        }
        if (axis.isGranularityEnabled()) step = Math.max(step, axis.getGranularity());
        // Adding 0.0 turns -0.0 into 0.0.
        double first = Math.ceil(min / step) * step + 0.0;
        float[] values = new float[Math.max(0, (int) Math.floor((max - first) / step + 1e-6) + 1)];
        for (int i = 0; i < values.length; i++) values[i] = (float) (first + i * step);
        return values;
    }

    private String[] labels(AxisBase axis, float[] values) {
        ValueFormatter formatter = axis.getValueFormatter() != null ? axis.getValueFormatter() : plainFormatter;
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = formatter.getAxisLabel(values[i], axis);
        return labels;
    }

    private float widest(String[] labels) {
        float widest = 0f;
        for (String label : labels) if (label != null) widest = Math.max(widest, paint.measureText(label));
        return widest;
    }

    private float rotatedHeight(String label) {
        if (label == null) return 0f;
        double angle = Math.toRadians(xAxis.getLabelRotationAngle());
        return (float) (Math.abs(paint.measureText(label) * Math.sin(angle))
                + Math.abs(lineHeight() * Math.cos(angle)));
    }

    private void text(float sizeDp, int color, Paint.Align align) {
        paint.setTextSize(dp(sizeDp));
        paint.setColor(color);
        paint.setTextAlign(align);
    }

    private float lineHeight() {
        return paint.descent() - paint.ascent();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float px(float x) {
        return content.left + (x - minX) / (maxX - minX) * content.width();
    }

    private float py(float y) {
        return content.bottom - (y - minY) / (maxY - minY) * content.height();
    }
}
