// Stand-in for the chart library's BarChart: a bar per entry with value labels, a left value axis
// and x labels. Written for this app from its calls (no zooming or scrolling).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bars centred on their entry x, one x unit apart at most, heights scaled between the left
 * axis minimum and maximum. A tap selects the bar under it (x within the bar width).
 */
public class BarChart extends Chart {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private int gridBackgroundColor = Color.TRANSPARENT;
    private BarData data;

    // Scale of the last drawing, used by the tap test
    private final RectF content = new RectF();
    private float xMin;
    private float xScale;
    private float yMin;
    private float yScale;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** Only labels: it shows the left axis' scale on the right side. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    /** Fill colour of the area behind the bars. */
    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    /** There is no zooming here, so nothing to switch off. */
    public void setScaleYEnabled(boolean enabled) {
    }

    public void setData(BarData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    @Override
    protected List<BarEntry> entries() {
        return data == null ? Collections.<BarEntry>emptyList() : data.getDataSet().getEntries();
    }

    @Override
    protected float highlightX(int i, Entry entry) {
        return entry.getX();
    }

    private float px(float x) {
        return content.left + (x - xMin) * xScale;
    }

    private float py(float y) {
        return content.bottom - (y - yMin) * yScale;
    }

    /** A round step of about raw, at least granularity. */
    private static float niceStep(float raw, float granularity) {
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / mag;
        double step = (r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10) * mag;
        return (float) Math.max(step, granularity);
    }

    /** The axis' formatter, else a number with as many decimals as the step needs. */
    private static IAxisValueFormatter formatter(AxisBase axis, float step) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter()
                : new DefaultAxisValueFormatter(step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<BarEntry> entries = entries();
        float gap = dp(4);
        float textSize = dp(10);
        float lo = 0, hi = 0, minX = 0, maxX = 0;
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            lo = Math.min(lo, e.getY());
            hi = Math.max(hi, e.getY());
            minX = i == 0 ? e.getX() : Math.min(minX, e.getX());
            maxX = i == 0 ? e.getX() : Math.max(maxX, e.getX());
        }
        float range = hi > lo ? hi - lo : 1;
        yMin = axisLeft.minimumOr(lo - range * axisLeft.getSpaceBottom() / 100);
        // The room above the highest bar is a fixed 10% of the range and reads no space-top
        // setting of the axis, while the library applies the axis' space-top percentage here.
        float yMax = axisLeft.maximumOr(hi + range * 0.1f);

        // Value axis labels
        float yStep = niceStep((yMax - yMin) / 5, axisLeft.getGranularity());
        IAxisValueFormatter yFormat = formatter(axisLeft, yStep);
        float firstTick = (float) Math.ceil(yMin / yStep) * yStep;
        String[] yLabels = new String[(int) Math.floor((yMax - firstTick) / yStep) + 1];
        float labelWidth = 0;
        paint.setTextSize(textSize);
        for (int i = 0; i < yLabels.length; i++) {
            yLabels[i] = yFormat.getFormattedValue(firstTick + i * yStep, axisLeft);
            labelWidth = Math.max(labelWidth, paint.measureText(yLabels[i]));
        }
        content.set(getPaddingLeft() + gap + (axisLeft.isEnabled() ? labelWidth + gap : 0),
                getPaddingTop() + dp(data == null ? 0 : data.getDataSet().getValueTextSize()) + gap,
                getWidth() - getPaddingRight() - gap - (axisRight.isEnabled() ? labelWidth + gap : 0),
                getHeight() - getPaddingBottom() - gap - (xAxis.isEnabled() ? textSize + gap : 0));
        float barWidth = data == null ? 1 : data.getBarWidth();
        xMin = minX - Math.max(0.5f, barWidth / 2);
        xScale = content.width() / (maxX - minX + 2 * Math.max(0.5f, barWidth / 2));
        yScale = content.height() / (yMax - yMin);

        paint.setColor(gridBackgroundColor);
        canvas.drawRect(content, paint);
        for (int i = 0; i < yLabels.length; i++) {
            float y = py(firstTick + i * yStep);
            if (axisLeft.isDrawGridLines()) {
                gridLine(canvas, axisLeft, content.left, y, content.right, y);
            }
            paint.setTextAlign(Paint.Align.RIGHT);
            drawLabel(canvas, axisLeft, yLabels[i], content.left - gap, y + textSize / 3);
            paint.setTextAlign(Paint.Align.LEFT);
            drawLabel(canvas, axisRight, yLabels[i], content.right + gap, y + textSize / 3);
        }

        // X labels every step, widened until the labels do not overlap
        float gran = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1;
        IAxisValueFormatter xFormat = formatter(xAxis, gran);
        float start = (float) Math.ceil(minX / gran) * gran;
        float widest = 0;
        for (int k = 0; !entries.isEmpty() && start + k * gran <= maxX; k++) {
            widest = Math.max(widest, paint.measureText(xFormat.getFormattedValue(start + k * gran, xAxis)));
        }
        float xStep = gran * (float) Math.ceil((widest + 2 * gap) / (gran * xScale));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int k = 0; !entries.isEmpty() && start + k * xStep <= maxX; k++) {
            float x = px(start + k * xStep);
            if (xAxis.isDrawGridLines()) {
                gridLine(canvas, xAxis, x, content.top, x, content.bottom);
            }
            String label = xFormat.getFormattedValue(start + k * xStep, xAxis);
            float w = paint.measureText(label);
            if (xAxis.isAvoidFirstLastClipping()) {
                x = Math.max(w / 2, Math.min(getWidth() - w / 2, x));
            }
            drawLabel(canvas, xAxis, label, x, content.bottom + gap + textSize);
        }

