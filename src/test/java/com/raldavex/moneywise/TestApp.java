package com.raldavex.moneywise;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Shared steps of the tests: start the app, let its queued work run, register a transaction. */
public class TestApp {

    /**
     * Queued work runs before the activity is returned.
     */
    public static MoneyWise start() {
        MoneyWise activity = Robolectric.buildActivity(MoneyWise.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what the main looper has queued, delayed posts included. */
    public static void idle() {
        // Advances the clock by 2 seconds. Posts delayed longer than that stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Fills description and amount in the register tab and saves (expense unless toggled). */
    public static void register(MoneyWise activity, String description, String amount, boolean expense) {
        activity.switchTab(0);
        ((EditText) activity.findViewById(R.id.edit_description)).setText(description);
        ((EditText) activity.findViewById(R.id.edit_amount)).setText(amount);
        // A saved entry is an expense unless the toggle is clicked once to make it income.
        if (!expense)
            activity.findViewById(R.id.expense_income_btn).performClick();
        activity.findViewById(R.id.editSave).performClick();
        idle();
    }
}
