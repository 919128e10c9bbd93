package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.dialogs.PoetVisibilityDialog;
import com.dalverex.nebesht.font.FontCache;
import com.dalverex.nebesht.model.SelectablePoet;

import java.util.ArrayList;
import java.util.List;

/**
 * this adapter will be used to display checkable Poet list items
 */

public class SelectablePoetAdapter extends ArrayAdapter<SelectablePoet> {
    private final Context context;
    /**
     * The list is shared with ArrayAdapter, and check state is stored in these items, not in the
     * CheckBox views.
     */
    private final List<SelectablePoet> poets;
    private final OnItemCheckedListener checkListener;
    private final int primaryColor;
    private final int secondaryColor;

    public SelectablePoetAdapter(Context context, int resourceId, ArrayList<SelectablePoet> list, OnItemCheckedListener checkListener) {
        super(context, resourceId, list);
        this.context = context;
        this.poets = list;
        this.checkListener = checkListener;
        this.primaryColor = ContextCompat.getColor(context, R.color.textPrimary);
        this.secondaryColor = ContextCompat.getColor(context, R.color.textSecondary);
    }

    private void notifyItemChecked(int position, SelectablePoet item, View view) {
        if (checkListener != null)
            checkListener.onItemChecked(this, position, !item.isChecked(), view);
    }

    /**
     * this method returns the list of record IDs for poets that have been checked in the filter
     * @return ArrayList<Long>
     */
    public ArrayList<Long> getCheckedIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (SelectablePoet poet: poets) {
            if (poet.isChecked()) ids.add(poet.getId());
        }
        return ids;
    }

    /**
     * @return a <b>String</b> instance looking like: (1,2,3,4,6) indicating the checked IDs
     */
    public String getCheckedIdsQuery() {
        StringBuilder strBuilder = new StringBuilder();
        for (SelectablePoet poet: poets) {
            if (poet.isChecked()) strBuilder.append(poet.getId()).append(",");
        }

        // No checked poets gives "" and not "()"; setSelectionFromString treats "" as "select
        // all".
        if (strBuilder.toString().length() == 0) return "";

        // Wraps the list in brackets and drops the trailing comma, e.g. "1,2," becomes "(1,2)".
        return strBuilder.insert(0, "(")
                .deleteCharAt(strBuilder.length() - 1)
                .append(")").toString();
    }

    /**
     * set list of checked poets based on the provided query
     * @param query has CSV format or "" indicating all items MUST be selected
     */
    public void setSelectionFromString(String query) {
        // A null query leaves the current selection unchanged, unlike "", which checks every item.
        if (query == null) return;
        if (query.isEmpty()) {
            setAllChecked(true);
            return;
        }

        ArrayList<Long> ids = PoetVisibilityDialog.parseIdList(query);

        for (SelectablePoet poet : poets) {
            // Any poet whose id is not in the parsed list is unchecked, so the result matches the
            // query exactly.
            poet.setChecked(ids.contains(poet.getId()));
        }
        notifyDataSetChanged();
    }

    public void setAllChecked(boolean set) {
        for (int i = 0; i < poets.size(); i++) {
            poets.get(i).setChecked(set);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return poets.size();
    }

    @Override
    public long getItemId(int i) {
        return poets.get(i).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        CheckBoxHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_select_poet, viewGroup, false);
            holder = new CheckBoxHolder();
            holder.checkBox = view.findViewById(R.id.cb_isp_Poet);
            // The font is set once per inflated view; recycled views keep it.
            holder.checkBox.setTypeface(FontCache.getFontById(context, R.font.vazir));

            view.setTag(holder);
        } else {
            holder = (CheckBoxHolder) view.getTag();
        }

        final SelectablePoet item = poets.get(position);
        holder.checkBox.setText(item.getName());
        holder.checkBox.setTextColor(item.isChecked() ? primaryColor : secondaryColor);
        holder.checkBox.setChecked(item.isChecked());
        // The listener is replaced on each getView so it refers to this row's position and item.
        holder.checkBox.setOnClickListener((View v)-> notifyItemChecked(position, item, v));

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    static class CheckBoxHolder {
        CheckBox checkBox;
    }

    public interface OnItemCheckedListener {
        /**
         * this event informs a click on a Poet CheckBox
         * @param adapter to be accessed if necessary from outside of the method
         * @param position to be passed into item object if necessary
         * @param isChecked to be accessed from {@link SelectablePoet} item if necessary
         * @param view the view which raised this event, a Poet CheckBox in this case
         */
        void onItemChecked(SelectablePoetAdapter adapter, int position, boolean isChecked, View view);
    }
}
