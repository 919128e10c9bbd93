/*
 * Shows strings in an AdapterView and narrows them with a Filter that matches case-insensitive
 * substrings. The first filter pass copies the current list into allItems, and every later pass
 * searches that copy, so clearing the query brings back the full list. Android's Filter runs
 * performFiltering on a worker thread and publishResults on the main thread, so items is replaced
 * only on the main thread.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.R;

import java.util.ArrayList;
import java.util.List;

public class SearchableStringAdapter extends ArrayAdapter<String> {

    private final int layoutResId;
    private final ListFilter filter = new ListFilter();
    /**
     * The list now shown. It starts as the constructor's list and is replaced by each published
     * filter result.
     */
    private List<String> items;
    /**
     * The full unfiltered list, captured once and searched on every later pass.
     */
    private List<String> allItems;

    public SearchableStringAdapter(Context con, int layoutResId, List<String> list) {
        super(con, layoutResId, list);
        this.items = list;
        this.layoutResId = layoutResId;
    }

    @Override
    public String getItem(int position) {
        // Reads the visible filtered list, not the superclass's storage, so positions match what
        // the filter last published.
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int pos, View itemView, ViewGroup viewGroup) {
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            itemView = inflater.inflate(layoutResId, viewGroup, false);
        }

        TextView tv = itemView.findViewById(R.id.tv_isl_Caption);
        tv.setText(getItem(pos));

        return itemView;
    }

    class ListFilter extends Filter {

        private final Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence param) {
            final FilterResults results = new FilterResults();
            // keep a copy of the complete list on the first filter pass
            if (allItems == null) {
                synchronized (lock) {
                    allItems = new ArrayList<>(items);
                }
            }
            // An empty or null query returns allItems itself rather than a copy. After it is
            // published, items and allItems are the same list.
            if (param == null || param.length() == 0) {
                synchronized (lock) {
                    results.values = allItems;
                    results.count = allItems.size();
                }
            } else {
                // The query and each item are lowercased with the default locale, and a match may
                // occur anywhere in the item. For example "ba" matches both "Abad" and "Saba".
                final String prefixString = param.toString().toLowerCase();
                final List<String> itemsList = new ArrayList<>();
                for (String item : allItems) {
                    final String value = item.toLowerCase();
                    if (value.contains(prefixString)) {
                        itemsList.add(item);
                    }
                }
                results.values = itemsList;
                results.count = itemsList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence param, FilterResults results) {
            if (results.values != null) {
                items = (ArrayList<String>) results.values;
            } else {
                items = null;
            }
            // A non-empty result redraws the list. A result with no matches marks the data set
            // invalid.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
