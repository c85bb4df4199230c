/*
 * Displays the transactions that match the shared active filter and lets the user change that
 * filter. onResume refreshes the filter buttons and reloads the list from the database. A filter
 * chosen in either dialog is stored through FilterManager; the fragment then reruns onResume and
 * tells the graph tab to refresh. The static instance is set on attach and cleared on detach, so
 * other screens can reach this tab only while it is attached and added.
 */
package com.raldavex.moneywise;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavex.moneywise.categories.CategoryManager;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.filter.FilterDialog;
import com.raldavex.moneywise.filter.FilterManager;
import com.raldavex.moneywise.filter.FilterMode;
import com.raldavex.moneywise.filter.FilterQuickSelectDialog;
import com.raldavex.moneywise.filter.OnFilterUpdatedListener;
import com.raldavex.moneywise.transaction.TransactionDO;
import com.raldavex.moneywise.util.CurrencyUtil;

import java.util.List;

/**
 * Tab 1: the transactions of the active filter, newest first; a tap opens one in the register
 * tab for editing.
 */
public class ListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set in onAttach and cleared in onDetach; callers check hasActiveInstance before using it.
     */
    public static ListFragment instance;

    private ListView listView;
    private ImageButton filterBtn;
    private ImageButton filterQuickSelectBtn;
    private TextView filterSummaryLabel;
    /**
     * Kept so that a tapped row position maps back to the transaction shown in that row.
     */
    private List<TransactionDO> transactions;

    public static boolean hasActiveInstance() {
        return instance != null && instance.isAdded();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);
        listView = rootView.findViewById(R.id.transactions_list);
        filterBtn = rootView.findViewById(R.id.filter_btn);
        filterQuickSelectBtn = rootView.findViewById(R.id.filter_quick_select_btn);
        filterSummaryLabel = rootView.findViewById(R.id.filter_summary);
        listView.setOnItemClickListener(this);
        filterBtn.setOnClickListener(this);
        filterQuickSelectBtn.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFilterButtonsVisibility();
        updateTransactionsList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instance = null;
    }

    /**
     * Opens a database, reads the records of the active filter into transactions and closes it,
     * then replaces the adapter with a new one built over that list.
     */
    public void updateTransactionsList() {
        DataBase db = new DataBase(getActivity());
        transactions = db.getRecords(FilterManager.getActiveFilter(getActivity()), -1, true);
        db.close();
        listView.setAdapter(new ArrayAdapter<TransactionDO>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, transactions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter fills text1 from the item's string form; both text lines are
                // overwritten below.
                View row = super.getView(position, convertView, parent);
                // text1 gets the date, two spaces and the description; text2 gets the category
                // name, two spaces and the amount formatted in the transaction's own currency.
                TransactionDO t = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(
                        t.getFormattedDate(getContext()) + "  " + t.getDescription());
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        CategoryManager.getCategoryName(getContext(), t.getCategory()) + "  "
                                + CurrencyUtil.formatAmount(getContext(), t.getAmount(), t.getCurrency()));
                return row;
            }
        });
    }

    void updateFilterButtonsVisibility() {
        Filter filter = FilterManager.getActiveFilter(getActivity());
        boolean active = filter.hasFilterSettings();
        // The filter icon and the summary label both follow whether the filter has any settings;
        // the summary text is set even while the label is hidden.
        filterBtn.setImageResource(active ? R.drawable.ic_filter_selected : R.drawable.ic_filter_outline);
        filterSummaryLabel.setVisibility(active ? View.VISIBLE : View.GONE);
        filterSummaryLabel.setText(filter.getFilterSummary(getActivity()));
        // The quick-select button appears only when at least one named filter is saved.
        filterQuickSelectBtn.setVisibility(FilterManager.getAllFilterNames(getActivity()).isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the two filter buttons register this listener, so any other id is the quick-select
        // button. The full dialog edits a clone, so the active filter stays unchanged until the
        // callback stores the result.
        if (v.getId() == R.id.filter_btn)
            new FilterDialog(getActivity(), filterSelectCallback, FilterManager.getActiveFilter(getActivity()).clone(),
                    FilterMode.LIST).show();
        else
            new FilterQuickSelectDialog(getActivity(), filterSelectCallback).show();
    }

    private OnFilterUpdatedListener filterSelectCallback = new OnFilterUpdatedListener() {
        @Override
        public void onUpdate(Filter activeFilter) {
            FilterManager.setActiveFilter(getActivity(), activeFilter);
            // Calling onResume reruns the button update and the list reload with the new filter.
            onResume();
            // The graph tab shares the active filter
            if (GraphFragment.hasActiveInstance())
                GraphFragment.instance.onResume();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Loads the tapped transaction into the register tab, then switches the pager to position
        // 0, which is that tab.
        RegisterFragment.instance.editTransaction(transactions.get(position).getId());
        ((MoneyWise) getActivity()).switchTab(0);
    }
}
