/*
 * Shows a list of strings as RecyclerView rows, highlights at most one row and reports taps by
 * adapter position. The adapter inflates and binds each row's text and background. Each holder
 * handles its own clicks and passes the current position to the shared ViewClickListener. The
 * selected index is read only while binding, so a change shows once the affected rows are bound
 * again.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.List;

public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.AlphabetHolder> {

    private final Context context;
    private final List<String> items;
    private final ViewClickListener listener;
    /**
     * -1 matches no row, so every row starts with the plain background.
     */
    private int selectedPosition = -1;

    public AlphabetAdapter(Context con, List<String> list, ViewClickListener viewClickListener) {
        this.context = con;
        this.items = list;
        this.listener = viewClickListener;
    }

    @NonNull
    @Override
    public AlphabetHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View viewItem = LayoutInflater.from(context).inflate(R.layout.item_alphabet, viewGroup, false);
        return new AlphabetHolder(viewItem, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull AlphabetHolder holder, int i) {
        holder.textView.setText(items.get(i));
        // Only the row whose index equals selectedPosition gets the bottom-border background.
        // Every other row is reset to the plain one, which matters because a recycled view keeps
        // the background from its last bind.
        holder.layout.setBackgroundResource(i == selectedPosition? R.drawable.bg_border_bottom:R.drawable.bg_lv_item);
    }

    /**
     * Stores the index without notifying the adapter, so the caller must trigger a rebind for the
     * highlight to move.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class AlphabetHolder extends RecyclerView.ViewHolder {

        private final LinearLayout layout;
        private final TextView textView;
        private final ViewClickListener listener;

        public AlphabetHolder(View view, ViewClickListener viewClickListener) {
            super(view);
            listener = viewClickListener;
            layout = view.findViewById(R.id.item_Alphabet);
            textView = view.findViewById(R.id.tv_ia_Alphabet);
            view.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View itemView) {
            // The position is read at click time, not captured at bind, so it stays right after
            // items move. Clicks while the holder has no position (NO_POSITION) are dropped, as
            // are clicks when there is no listener.
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClick(itemView, pos);
            }
        }
    }
}
