/*
 * Shows search results as RecyclerView rows: a title with query matches highlighted, an optional
 * count in brackets, and a path line. setQuery and setHighlight only store state that the next
 * bind reads, so rows must be rebound before either change shows. updateResults diffs the current
 * list against a new one with DiffUtil, pairing rows by name id and rebinding pairs whose equals
 * differs. It then copies the new items into the list held since construction. Row clicks are
 * forwarded as adapter positions.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder> {

	public final Context context;
	private final List<SearchResult> results;

	private String query;
	private boolean highlight;
	private final ViewClickListener clickListener;

	public SearchResultAdapter(Context context, ArrayList<SearchResult> list, ViewClickListener clickListener) {
		this.context = context;
		this.results = list;
		this.clickListener = clickListener;
		// Stable ids and diff matching both use result name ids, so two results with the same
		// name id are treated as one item.
		setHasStableIds(true);
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	@Override
	public void onBindViewHolder(final SearchResultHolder holder, int position) {
		final SearchResult result = results.get(position);

		// A missing text becomes "" so the highlighter always gets non-null text.
		String title = result.getText() == null || result.getText().isEmpty()
							   ? "" : result.getText();
		// The query is whatever setQuery last stored, so it is null until setQuery is called, and
		// the third argument is always false here.
		Spannable spannable = PoemDatabase.highlightMatches(
				new SpannableString(title), query, false, highlight);
		holder.titleView.setText(spannable);

		// title is reused for the count label, so a count of "12" shows "(12)", while a null or
		// empty count gives an empty label.
		title = result.getCount() == null || result.getCount().isEmpty()
						? "" : "(" + result.getCount() + ")";
		holder.countView.setText(title);
		// GONE, not INVISIBLE, so a row with no count leaves no gap where the label would be.
		holder.countView.setVisibility(result.getCount() == null || result.getCount().isEmpty() ? View.GONE : View.VISIBLE);

		// Text is always set, even to "", because recycled rows would otherwise keep the previous
		// result's path.
		String desc = result.getPath() != null ? result.getPath() : "";
		holder.descView.setText(desc);
	}

	@Override
	public SearchResultHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_search_result, viewGroup, false);
		return new SearchResultHolder(itemView, clickListener);
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void updateResults(List<SearchResult> newItems) {
		// The list itself, edited in place by the caller, has no old contents left to compare.
		if (newItems == this.results) { notifyDataSetChanged(); return; }
		// find differences in the two lists and update
		final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SearchResultDiffCallback(this.results, newItems));

		// The diff has to be computed before this clear, because the callback reads this.results
		// as the old list.
		this.results.clear();
		this.results.addAll(newItems);
		// Updates are dispatched only after the list holds the new items, so getItemCount and
		// onBindViewHolder match the positions DiffUtil reports.
		diffResult.dispatchUpdatesTo(this);
	}

	@Override
	public int getItemCount() {
		return results.size();
	}

	@Override
	public long getItemId(int position) {
		return results.get(position).getNameId();
	}

	public static class SearchResultHolder extends RecyclerView.ViewHolder {

		final TextView titleView;
		final TextView countView;
		final TextView descView;
		private final ViewClickListener listener;

		public SearchResultHolder(View v, ViewClickListener listener) {
            super(v);

            this.listener = listener;
            titleView = v.findViewById(R.id.tv_isr_Title);
            countView = v.findViewById(R.id.tv_isr_Cnt);
			descView = v.findViewById(R.id.tv_isr_Desc);

			v.setOnClickListener((view) -> onItemClick(v, view));
        }

        private void onItemClick(final View v, final View view) {
            int position = getAdapterPosition();
            // A row being removed or not yet laid out reports NO_POSITION, and its click is
            // ignored.
            if (position == RecyclerView.NO_POSITION) return;

            if (listener != null) listener.onItemClick(v, position);
        }
	}

	static class SearchResultDiffCallback extends DiffUtil.Callback {
		private final List<SearchResult> oldList;
		private final List<SearchResult> newList;

		SearchResultDiffCallback(List<SearchResult> oldList, List<SearchResult> newList) {
			this.oldList = oldList;
			this.newList = newList;
		}

		@Override
		public int getOldListSize() {
			return oldList.size();
		}

		@Override
		public int getNewListSize() {
			return newList.size();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			// Rows are paired across the two lists by name id, matching getItemId.
			return oldList.get(oldItemPosition).getNameId() == newList.get(newItemPosition).getNameId();
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			// Only paired rows reach this check, and a false result makes DiffUtil rebind that
			// row.
			return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
		}

		@Nullable
		@Override
		public Object getChangePayload(int oldItemPosition, int newItemPosition) {
			// The default payload is null, so a changed row gets a full rebind.
			return super.getChangePayload(oldItemPosition, newItemPosition);
		}
	}
}
