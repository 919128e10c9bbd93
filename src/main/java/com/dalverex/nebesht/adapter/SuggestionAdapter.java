/*
 * Feeds string suggestions to a list view and filters them down to those that start with the typed
 * prefix, ignoring case. On the first filter, a copy of the current items is saved as allItems,
 * and every later filter runs against that copy. publishResults then replaces items with the
 * filtered list, and getItem, getCount and getView all read from items.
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
import androidx.annotation.Nullable;

import com.dalverex.nebesht.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends ArrayAdapter<String> {
	private List<String> items;
	private List<String> allItems;
	private final SuggestionFilter filter;
	private final int resourceId;

	public SuggestionAdapter(@NonNull Context context, int resourceId, @NonNull List<String> items) {
		super(context, resourceId, items);
		this.filter = new SuggestionFilter();
		this.items = items;
		this.resourceId = resourceId;
	}

	@Nullable
	@Override
	public String getItem(int position) {
		// Reads from items, not from the base ArrayAdapter storage, so the filtered list decides
		// what is shown.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(parent.getContext());
			convertView = vi.inflate(resourceId, parent, false);
		}

		String suggestedOpt = getItem(position);
		// The layout passed as resourceId must contain tv_ish_Caption, and it is looked up on
		// every bind.
		TextView itemTextView = convertView.findViewById(R.id.tv_ish_Caption);
		itemTextView.setText(suggestedOpt);

		return convertView;
	}

	// NOTE: internal (non-static) class is required to access outer instance properties
	class SuggestionFilter extends Filter {
		private final Object lock = new Object();

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The backup is taken only once, from whatever items holds at the first filter.
			if (allItems == null) { // make a backup for original list
				synchronized (lock) {
					allItems = new ArrayList<>(items);
				}
			}

			if (prefix == null || prefix.length() == 0) {
				synchronized (lock) {
					// An empty or null prefix returns the backup list itself, not a copy.
					results.values = allItems;
					results.count = allItems.size();
				}
			} else {
				// Items starting with the prefix, ignoring case, are kept.
				final String prefixText = prefix.toString().toLowerCase();
				final List<String> allItemsList = new ArrayList<>();
				for (String item : allItems)
					if (item.toLowerCase().startsWith(prefixText)) allItemsList.add(item);

				results.values = allItemsList;
				results.count = allItemsList.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			if (results.values != null) { // results.values has the result of performFiltering()
				// Filter runs performFiltering off the UI thread and this method on it, so items
				// is only swapped here.
				items = (ArrayList<String>) results.values;
			} else {
				items = null;
			}

			// An empty result calls notifyDataSetInvalidated, while a non-empty one calls
			// notifyDataSetChanged.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
