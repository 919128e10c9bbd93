/*
 * Shows Title entries as RecyclerView rows with a title and a count, and forwards each row click
 * to a ViewClickListener with the clicked row's adapter position. Stable ids come from each
 * Title's id, and the list is the caller's ArrayList, held by reference.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.model.Title;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class TitleListAdapter extends RecyclerView.Adapter<TitleListAdapter.TitleViewHolder> {

    private final Context context;
    private final List<Title> items;
    private final ViewClickListener clickListener;

    public TitleListAdapter(Context context, ArrayList<Title> arrayList, ViewClickListener clickListener) {
        this.context = context;
        this.items = arrayList;
        this.clickListener = clickListener;
        // Stable ids let RecyclerView match rows across data changes, using the ids that getItemId
        // returns.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_title, parentView, false);
        return new TitleViewHolder(itemView, clickListener);
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, final int position) {
        // Nothing else is bound per row here. The click handling is set once in the holder and
        // finds its row through getAdapterPosition.
        Title title = items.get(position);
        holder.titleView.setText(title.getTitle());
        holder.countView.setText(title.getCount());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView countView;

        private final ViewClickListener itemClickListener;

        public TitleViewHolder(View itemView, final ViewClickListener itemClickListener) {
            super(itemView);

            this.itemClickListener = itemClickListener;

            titleView = itemView.findViewById(R.id.tv_it_Title);
            countView = itemView.findViewById(R.id.tv_it_Count);

            // Click listener for item
            itemView.setOnClickListener(view -> onItemClick(itemView, view));

        }

        /**
         * The whole item view is passed on as the parent view. A click made while the holder has
         * no adapter position, such as just after a removal, is ignored, as is a click when no
         * listener was given.
         */
        private void onItemClick(View parentView, View clickedView) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                this.itemClickListener.onItemClick(parentView, position);
            }
        }

    }

}
