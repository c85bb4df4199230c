package com.raldavex.moneywise.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/** Formats and parses amounts and lists the currencies. */
public class CurrencyUtil {

    /** Two decimals with the currency symbol, as the locale writes them */
    public static String formatAmount(Context ctx, float amount, Currency currency) {
        // Uses the default locale; the currency changes only the symbol. Exactly two decimals are
        // shown even for currencies that use 0 or 3.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(amount);
    }

    /** Two decimals in the locale's notation, as textToFloat reads them */
    public static String formatAmountWithNoCurrency(Context ctx, float amount) {
        return Util.format(amount);
    }

    /** Reads an amount written with the locale's decimal separator or '.'; "" is 0, bad text throws NumberFormatException */
    public static float textToFloat(Context ctx, String text) {
        // Only the locale's decimal separator is replaced; grouping separators stay. In a German
        // locale "12,5" becomes 12.5, but "1.234,5" becomes "1.234.5" and throws.
        text = text.trim().replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.');
        // BigDecimal also accepts exponents ("1e3" is 1000); floatValue rounds to float precision.
        return text.isEmpty() ? 0 : new BigDecimal(text).floatValue();
    }

    /** The ISO codes of all currencies, sorted; withNames adds each currency's name, e.g. "EUR - Euro". */
    public static String[] getAllCurrencies(Context ctx, boolean withNames) {
        List<String> codes = new ArrayList<>();
        for (Currency currency : Currency.getAvailableCurrencies())
            codes.add(currency.getCurrencyCode() + (withNames ? " - " + currency.getDisplayName() : ""));
        // Sorting the joined strings still sorts by code, because each starts with the
        // three-letter code.
        Collections.sort(codes);
        return codes.toArray(new String[0]);
    }

    /** The currency's symbol drawn in grey, to sit in an amount field; large draws it bigger. */
    public static Drawable getCurrencyImage(Context ctx, String code, boolean large) {
        // 24 or 18 sp converted to pixels for this display.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, large ? 24 : 18,
                ctx.getResources().getDisplayMetrics());
        return new SymbolDrawable(Currency.getInstance(code).getSymbol(), size);
    }

    /**
     * Returns the code unchanged.
     */
    public static CharSequence getCurrencyLabel(String code) {
        return code;
    }

    private static class SymbolDrawable extends Drawable {

        private final String symbol;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SymbolDrawable(String symbol, float textSize) {
            this.symbol = symbol;
            paint.setTextSize(textSize);
            paint.setColor(Color.GRAY);
        }

        @Override
        public void draw(Canvas canvas) {
            // Places the baseline so the glyph's middle sits on the bounds' centre. Ascent is
            // negative: with ascent -20 and descent 5, y is the centre plus 7.5.
            float y = getBounds().exactCenterY() - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(symbol, getBounds().left, y, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            // Includes a trailing space, leaving a gap between the symbol and the amount.
            return (int) Math.ceil(paint.measureText(symbol + " "));
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) Math.ceil(paint.descent() - paint.ascent());
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only the glyph is painted, and the rest of the bounds stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
