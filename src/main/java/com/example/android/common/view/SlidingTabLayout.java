/*
 * Shows a horizontally scrolling row of page titles for a ViewPager and paints dividers and a
 * selection bar on top of them. setViewPager builds one equal-width TextView per adapter page
 * inside the inner strip. It wires each tap to the pager and listens for page changes, so it can
 * scroll the selected title toward the centre and repaint. The strip's own draw pass calls
 * drawIndicator after its children, and drawIndicator reads the pager's current item and the
 * colorizer. Nothing is painted until both a pager and a colorizer are set.
 */
package com.example.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldavex.moneywise.util.Util;

/**
 * A tab strip for a ViewPager: one title per page, the selected one underlined in the
 * colorizer's indicator colour, with divider lines between the titles; a tap selects the page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colours of the strip, per tab position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final LinearLayout strip;
    private final Paint paint = new Paint();
    private TabColorizer colorizer;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width, so when the titles fit, their weight of
        // 1 shares that width equally.
        setFillViewport(true);
        // The indicator is painted in dispatchDraw after super, so it lies over the tab views
        // rather than beneath them.
        strip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                drawIndicator(canvas);
            }
        };
        strip.setWillNotDraw(false);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        strip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        strip.removeAllViews();
        int padding = Util.dp(getContext(), 12);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip width evenly among the tabs, e.g. five tabs
            // on 500 px get 100 px each.
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                View tab = strip.getChildAt(position);
                // Centres the tab: with tab left 300, tab width 100 and view width 400, it scrolls
                // to 300 - (400 - 100) / 2 = 150.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                // Repaints the strip so the bar moves under the new current item.
                strip.invalidate();
            }
        });
    }

    private void drawIndicator(Canvas canvas) {
        if (viewPager == null || colorizer == null || strip.getChildCount() == 0)
            return;
        int height = strip.getHeight();
        // Stops one short, so no divider follows the last tab; each divider is the 1 px column at
        // a tab's right edge.
        for (int i = 0; i < strip.getChildCount() - 1; i++) {
            View tab = strip.getChildAt(i);
            paint.setColor(colorizer.getDividerColor(i));
            // Spans the middle half of the strip's height, e.g. 12 to 36 for a height of 48.
            canvas.drawRect(tab.getRight() - 1, height / 4, tab.getRight(), height * 3 / 4, paint);
        }
        int selected = viewPager.getCurrentItem();
        View tab = strip.getChildAt(selected);
        paint.setColor(colorizer.getIndicatorColor(selected));
        // A bar 3 dp high runs along the bottom edge under the selected tab.
        canvas.drawRect(tab.getLeft(), height - Util.dp(getContext(), 3), tab.getRight(), height, paint);
    }
}
