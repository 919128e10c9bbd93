/*
 * Binds DailyPoem entries to cards showing the date, the path as a title, and one or two lines.
 * Taps on a card and taps on its reload button go to separate listeners by adapter position. The
 * adapter has no update method: it reads the list given to its constructor directly, and
 * getItemCount treats a null list as empty. Stable ids come from the poem ids.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.model.DailyPoem;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for daily poem cards, shown as DailyPoem rows, with a reload button only on the
 * first card.
 */
public class DailyPoemAdapter extends RecyclerView.Adapter<DailyPoemAdapter.DailyPoemHolder> {

    private final Context context;
    /**
     * Held by reference, so a caller's later changes to this list show only after it notifies the
     * adapter.
     */
    private final List<DailyPoem> poems;
    private final ViewClickListener itemClickListener;
    private final ViewClickListener reloadListener;

    public DailyPoemAdapter(Context con, ArrayList<DailyPoem> poems,
                            ViewClickListener itemClickListener,
                            ViewClickListener reloadListener) {
        this.context = con;
        this.poems = poems;
        this.itemClickListener = itemClickListener;
        this.reloadListener = reloadListener;

        setHasStableIds(true);
    }

    @NonNull
    @Override
    public DailyPoemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View viewItem = LayoutInflater.from(context).inflate(R.layout.item_daily_poem, viewGroup, false);
        return new DailyPoemHolder(viewItem, itemClickListener, reloadListener);
    }

    @Override
    public void onBindViewHolder(@NonNull DailyPoemHolder holder, int i) {
        final DailyPoem item = poems.get(i);
        holder.dateView.setText(item.getDate());
        holder.titleView.setText(item.getPath());
        holder.line1View.setText(item.getLine1());
        final String line2 = item.getLine2();
        holder.line2View.setText(line2);
        // A null or empty second line hides its view with GONE, so a one-line poem takes no extra
        // space. The text is still set first, so a recycled view never keeps an older line.
        holder.line2View.setVisibility(line2 == null || line2.isEmpty()? View.GONE : View.VISIBLE);

        // Visibility is set on every bind because holders are recycled. Without this, a holder
        // that once showed row 0 would keep its reload button when bound to row 3.
        holder.reloadButton.setVisibility(i == 0? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so RecyclerView then never calls onBindViewHolder or
        // getItemId.
        return poems == null? 0 : poems.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids from DailyPoem ids must be unique among the shown poems.
        return poems.get(position).getId();
    }

    public static class DailyPoemHolder extends RecyclerView.ViewHolder {

        private final ViewClickListener itemClickListener;
        private final ViewClickListener reloadListener;
        private final ImageButton reloadButton;
        private final TextView dateView;
        private final TextView titleView;
        private final TextView line1View;
        private final TextView line2View;

        public DailyPoemHolder(View view, ViewClickListener itemClickListener, ViewClickListener reloadListener) {
            super(view);

            this.itemClickListener = itemClickListener;
            this.reloadListener = reloadListener;
            reloadButton = view.findViewById(R.id.ib_idp_Reload);
            dateView = view.findViewById(R.id.tv_idp_Date);
            titleView = view.findViewById(R.id.tv_idp_Title);
            line1View = view.findViewById(R.id.tv_idp_Line1);
            line2View = view.findViewById(R.id.tv_idp_Line2);
            reloadButton.setOnClickListener(this::onReloadClick);
            view.setOnClickListener(this::onItemClick);
        }

        private void onReloadClick(View itemView) {
            // The position is looked up at click time. Clicks while the holder has no position, or
            // with no listener, are dropped; the card click below follows the same rule.
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && reloadListener != null) {
                reloadListener.onItemClick(itemView, pos);
            }
        }

        private void onItemClick(View itemView) {
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(itemView, pos);
            }
        }
    }
}
