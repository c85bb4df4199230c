/*
 * Draws one budget as a fixed-height custom view: a bold line with name and amount, a bar filled
 * by the logged share of the amount, and a smaller line with logged and left. setModel stores the
 * BudgetItem that onDraw reads on each draw; with no model nothing is drawn. onMeasure builds the
 * height from the same font spacings, bar height and gaps that onDraw steps through, so the two
 * must change together.
 */
package com.raldavex.moneywise.budget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.raldavex.moneywise.R;
import com.raldavex.moneywise.util.CurrencyUtil;
import com.raldavex.moneywise.util.Util;

import java.util.Calendar;
import java.util.Currency;

/**
 * One budget row: name and amount, a bar of the logged part of the amount, then the logged amount
 * and what is left. An overdraft has a red bar and a red amount left.
 */
public class BudgetView extends View {

    private static final int GREEN = Color.rgb(0x4C, 0xAF, 0x50);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Not anti-aliased; it only fills rectangles.
     */
    private final Paint barPaint = new Paint();
    private final int defaultTextColor;
    /**
     * The bar height and the gap above and below the bar are converted from dp once.
     */
    private final int barHeight;
    private final int gap;
    private BudgetItem budget;

    /** budgetViewDate is not needed for drawing: the item's logged amount is already for it */
    public BudgetView(Context ctx, Calendar budgetViewDate, int defaultTextColor) {
        super(ctx);
        this.defaultTextColor = defaultTextColor;
        // Text sizes are in sp, so they follow the user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        smallPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        barHeight = Util.dp(ctx, 8);
        gap = Util.dp(ctx, 6);
    }

    public void setModel(BudgetItem budget) {
        this.budget = budget;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is two text lines, the bar and two gaps, plus padding; the width is taken
        // from the spec as given.
        int height = getPaddingTop() + (int) (textPaint.getFontSpacing() + gap + barHeight + gap
                + smallPaint.getFontSpacing()) + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (budget == null) {
            return;
        }
        Context ctx = getContext();
        Currency currency = budget.getCurrencyNotNull(ctx);
        boolean overdraft = budget.isExpenseOverdraft();
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();

        // name and amount
        float y = getPaddingTop() - textPaint.ascent();
        // The baseline above subtracts ascent, which is negative, so the top of the text touches
        // the top padding.
        textPaint.setColor(defaultTextColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(budget.getName(), left, y, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(CurrencyUtil.formatAmount(ctx, budget.getAmount(), currency), right, y, textPaint);

        // bar: logged part of the amount
        float top = getPaddingTop() + textPaint.getFontSpacing() + gap;
        barPaint.setColor(Color.GRAY);
        // A gray track across the full width, with the coloured part drawn over it.
        canvas.drawRect(left, top, right, top + barHeight, barPaint);
        float logged = Math.abs(budget.getLoggedAmount());
        // The share is capped at 1: an amount of 200 with 50 logged fills a quarter, and 300
        // logged fills it all; an amount of 0 or less shows a full bar.
        float part = budget.getAmount() > 0 ? Math.min(1f, logged / budget.getAmount()) : 1f;
        barPaint.setColor(overdraft ? Color.RED : GREEN);
        canvas.drawRect(left, top, left + (right - left) * part, top + barHeight, barPaint);

        // logged and left
        y = top + barHeight + gap - smallPaint.ascent();
        // The second line's baseline sits one gap below the bar, with its ascent added the same
        // way as the first line's.
        smallPaint.setColor(defaultTextColor);
        smallPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(ctx.getString(R.string.budget_logged, CurrencyUtil.formatAmount(ctx, logged, currency)), left, y, smallPaint);
        // Only the left amount turns red; the logged amount keeps the default colour.
        smallPaint.setColor(overdraft ? Color.RED : defaultTextColor);
        smallPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(ctx.getString(R.string.budget_left,
                CurrencyUtil.formatAmount(ctx, budget.calculateAmountLeft(), currency)), right, y, smallPaint);
    }
}
