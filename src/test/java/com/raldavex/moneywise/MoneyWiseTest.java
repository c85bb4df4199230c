/*
 * Starts the main activity and checks that its pager holds exactly the five tabs with these titles
 * in this order, and that all five fragments report an active instance.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyWiseTest {

    @Test
    public void startsWithItsFiveTabs() {
        MoneyWise activity = TestApp.start();
        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"Register", "List", "Accounts", "Graph", "Budget"};
        // Checking the count first lets the loop below cover every page.
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        assertTrue(RegisterFragment.hasActiveInstance() && ListFragment.hasActiveInstance()
                && AccountsFragment.hasActiveInstance() && GraphFragment.hasActiveInstance()
                && BudgetFragment.hasActiveInstance());
    }
}
