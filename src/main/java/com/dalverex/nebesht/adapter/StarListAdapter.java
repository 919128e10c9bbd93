/*
 * Binds starred entries into RecyclerView rows showing a title, the id in parentheses, a path and,
 * when there is one, the poem's first line. That line is read from PoemDatabase by a background
 * task started on each bind. The line view's tag holds the poem id, so a result that arrives after
 * the row was rebound to another poem is dropped. Clicks on the row and on its delete button are
 * forwarded to two listeners with the adapter position. updateItems diffs a new list against the
 * current one by id and by equals.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.model.StarItem;
import com.dalverex.nebesht.util.BackgroundTask;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.ViewClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StarListAdapter extends RecyclerView.Adapter<StarListAdapter.StarViewHolder> {

    private final Context context;
    private final List<StarItem> items;
    private final ViewClickListener clickListener;
    private final ViewClickListener deleteListener;

    public StarListAdapter(Context context, ArrayList<StarItem> arrayList, ViewClickListener clickListener, ViewClickListener deleteListener) {
        this.context = context;
        this.items = arrayList;
        this.clickListener = clickListener;
        this.deleteListener = deleteListener;
        // Stable ids come from StarItem ids, so the same id should not appear twice in the list.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public StarViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_star, parentView, false);
        return new StarViewHolder(itemView, clickListener, deleteListener);
    }

    @Override
    public void onBindViewHolder(StarViewHolder holder, final int position) {
        StarItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        // The id is localized and wrapped in parentheses. For example, id 42 shows as "(" plus the
        // localized 42 plus ")".
        holder.idView.setText("(".concat(CommonUtils.toLocalizedLong(item.getId())).concat(")"));
        holder.pathView.setText(item.getPath());
        // A fresh load starts on every bind, including rebinds of a recycled holder; the view is
        // tagged with its poem so that an earlier load for another poem leaves it alone.
        holder.lineView.setTag(item.getPoemId());
        new DetailLoadTask(context, holder.lineView, item.getPoemId()).execute();

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class StarViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView idView;
        private final TextView pathView;
        private final TextView lineView;

        private final ViewClickListener itemClickListener;
        private final ViewClickListener deleteClickListener;

        public StarViewHolder(View itemView, final ViewClickListener itemClickListener, final ViewClickListener deleteClickListener) {
            super(itemView);

            this.itemClickListener = itemClickListener;
            this.deleteClickListener = deleteClickListener;

            titleView = itemView.findViewById(R.id.tv_is_Title);
            idView = itemView.findViewById(R.id.tv_is_Id);
            pathView = itemView.findViewById(R.id.tv_is_Path);
            lineView = itemView.findViewById(R.id.tv_is_Line);

            ImageButton deleteBtn = itemView.findViewById(R.id.ib_is_Delete);

            // Click listener for item
            itemView.setOnClickListener(view -> onItemClick(itemView, view));

            // The delete listener receives the button itself as the view, while the row listener
            // receives the whole item view.
            deleteBtn.setOnClickListener(this::onDeleteClick);

        }

        /**
         * The position is read when the click happens, not captured at bind time, so it stays
         * correct after removeItem shifts the rows. NO_POSITION, which is returned while the
         * holder has no current adapter position, is ignored.
         */
        private void onItemClick(View parentView, View clickedView) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                this.itemClickListener.onItemClick(parentView, position);
            }
        }

        private void onDeleteClick(View clickedView) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && deleteClickListener != null) {
                this.deleteClickListener.onItemClick(clickedView, position);
            }
        }

    }

    /**
     * Only weak references are held, so a load still running does not keep the context or the row
     * view alive. A failed load returns "", which hides the line view.
     */
    private static class DetailLoadTask extends BackgroundTask<Void, Void, String> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<TextView> viewRef;
        private final long itemId;

        DetailLoadTask(Context context, TextView viewRef, long itemId) {
            this.contextRef = new WeakReference<>(context);
            this.viewRef = new WeakReference<>(viewRef);
            this.itemId = itemId;
        }

        @Override
        protected String doInBackground(Void... params) {
            String line;
            try {
                Context context = contextRef.get();
                // A database is opened for each load and closed on both the success and failure
                // paths. On failure the original Throwable is rethrown after the close attempt,
                // and any Exception, including one from close, is turned into an empty result.
                PoemDatabase database = new PoemDatabase(context);

                try {
                    line = database.getFirstLineText(itemId);
                } catch (Throwable t) {
                    try {
                        database.close();
                    } catch (Throwable ignored) {
                    }
                    throw t;
                }
                database.close();

            } catch (Exception ex) {
                line = "";
            }
            return line;
        }

        @Override
        protected void onPostExecute(String result) {
            TextView view = viewRef.get();
            // The view now shows another poem: this load is stale.
            if (view != null && !Long.valueOf(itemId).equals(view.getTag())) return;
            // A blank or missing first line collapses the view with GONE. Because the row may be
            // recycled, the success path has to set VISIBLE again.
            if (result == null || result.trim().isEmpty()) {
                if (view != null)
                    view.setVisibility(View.GONE);
                return;
            }
            if (view != null) {
                // The tag is checked again inside the posted runnable, because the row can be
                // rebound between posting and running. For example, a result of "foo" is shown as
                // "(foo)".
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (!Long.valueOf(itemId).equals(view.getTag())) return;
                    view.setText("(".concat(result).concat(")"));
                    view.setVisibility(View.VISIBLE);
                });
            }
        }

    }

    /**
     * Items are treated as the same row when their ids match, and as unchanged when equals returns
     * true. The default null payload means a changed row is rebound in full.
     */
    static class StarDiffCallback extends DiffUtil.Callback {

        private final List<StarItem> oldItems;
        private final List<StarItem> newItems;

        StarDiffCallback(List<StarItem> oldItems, List<StarItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).getId() == newItems.get(newItemPosition).getId();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    public void updateItems(List<StarItem> newItems) {
        // The list itself, edited in place by the caller, has no old contents left to compare.
        if (newItems == this.items) { notifyDataSetChanged(); return; }
        // The diff is computed before clearing, because the callback holds this.items itself.
        // Clearing first would leave nothing of the old list to compare against.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new StarListAdapter.StarDiffCallback(this.items, newItems));
        this.items.clear();
        this.items.addAll(newItems);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Only this row is announced as removed. Later rows keep their bound positions, which is why
     * the click handlers read getAdapterPosition at click time. The position must be within the
     * list.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

}
