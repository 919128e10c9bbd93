/*
 * Shows SelectablePoet entries as a list of checkboxes whose text colour and left drawable tint
 * follow each item's checked flag. A click does not change the item. It only forwards the row
 * position and the requested new state to an OnItemCheckListener. The caller then updates the item
 * and refreshes the list. setAllChecked changes every item and redraws, and getUncheckedIds
 * collects the ids of the unchecked items for the caller. The items list is the caller's
 * ArrayList, held by reference here and also handed to ArrayAdapter.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.font.FontCache;
import com.dalverex.nebesht.model.SelectablePoet;

import java.util.ArrayList;
import java.util.List;

public class CheckableItemAdapter extends ArrayAdapter<SelectablePoet> {

    private final Context context;
    private final int layoutResId;
    private final List<SelectablePoet> items;
    private final OnItemCheckListener checkListener;
    private final int checkedColor;
    private final int uncheckedColor;

    public CheckableItemAdapter(Context context, int layoutResourceId, ArrayList<SelectablePoet> items, OnItemCheckListener checkListener) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = items;
        this.checkListener = checkListener;
        // Both colours are resolved once here, so each getView call only picks one of two stored
        // ints.
        checkedColor = ContextCompat.getColor(context, R.color.textPrimary);
        uncheckedColor = ContextCompat.getColor(context, R.color.textSecondary);
    }

    @Override
    public boolean hasStableIds() {
        // This is backed by getItemId returning the poem id, so ids are expected to be unique
        // within the list.
        return true;
    }

    /**
     * The listener gets the inverse of the stored flag, because the item itself is not updated
     * here. For example, an unchecked item reports checked = true. The listener must call
     * setChecked and notify the adapter itself, or the next bind shows the old state again.
     */
    private void onCheckToggled(int position, SelectablePoet item, View view) {
        if (checkListener != null)
            checkListener.onItemChecked(position, !item.isChecked(), view);
    }

    /**
     * Joins the ids of unchecked items with commas. For example, unchecked ids 3 and 7 give "3,7".
     * If every item is checked, or the list is empty, it returns "".
     */
    public String getUncheckedIds() {
        StringBuilder buffer = new StringBuilder();
        for (SelectablePoet item : items)
            if (!item.isChecked())
                buffer.append(item.getId()).append(",");
        if (buffer.toString().length() == 0)
            return "";
        // Drops the trailing comma that the loop leaves after the last id.
        buffer.deleteCharAt(buffer.length() - 1);
        return buffer.toString();
    }

    static class CheckableItemHolder {

        CheckBox checkBox;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final CheckableItemHolder holder;
        // A new row view is inflated only when no recycled one is offered. The holder is stored in
        // the tag so that recycled rows skip findViewById and the typeface setup.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);

            holder = new CheckableItemHolder();
            holder.checkBox = convertView.findViewById(R.id.cb_ipv_Visible);
            holder.checkBox.setTypeface(FontCache.getFontById(context, R.font.vazir));

            convertView.setTag(holder);
        } else {
            holder = (CheckableItemHolder) convertView.getTag();
        }

        final SelectablePoet item = items.get(position);
        holder.checkBox.setTextColor((item.isChecked()) ? checkedColor : uncheckedColor);
        // Index 0 of getCompoundDrawables is the left drawable. It is dereferenced without a
        // check, so the row layout must supply one. SRC_IN recolours it to the same colour as the
        // text.
        holder.checkBox.getCompoundDrawables()[0]
                .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat((item.isChecked()) ? checkedColor : uncheckedColor, BlendModeCompat.SRC_IN));
        holder.checkBox.setText(item.getName());
        holder.checkBox.setChecked(item.isChecked());
        // The listener is replaced on every bind so that a recycled row reports its current
        // position and item, not the ones it was first bound to.
        holder.checkBox.setOnClickListener(view -> onCheckToggled(position, item, view));

        return convertView;

    }

    /**
     * Unlike a single click, this writes the flag into every item and then redraws the whole list.
     */
    public void setAllChecked(boolean checked)
    {
        for (int i = 0; i < items.size(); i++)
            items.get(i).setChecked(checked);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public interface OnItemCheckListener {

        /**
         * checked is the requested new state, not the state that is stored now.
         */
        void onItemChecked(int position, boolean checked, View parentView);

    }

}
