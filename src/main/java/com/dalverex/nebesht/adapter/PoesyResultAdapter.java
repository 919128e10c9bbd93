/*
 * Shows a list of PoesyResult entries as RecyclerView rows with a title, subtitle and description,
 * and passes row clicks to a ViewClickListener as adapter positions. The adapter reads straight
 * from the list given to its constructor, so the caller must notify the adapter after changing
 * that list. Each holder sets up its click handling once, and onBindViewHolder only refreshes the
 * three texts.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.model.PoesyResult;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class PoesyResultAdapter extends RecyclerView.Adapter<PoesyResultAdapter.PoesyResultHolder> {
	@Override
	public long getItemId(int position) {
		// Stable ids come from each result's getId, so ids should be unique within the list or
		// RecyclerView can mix up rows.
		return poesyResults.get(position).getId();
	}

	private final List<PoesyResult> poesyResults;
	private final Context context;
	private final ViewClickListener listener;

	public PoesyResultAdapter(Context context, ArrayList<PoesyResult> list, ViewClickListener listener) {
		this.context = context;
		this.poesyResults = list;
		this.listener = listener;
		setHasStableIds(true);
	}

	@Override
	public void onBindViewHolder(@NonNull PoesyResultHolder holder, int position) {
		PoesyResult poesyResult = poesyResults.get(position);

		holder.titleTV.setText(poesyResult.getTitle());
		holder.subTitleTV.setText(poesyResult.getSubtitle());
		holder.descTV.setText(poesyResult.getDescription());
	}

	@NonNull
	@Override
	public PoesyResultHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_poesy_result, viewGroup, false);
		return new PoesyResultHolder(itemView, listener);
	}

	@Override
	public int getItemCount() {
		return poesyResults.size();
	}

	public static class PoesyResultHolder extends RecyclerView.ViewHolder {
		final TextView titleTV;
		final TextView subTitleTV;
		final TextView descTV;

		private final ViewClickListener listener;

		public PoesyResultHolder(View v, ViewClickListener itemClickListener) {
            super(v);
            this.listener = itemClickListener;

            titleTV = v.findViewById(R.id.tv_ipr_Line1);
            subTitleTV = v.findViewById(R.id.tv_ipr_Line2);
			descTV = v.findViewById(R.id.tv_ipr_Desc);

			// The handler is set once per holder, not per bind, and it looks the position up at
			// click time so it stays correct after items move.
			v.setOnClickListener((view)-> onItemClick(v, view) );
        }

        private void onItemClick(final View v, final View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the row has no current adapter position, for example while it is
            // being removed, so the click is dropped.
            if (position == RecyclerView.NO_POSITION) return;
            if (this.listener != null) this.listener.onItemClick(v, position);
        }
	}
}