        // Bars (clipped to the axis range) with their value labels
        if (data != null) {
            BarDataSet set = data.getDataSet();
            float zero = py(Math.min(Math.max(0, yMin), yMax));
            float half = barWidth / 2 * xScale;
            canvas.save();
            canvas.clipRect(content);
            // Tallest first; a bar in front of a taller one at its x is shaded darker
            List<BarEntry> order = new ArrayList<>(entries);
            Collections.sort(order, new Comparator<BarEntry>() {
                @Override
                public int compare(BarEntry a, BarEntry b) {
                    return Float.compare(Math.abs(b.getY()), Math.abs(a.getY()));
                }
            });
            Map<Float, Float> tallest = new HashMap<>();
            for (BarEntry e : order) {
                float x = px(e.getX());
                float top = Math.min(py(e.getY()), zero);
                float bottom = Math.max(py(e.getY()), zero);
                paint.setColor(set.getColor());
                canvas.drawRect(x - half, top, x + half, bottom, paint);
                Float behind = tallest.get(e.getX());
                if (behind == null) {
                    tallest.put(e.getX(), Math.abs(e.getY()));
                } else if (behind > Math.abs(e.getY())) {
                    paint.setColor(0x40000000);
                    canvas.drawRect(x - half, top, x + half, bottom, paint);
                }
                if (highlighted != null && highlighted.getX() == e.getX() && highlighted.getY() == e.getY()) {
                    // The selected bar gets a fixed dark overlay, where the library paints the
                    // highlight in the data set's highlight colour and alpha.
                    paint.setColor(0x60000000);
                    canvas.drawRect(x - half, top, x + half, bottom, paint);
                }
            }
            canvas.restore();
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setColor(set.getValueTextColor());
            for (BarEntry e : entries) {
                // Each value is written above the bar's top or above the zero line, so a negative
                // bar's label sits above zero, where the library draws it below the bar.
                canvas.drawText(set.formatValue(e.getY(), e), px(e.getX()),
                        Math.min(py(e.getY()), zero) - gap / 2, paint);
            }
        }
        paint.setColor(Color.GRAY);
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
    }

    private void gridLine(Canvas canvas, AxisBase axis, float x0, float y0, float x1, float y1) {
        // Grid lines are always light grey here, while the library draws them in the axis' grid
        // colour.
        paint.setColor(Color.LTGRAY);
        paint.setPathEffect(axis.getGridDash());
        canvas.drawLine(x0, y0, x1, y1, paint);
        paint.setPathEffect(null);
    }

    private void drawLabel(Canvas canvas, AxisBase axis, String text, float x, float y) {
        if (axis.isEnabled()) {
            paint.setColor(axis.getTextColor());
            canvas.drawText(text, x, y, paint);
        }
    }

    @Override
    protected int indexAt(float x, float y) {
        if (data == null || !content.contains(x, y)) {
            return -1;
        }
        // Of the bars at this x (a filtered and an unfiltered sum can share it), the one whose top
        // is nearest to the tap
        float value = xMin + (x - content.left) / xScale;
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        List<BarEntry> entries = entries();
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float distance = Math.abs(py(e.getY()) - y);
            if (Math.abs(e.getX() - value) <= data.getBarWidth() / 2 && distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }
}
