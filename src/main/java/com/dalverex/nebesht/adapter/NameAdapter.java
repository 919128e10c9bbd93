/*
 * Shows NameItem rows with a name, an optional subtitle and an optional localized count, and
 * reports row taps with their adapter position. Each optional view is hidden with GONE when it has
 * nothing to show. Stable ids come from the item ids.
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
import com.dalverex.nebesht.model.NameItem;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class NameAdapter extends RecyclerView.Adapter<NameAdapter.NameHolder> {

    private final Context context;
    private final List<NameItem> names;
    private final ViewClickListener listener;

    public NameAdapter(Context con, ArrayList<NameItem> names, ViewClickListener viewClickListener) {
        this.context = con;
        this.names = names;
        this.listener = viewClickListener;

        setHasStableIds(true);
    }

    @NonNull
    @Override
    public NameHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View viewItem = LayoutInflater.from(context).inflate(R.layout.item_name, viewGroup, false);
        return new NameHolder(viewItem, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull NameHolder holder, int i) {
        NameItem name = names.get(i);
        holder.nameView.setText(name.getName());
        holder.startView.setText(name.getSubtitle());
        // A null or empty subtitle hides its view, so the row collapses to just the name.
        holder.startView.setVisibility(name.getSubtitle() == null || name.getSubtitle().isEmpty()? View.GONE : View.VISIBLE);
        // The count is turned into localized digits by CommonUtils and then filled into the
        // names_count string resource as its argument.
        holder.countView.setText(context.getString(R.string.names_count, CommonUtils.toLocalizedInt(name.getCount())));
        // A count of zero or below hides the view, even though its text was set on the line above.
        holder.countView.setVisibility(name.getCount() > 0? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public long getItemId(int position) {
        return names.get(position).getId();
    }

    public static class NameHolder extends RecyclerView.ViewHolder {

        private final ViewClickListener listener;
        private final TextView nameView;
        private final TextView startView;
        private final TextView countView;

        public NameHolder(View view, ViewClickListener listener) {
            super(view);
            this.listener = listener;
            nameView = view.findViewById(R.id.tv_in_Name);
            startView = view.findViewById(R.id.tv_in_Start);
            countView = view.findViewById(R.id.tv_in_Count);
            // The lambda passes the root view captured at construction instead of the clicked
            // view. Because the listener sits on the root, both are the same view.
            view.setOnClickListener(itemView -> onItemClick(view, itemView));
        }

        private void onItemClick(View view, View itemView) {
            // The position is read at click time. NO_POSITION and a null listener make the click a
            // no-op.
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClick(view, pos);
            }
        }
    }
}
