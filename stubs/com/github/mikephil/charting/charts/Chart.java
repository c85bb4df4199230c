// Stand-in for the chart library's common chart view: listener, highlight, legend and tap
// handling shared by BarChart and PieChart. Written for this app from its calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * A chart view: a tap on an entry highlights it and reports it to the listener, a tap elsewhere
 * clears the highlight and reports nothing selected.
 */
public abstract class Chart extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Legend legend = new Legend();
    protected Highlight highlighted;
    protected boolean touchEnabled = true;
    private OnChartValueSelectedListener listener;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Highlights the given value; null clears the highlight. */
    public void highlightValue(Highlight highlight) {
        highlighted = highlight;
        invalidate();
    }

    /** The entries shown, in data order (empty without data). */
    protected abstract List<? extends Entry> entries();

    /** Index of the entry drawn at the given pixel, or -1. */
    protected abstract int indexAt(float x, float y);

    /** The x a Highlight of entry i carries. */
    protected abstract float highlightX(int i, Entry entry);

    protected static float dp(float dp) {
        return Utils.convertDpToPixel(dp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        // Every ACTION_UP counts as a tap here, even after a drag, unlike the library.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int i = indexAt(event.getX(), event.getY());
            Entry entry = i < 0 ? null : entries().get(i);
            // Tapping the highlighted entry again keeps it highlighted here, unlike the library,
            // which clears it.
            highlighted = entry == null ? null : new Highlight(highlightX(i, entry), entry.getY());
            invalidate();
            if (listener != null) {
                if (entry == null) {
                    listener.onNothingSelected();
                } else {
                    listener.onValueSelected(entry, highlighted);
                }
            }
        }
        return true;
    }
}
