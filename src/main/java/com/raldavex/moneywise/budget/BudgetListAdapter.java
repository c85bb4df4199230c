/*
 * Feeds a list view with budget rows for one view date. All items are loaded once in the
 * constructor through BudgetManager, so the rows stay fixed for the life of the adapter. An empty
 * list shows a single notice row; otherwise there is one row per budget plus a trailing ad row
 * when an AdRequest was given. A click opens the budget overview dialog and a long click opens the
 * settings dialog, and both call onResume on the active BudgetFragment when the budget is changed
 * or deleted.
 */
package com.raldavex.moneywise.budget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.mikephil.charting.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.raldavex.moneywise.BudgetFragment;
import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.util.Util;

import java.util.Calendar;
import java.util.List;

public class BudgetListAdapter extends BaseAdapter {

    private Context ctx;
    private List<BudgetItem> items;
    private Calendar budgetViewDate;
    private AdRequest adRequest;
    private int defaultTextColor;

    private TextView adView;
    private int padding10dp;

    public BudgetListAdapter(Context ctx, Calendar budgetViewDate, AdRequest adRequest) {
        this.ctx = ctx;
        this.budgetViewDate = budgetViewDate;
        this.adRequest = adRequest;

        this.items = new BudgetManager(ctx).getAllBudgetItems(budgetViewDate);

        // Text color picked to contrast with the light or dark theme and handed to each new
        // BudgetView.
        defaultTextColor = Preferences.useLightTheme(ctx) ? Color.BLACK : Color.WHITE;

        this.padding10dp = Util.dp(ctx, 10);
    }

    /**
     * Null until the ad row has been rendered at least once.
     */
    public TextView getAdView() {
        return adView;
    }

    public List<BudgetItem> getAllItems() {
        return items;
    }

    @Override
    public int getCount() {
        // For example, 0 items gives 1 row for the notice, 3 items with an ad gives 4, and 3 items
        // without one gives 3.
        return items.isEmpty() ? 1 : (adRequest == null ? items.size() : items.size() + 1);
    }

    @Override
    public BudgetItem getItem(int position) {
        // Position items.size() is the ad slot and yields null, which getView uses to tell the ad
        // row apart; with no items every position yields null.
        return (items.isEmpty() || position == items.size()) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so -1 is returned for all of them.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items.isEmpty()) {
            return getEmptyListNotifier();
        }

        BudgetItem budget = getItem(position);

        if (budget == null) {
            // A new ad view is inflated on every call, and adView then refers to the latest one
            // returned by getAdView().
            return inflateAdView(parent);
        }

        BudgetView view;

        // Recycled views may be the ad TextView or the empty notice, so only a BudgetView is
        // reused; any other view gets a new BudgetView instead of a failing cast.
        if (convertView == null || !(convertView instanceof BudgetView)) {
            view = new BudgetView(ctx, budgetViewDate, defaultTextColor);

            // This is required to get the full width of the list item
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
            view.setBackgroundDrawable(ctx.getResources().getDrawable(android.R.drawable.list_selector_background));
            view.setPadding(padding10dp, padding10dp, padding10dp, padding10dp);

        } else {
            view = (BudgetView)convertView;
        }

        // Model and listeners are rebound every time because a recycled view may still carry
        // another budget and its id.
        view.setModel(budget);
        view.setOnClickListener(itemClicked(budget.getBudgetId()));
        view.setOnLongClickListener(itemLongClicked(budget.getBudgetId()));

        // Forces the view to redraw with the new model.
        view.invalidate();

        return view;
    }

    private View inflateAdView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the list view adds the row itself; parent only supplies layout
        // params.
        adView = (TextView) inflater.inflate(R.layout.ad_space_in_budget_list, parent, false);
        return adView;
    }

    private View getEmptyListNotifier() {
        TextView view = new TextView(ctx);
        view.setTextSize(16);
        view.setText(ctx.getString(R.string.budget_empty));

        // Ten dp on the sides and twenty dp on top and bottom, using the charting library's dp
        // conversion.
        int tenDp = (int) Utils.convertDpToPixel(10f);
        int twentyDp = tenDp * 2;
        view.setPadding(tenDp, twentyDp, tenDp, twentyDp);

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);

        return view;
    }

    private View.OnClickListener itemClicked(final int budgetId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the overview for the clicked budget at this adapter's view date.
                new BudgetOverviewDialog(ctx, budgetId, budgetViewDate, createOnBudgetModifiedListener()).show();
            }
        };
    }

    private View.OnLongClickListener itemLongClicked(final int budgetId) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new BudgetSettingsDialog(ctx, budgetId, createOnBudgetModifiedListener()).show();
                return true;
            }
        };
    }

    /**
     * Both callbacks do the same thing and are skipped when no BudgetFragment instance is active.
     */
    private OnBudgetModifiedListener createOnBudgetModifiedListener() {
        return new OnBudgetModifiedListener() {
            @Override
            public void onDeleted() {
                if (BudgetFragment.hasActiveInstance()) {
                    BudgetFragment.instance.onResume();
                }
            }

            @Override
            public void onChanged() {
                if (BudgetFragment.hasActiveInstance()) {
                    BudgetFragment.instance.onResume();
                }
            }
        };
    }
}
