/*
 * Runs a small calculator whose state is value, the pending op and the typed entry. press handles
 * each key, and apply folds the entry into value with the pending operator, strictly left to
 * right, so 2 + 3 × 4 = gives 20. OK first applies any unfinished entry, then passes a finite
 * result to the listener as a float.
 */
package com.raldavex.moneywise.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.R;
import com.raldavex.moneywise.util.CurrencyUtil;

import java.text.DecimalFormatSymbols;

/**
 * A four-function calculator that starts from the current amount; OK hands the result to the
 * listener. Operators work left to right.
 */
public class CalculatorDialog extends AppCompatDialog {

    private final OnAmountSetListener listener;
    /**
     * Taken from the default locale. It is only shown on screen; entry keeps '.' so that
     * Double.parseDouble can read it.
     */
    private final char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    private TextView display;
    private double value;
    /** Pending operator, 0 for none */
    private char op;
    /** The number being typed, with '.' as decimal point */
    private String entry = "";

    public CalculatorDialog(Context ctx, float currentAmount, OnAmountSetListener listener) {
        super(ctx);
        this.value = currentAmount;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator_dialog);
        setTitle(R.string.calculator_title);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        display = findViewById(R.id.calc_display);
        LinearLayout keys = findViewById(R.id.calc_keys);
        // Each string is one row of keys. The minus key is the Unicode sign − rather than '-', and
        // apply matches that same character.
        for (String row : new String[]{"789÷", "456×", "123−", "C0.+", "="}) {
            LinearLayout line = new LinearLayout(getContext());
            for (char key : row.toCharArray()) {
                Button button = new Button(getContext());
                button.setText(String.valueOf(key == '.' ? decimalSeparator : key));
                button.setOnClickListener(v -> press(key));
                line.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            keys.addView(line);
        }
        press('='); // shows the starting amount
        findViewById(R.id.cancel_btn).setOnClickListener(v -> dismiss());
        findViewById(R.id.ok_btn).setOnClickListener(v -> {
            apply();
            // Dividing by zero leaves value infinite, or NaN for 0 ÷ 0. In that case the listener
            // is not called and the dialog just closes.
            if (!Double.isInfinite(value) && !Double.isNaN(value))
                listener.onAmountSet((float) value);
            dismiss();
        });
    }

    private void press(char key) {
        if (Character.isDigit(key)) {
            entry += key;
        } else if (key == '.') {
            if (!entry.contains("."))
                entry += entry.isEmpty() ? "0." : ".";
        } else if (key == 'C') {
            value = 0;
            op = 0;
            entry = "";
        } else {
            apply();
            // An operator first applies the pending one, so pressing + then × only swaps the
            // pending operator. For example, starting from 10 and pressing +, 5, =: + finds no
            // entry, 5 is typed, and = makes value 15 and clears op.
            op = key == '=' ? 0 : key;
        }
        display.setText(entry.isEmpty() ? CurrencyUtil.formatAmountWithNoCurrency(getContext(), (float) value)
                : entry.replace('.', decimalSeparator));
    }

    /** Applies the pending operator to the typed number; without one the typed number replaces the value. */
    private void apply() {
        if (entry.isEmpty())
            return;
        double x = Double.parseDouble(entry);
        switch (op) {
            case '+': value += x; break;
            case '−': value -= x; break;
            case '×': value *= x; break;
            case '÷': value /= x; break;
            default: value = x;
        }
        entry = "";
    }
}
