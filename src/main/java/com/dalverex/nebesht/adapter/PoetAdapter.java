/*
 * Feeds NamedId entries to an AdapterView, showing each name in a reused row. Taps on the name
 * text, not the whole row, are reported with the entry's position. Row views are reused through a
 * holder stored in the view's tag. Ids come from the NamedId ids and are declared stable.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.model.NamedId;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class PoetAdapter extends ArrayAdapter<NamedId> {

    private final Context context;
    private final List<NamedId> poets;
    private final ViewClickListener listener;

    public PoetAdapter(Context con, int layoutResId, ArrayList<NamedId> list, ViewClickListener viewClickListener) {
        super(con, layoutResId, list);
        this.context = con;
        this.poets = list;
        this.listener = viewClickListener;
    }

    /**
     * With a null listener, taps do nothing.
     */
    private void notifyItemClick(int pos, View view) {
        if (listener != null)
            listener.onItemClick(view, pos);
    }

    @Override
    public int getCount() {
        // Counts the constructor's list directly, the same list the superclass was given.
        return poets.size();
    }

    @Override
    public long getItemId(int position) {
        return poets.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int pos, View itemView, ViewGroup viewGroup) {
        PoetHolder holder;
        // A view is inflated only when none is offered for reuse. A reused view carries its holder
        // in its tag, which avoids repeating findViewById.
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.item_bio_poet, viewGroup, false);
            holder = new PoetHolder();
            holder.nameView = itemView.findViewById(R.id.tv_ibp_Poet);

            itemView.setTag(holder);
        } else {
            holder = (PoetHolder) itemView.getTag();
        }

        NamedId poet = poets.get(pos);
        holder.nameView.setText(poet.getName());
        // The click listener is replaced on every call, so a reused view reports its current
        // position rather than the one it was created for.
        holder.nameView.setOnClickListener(view -> notifyItemClick(pos, view));

        return itemView;
    }

    static class PoetHolder {
        TextView nameView;
    }
}
