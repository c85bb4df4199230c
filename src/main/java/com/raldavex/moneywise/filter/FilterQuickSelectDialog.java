/*
 * Shows a list whose first row is "no filter" and whose other rows are the saved filter names,
 * then hands the chosen filter to the listener and closes. The names list is filled in onCreate,
 * and onItemClick maps a row position back to it, so row 0 always stands for an empty Filter.
 */
package com.raldavex.moneywise.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.R;
import com.raldavex.moneywise.db.FilterDB;

import java.util.ArrayList;
import java.util.List;

/** Lists "no filter" and the saved filters; picking one reports it. */
public class FilterQuickSelectDialog extends AppCompatDialog implements AdapterView.OnItemClickListener {

    private final OnFilterUpdatedListener listener;
    private final List<String> names = new ArrayList<>();

    public FilterQuickSelectDialog(Context ctx, OnFilterUpdatedListener listener) {
        super(ctx);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.quick_select);
        // This first entry shifts every saved name down by one position.
        names.add(getContext().getString(R.string.filter_none));
        names.addAll(FilterManager.getAllFilterNames(getContext()));
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Filter filter = new Filter();
        // Position 0 keeps the fresh, empty Filter; any other position loads the saved filter by
        // the name at that position.
        if (position > 0) {
            FilterDB db = new FilterDB(getContext());
            filter = db.getFilter(names.get(position));
            db.close();
        }
        listener.onUpdate(filter);
        dismiss();
    }
}
