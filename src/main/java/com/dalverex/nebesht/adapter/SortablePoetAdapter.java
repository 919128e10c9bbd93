package com.dalverex.nebesht.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.model.PoetItem;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * this adapter will be used to display Poet list items and manage their Drag & Drop reordering
 * and swipe removal user interactions
 */

public class SortablePoetAdapter extends RecyclerView.Adapter<SortablePoetAdapter.PoetViewHolder>
        implements SwipeCallback.SwipeListener {

    /**
     * The list is the caller's own instance and is changed in place by swipe, move and
     * updateItems.
     */
    private final Context context;
    private final List<PoetItem> poets;

    private final ViewClickListener clickListener;
    private final ViewClickListener bookmarkListener;
    private final ViewClickListener starListener;
    private final ViewClickListener noteListener;
    private final OnItemMovedListener moveListener;
    private final OnItemRemovedListener removeListener;
    private final OnStartDragListener dragStartListener;
    private final OnItemClearListener clearListener;
    
    /**
     * Starts as "" so bind and indexOfMatch can call methods on it; setQuery must not be given
     * null.
     */
    private String query;

    /**
     * Any listener may be null; every call site checks before calling it.
     */
    public SortablePoetAdapter(Context context, ArrayList<PoetItem> list, ViewClickListener clickListener,
                        ViewClickListener bookmarkListener, ViewClickListener starListener,
                        ViewClickListener noteListener, OnItemMovedListener moveListener,
                        OnItemRemovedListener removeListener, OnStartDragListener dragStartListener,
                        OnItemClearListener clearListener) {

        this.context = context;
        this.poets = list;
        this.clickListener = clickListener;
        this.bookmarkListener = bookmarkListener;
        this.starListener = starListener;
        this.noteListener = noteListener;
        this.moveListener = moveListener;
        this.removeListener = removeListener;
        this.dragStartListener = dragStartListener;
        this.clearListener = clearListener;
        this.query = "";
        // Item ids are PoetItem ids, which DiffUtil also uses to pair rows, so they must be
        // unique in the list.
        setHasStableIds(true);
    }

    // starts dragging the item as soon as its handle is pressed
    private boolean onHandleTouch(final PoetViewHolder holder, final View v, final MotionEvent event) {
        // Only ACTION_DOWN starts the drag; returning false leaves the touch for the handle's
        // normal handling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (dragStartListener != null) dragStartListener.onStartDrag(holder);
                break;
        }
        return false;
    }

    /**
     * this method returns index of the first item that matches with entered query
     */
    public int indexOfMatch() {
        // A blank or whitespace-only query matches nothing instead of matching every row.
        if (query.trim().isEmpty()) return -1;

        // The first matching row in list order wins; with no match the result is -1.
        for (int i = 0; i < poets.size(); i++) {
            // The match ignores case and compares against the name shown in the row.
            if (poets.get(i).getName().toUpperCase().contains(query.toUpperCase()))
                return i;
        }
        return -1;
    }

    /**
     * position must be within 0..getItemCount()-1; there is no bounds check.
     */
    public String getPoetName(int position) {
        return poets.get(position).getName();
    }

    // this method builds a CASE query for setting sort order of the items
    public String buildCaseSql() {
        // Each id maps to its 1-based row, e.g. ids 7 and 3 give "WHEN 7 THEN 1" and "WHEN 3 THEN
        // 2", for use inside a CASE expression.
        StringBuilder ids = new StringBuilder();

        // Uses getId, the same id as getItemId, not getPoetId.
        for (int i = 0; i < poets.size(); i++) {
            ids.append("WHEN ").append(poets.get(i).getId())
                    .append(" THEN ").append(i + 1).append("\n");
        }

        // An empty list gives "", so callers must check for it before building the CASE
        // expression.
        if (ids.toString().length() == 0) return "";
        return ids.toString();
    }

    /**
     * This is getPoetId, a different value from the getId used as the item id and in buildCaseSql.
     */
    public long getPoetId(int position) {
        return poets.get(position).getPoetId();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final PoetViewHolder holder, int position) {
        final PoetItem poet = poets.get(position);
        String name = poet.getName();
        holder.nameView.setText(name);
        // The titles line is hidden when null or empty, so it takes no space.
        String titles = poet.getTitles();
        holder.titlesView.setText(titles);
        holder.titlesView.setVisibility(titles != null && !titles.isEmpty() ? View.VISIBLE : View.GONE);

        // A count of zero or less hides its badge, and the number is localized before display.
        holder.bookmarkCountView.setText(CommonUtils.toLocalizedString(String.valueOf(poet.getBookmarkCount())));
        holder.bookmarkCountView.setVisibility(poet.getBookmarkCount() > 0 ? View.VISIBLE : View.GONE);

        holder.starCountView.setText(CommonUtils.toLocalizedString(String.valueOf(poet.getStarCount())));
        holder.starCountView.setVisibility(poet.getStarCount() > 0 ? View.VISIBLE : View.GONE);

        holder.noteCountView.setText(CommonUtils.toLocalizedString(String.valueOf(poet.getNoteCount())));
        holder.noteCountView.setVisibility(poet.getNoteCount() > 0 ? View.VISIBLE : View.GONE);

        // The touch listener is set again on every bind so it always captures the holder currently
        // shown.
        holder.handleView.setOnTouchListener((View v, MotionEvent e) -> onHandleTouch(holder, v, e));

        // The highlight background matches indexOfMatch, except that a query made only of spaces
        // is not empty here and can still highlight.
        if (!query.isEmpty() && name.toUpperCase().contains(query.toUpperCase())) {
            holder.itemRow.setBackgroundResource(R.drawable.bg_rv_item_row);
        } else
            holder.itemRow.setBackgroundResource(R.drawable.bg_lv_item);
    }

    @Override
    public PoetViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params apply.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_poet, viewGroup, false);
        // Holders are reused, so each one looks up its position when clicked, not when bound.
        return new PoetViewHolder(context, itemView, clickListener, bookmarkListener, starListener, noteListener, clearListener);
    }

    /**
     * No rebind is triggered here. Rows keep their old highlight until the caller notifies the
     * adapter.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public void updateItems(List<PoetItem> newItems) {
        // The list itself, edited in place by the caller, has no old contents left to compare.
        if (newItems == this.poets) { notifyDataSetChanged(); return; }
        // find differences in the two lists and update
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new PoetDiffCallback(this.poets, newItems));

        this.poets.clear();
        this.poets.addAll(newItems);
        // Updates are dispatched only after the list holds the new items, so the item count
        // RecyclerView sees matches them.
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public void onSwiped(int position) {
        final long id = poets.get(position).getId();
        // The id is read before removal, because afterwards the position points at the next item.
        poets.remove(position);
        notifyItemRemoved(position);

        // The listener runs after the adapter is notified, with the position the item held before
        // it was removed.
        if (this.removeListener != null) this.removeListener.onItemRemoved(position, id);
    }

    @Override
    public boolean onMoved(int fromPosition, int toPosition) {
        // Items are swapped, not shifted, so this is called once per one-step move while dragging,
        // and fromId is the item that now sits at fromPosition.
        Collections.swap(poets, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Both ids are read after the swap, so toId is the dragged item and fromId the one it
        // passed.
        if (moveListener != null)
            moveListener.onItemMoved(fromPosition, poets.get(fromPosition).getId(),
                    toPosition, poets.get(toPosition).getId());
        // Every move is accepted.
        return true;
    }

    @Override
    public int getItemCount() {
        return poets.size();
    }

    @Override
    public long getItemId(int position) {
        return poets.get(position).getId();
    }

    /**
     * Holder for one row; it also supplies the swipe callback's select and clear hooks.
     */
    public static class PoetViewHolder extends RecyclerView.ViewHolder implements SwipeCallback.SwipeHolder {
        final TextView nameView;
        final TextView titlesView;
        final ImageView handleView;
        final TextView bookmarkCountView;
        final TextView starCountView;
        final TextView noteCountView;
        final RelativeLayout itemRow;

        final ViewClickListener clickListener;
        final ViewClickListener bookmarkListener;
        final ViewClickListener starListener;
        final ViewClickListener noteListener;
        final OnItemClearListener clearListener;

        PoetViewHolder(Context context, View view, ViewClickListener itemClickListener,
                       ViewClickListener bookmarkListener, ViewClickListener starListener,
                       ViewClickListener noteListener, OnItemClearListener clearListener) {

            super(view);
            this.clickListener = itemClickListener;
            this.bookmarkListener = bookmarkListener;
            this.starListener = starListener;
            this.noteListener = noteListener;
            this.clearListener = clearListener;

            itemRow = view.findViewById(R.id.item_Poet);
            nameView = view.findViewById(R.id.tv_ip_Name);
            titlesView = view.findViewById(R.id.tv_ip_Titles);
            handleView = view.findViewById(R.id.iv_ip_Handle);
            bookmarkCountView = view.findViewById(R.id.tv_ip_BookmarkCount);
            starCountView = view.findViewById(R.id.tv_ip_StarCount);
            noteCountView = view.findViewById(R.id.tv_ip_NoteCount);

            // The row, bookmark, star and note views each report to their own listener, and each
            // clicked view is passed on.
            view.setOnClickListener((v) -> onItemClick(v));
            bookmarkCountView.setOnClickListener((v) -> onBookmarkClick(v));
            starCountView.setOnClickListener((v) -> onStarClick(v));
            noteCountView.setOnClickListener((v) -> onNoteClick(v));
        }

        private void onItemClick(View view) {
            // NO_POSITION occurs while the row is being removed or before the next layout, and the
            // click is then ignored. getAdapterPosition reflects moves and removals made since
            // binding.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (this.clickListener != null) this.clickListener.onItemClick(view, position);
        }

        private void onBookmarkClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (this.bookmarkListener != null) this.bookmarkListener.onItemClick(view, position);
        }

        private void onStarClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (this.starListener != null) this.starListener.onItemClick(view, position);
        }

        private void onNoteClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (this.noteListener != null) this.noteListener.onItemClick(view, position);
        }

        @Override
        public void onItemClear() {
            // When a drag ends the plain background is restored, even if the row matched the
            // query.
            itemView.setBackgroundResource(R.drawable.bg_lv_item);


            if (this.clearListener != null) clearListener.onItemClear(itemView); // Deselect and deactivate the item
        }

        @Override
        public void onItemSelected() {
            // The highlight background marks the row being dragged; onItemClear sets the plain one
            // back.
            itemView.setBackgroundResource(R.drawable.bg_rv_item_row);
        }
    }

    public interface OnItemMovedListener {
        /**
         * this event informs the change in the positions of items when they are moved up or down
         * based on user dragging the handle icon which triggers {@link OnStartDragListener}
         * @param fromPosition - old position of the item
         * @param fromId - id of the item now at fromPosition
         * @param toPosition - new position of the item
         * @param toId - id of the item now at toPosition
         */
        void onItemMoved(int fromPosition, long fromId, int toPosition, long toId);
    }

    public interface OnItemRemovedListener {
        /**
         * this event informs the removal of an item when user swipes on it
         * @param position - position of the removed item
         * @param id - id of the removed item
         */
        void onItemRemoved(int position, long id);
    }

    public interface OnStartDragListener {
    /**
    * Called when a view is requesting a start of a drag.
    * @param viewHolder - The holder of the view to drag.
    */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public interface OnItemClearListener {
        /**
         * this event informs the deselection of an item when user stops
         * dragging the item
         * @param itemView an object of {@link View} which can be used to change UI settings such as backgroundColor, etc
         */
        void onItemClear(View itemView);
    }

    /**
     * Keeps references to both lists, so the old list must not change until calculateDiff returns.
     */
    static class PoetDiffCallback extends DiffUtil.Callback {
        private final List<PoetItem> oldList;
        private final List<PoetItem> newList;

        PoetDiffCallback(List<PoetItem> oldList, List<PoetItem> newList) {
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
            // Items count as the same when their ids are equal; areContentsTheSame uses
            // PoetItem.equals to decide if the row must be rebound.
            return oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // The default returns null, so a changed row is rebound in full with no payload.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
