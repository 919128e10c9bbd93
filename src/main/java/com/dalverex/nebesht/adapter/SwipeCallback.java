/*
 * Drives ItemTouchHelper for a RecyclerView, allowing vertical drag and no swipe directions. Moves
 * and swipes go to a SwipeListener as adapter positions. Holders that implement SwipeHolder are
 * told when a gesture starts and ends. Long-press drag and view swiping are both off, so a drag
 * starts only when code calls startDrag on the ItemTouchHelper. The fade in onChildDraw applies
 * only to swipe gestures.
 */
package com.dalverex.nebesht.adapter;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Callback to handle RecyclerView swipe and move events.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {

    private final SwipeListener listener;

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // UP and DOWN allow reordering in a vertical list. A swipe value of 0 accepts no swipe
        // direction.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The view fades with distance: alpha is 1 minus the fraction of the width moved. For
            // example, dX of -270 on an item 1080 wide gives 1 - 0.25 = 0.75.
            final float alpha = 1 - (Math.abs(dX) / (float) viewHolder.itemView.getWidth());
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Moves are allowed only between holders of the same view type. Returning false leaves the
        // item where it is.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The listener is expected to reorder its data and notify the adapter. Its boolean result
        // is ignored here, and true is returned whenever the view types match.
        listener.onMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // At IDLE the gesture has ended and no holder is passed. SwipeHolder therefore gets
        // onItemSelected only when a drag or swipe starts, and the end is reported through
        // clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof SwipeHolder) {
                ((SwipeHolder) viewHolder).onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Restores full opacity, since the swipe drawing may have left the view faded and holders
        // are reused.
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof SwipeHolder) {
            ((SwipeHolder) viewHolder).onItemClear();
        }
    }

    public interface SwipeListener {

        boolean onMoved(int fromPosition, int toPosition);

        void onSwiped(int position);
    }

    public interface SwipeHolder {

        void onItemSelected();

        void onItemClear();
    }
}
