// Stand-in for the chart library's PieChart: coloured slices with value and entry labels.
// Written for this app from its calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.Collections;
import java.util.List;

/**
 * Slices clockwise from the top, in data order. Values are drawn inside the slices; entry labels
 * inside under the value, or outside at the end of a line. The tapped slice moves out a little.
 */
public class PieChart extends Chart {
    private static final float START_ANGLE = -90;
    private PieData data;
    private boolean usePercentValues;
    private boolean drawHole;
    private int entryLabelColor = Color.WHITE;

    private final RectF oval = new RectF();
    // Geometry of the last drawing, used by the tap test
    private float cx;
    private float cy;
    private float radius;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The app sets no caption text, so no description is drawn. */
    public void setDescription(Description description) {
    }

    /** Value labels show the percentage of the total instead of the value. */
    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
        invalidate();
    }

    /** A hole in the middle (white, half the radius). */
    public void setDrawHoleEnabled(boolean drawHole) {
        this.drawHole = drawHole;
        invalidate();
    }

    /**
     * Unlike the library, where a drag also rotates the pie by default, touch here only acts on a
     * finger lifting, as a tap.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        highlighted = null;
        PieDataSet set = data.getDataSet();
        // Each legend entry here carries only the slice colour, while the library's pie legend
        // entries also carry the slice labels.
        LegendEntry[] entries = new LegendEntry[set.getEntries().size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new LegendEntry(set.getColor(i));
        }
        legend.setEntries(entries);
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    @Override
    protected List<PieEntry> entries() {
        return data == null ? Collections.<PieEntry>emptyList() : data.getDataSet().getEntries();
    }

    @Override
    protected float highlightX(int i, Entry entry) {
        return i;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<PieEntry> entries = entries();
        if (entries.isEmpty()) {
            return;
        }
        PieDataSet set = data.getDataSet();
        boolean outside = set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float shift = dp(6);
        cx = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        cy = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f * (outside ? 0.65f : 1) - shift;
        float total = data.getYValueSum();
        float valueSize = dp(set.getValueTextSize());
        float labelSize = dp(13);
        float angle = START_ANGLE;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = 360 * e.getY() / total;
            double mid = Math.toRadians(angle + sweep / 2);
            float cos = (float) Math.cos(mid);
            float sin = (float) Math.sin(mid);
            // The tapped slice is moved out by 6 dp along its middle direction, whereas the
            // library draws a highlighted slice with its radius enlarged by the selection shift;
            // for example, slice 2 of a three-slice pie moves only when the highlight's x is 2.
            float off = highlighted != null && (int) highlighted.getX() == i ? shift : 0;
            paint.setColor(set.getColor(i));
            oval.set(cx - radius + off * cos, cy - radius + off * sin,
                    cx + radius + off * cos, cy + radius + off * sin);
            canvas.drawArc(oval, angle, sweep, true, paint);

            // Value label, and the entry label under it or outside
            float r = radius * (drawHole ? 0.75f : 0.6f);
            float x = cx + r * cos;
            float y = cy + r * sin;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(valueSize);
            paint.setColor(set.getValueTextColor());
            float value = usePercentValues ? e.getY() / total * 100 : e.getY();
            canvas.drawText(set.formatValue(value, e), x, y, paint);
            paint.setTextSize(labelSize);
            float labelX = x;
            float labelY = y + labelSize + dp(2);
            if (outside) {
                float sign = cos < 0 ? -1 : 1;
                float x1 = cx + radius * 1.15f * cos;
                float y1 = cy + radius * 1.15f * sin;
                paint.setColor(set.getValueLineColor());
                canvas.drawLine(cx + radius * cos, cy + radius * sin, x1, y1, paint);
                canvas.drawLine(x1, y1, x1 + sign * dp(8), y1, paint);
                paint.setTextAlign(cos < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
                labelX = x1 + sign * dp(10);
                labelY = y1 + labelSize / 3;
            }
            paint.setColor(entryLabelColor);
            canvas.drawText(e.getLabel(), labelX, labelY, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius / 2, paint);
        }
    }

    @Override
    protected int indexAt(float x, float y) {
        float dx = x - cx;
        float dy = y - cy;
        if (data == null || Math.hypot(dx, dy) > radius) {
            return -1;
        }
        // Angle clockwise from the top, then the slice covering it
        float a = ((float) Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE + 720) % 360;
        float total = data.getYValueSum();
        float end = 0;
        List<PieEntry> entries = entries();
        for (int i = 0; i < entries.size(); i++) {
            end += 360 * entries.get(i).getY() / total;
            if (a < end) {
                return i;
            }
        }
        return -1;
    }
}
