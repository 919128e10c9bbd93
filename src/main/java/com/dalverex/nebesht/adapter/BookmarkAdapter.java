/*
 * Lists Bookmark rows in a RecyclerView and sends taps on the row, its delete button and its
 * colour button to three separate listeners by adapter position. Each row shows a title, the id in
 * parentheses, a path, a text line and a colour button. The adapter keeps the list passed to its
 * constructor and changes it in place. setBookmarks diffs the current contents against a new list
 * with BookmarkDiffCallback, replaces the contents, then dispatches the computed inserts,
 * removals, moves and changes. Stable ids and diff matching both rest on the bookmark id.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for bookmarks with item, delete and colour buttons, updated by
 * diffing.
 */
public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkHolder> {

    private final Context context;
    /**
     * The caller's list is kept by reference, not copied, so setBookmarks clears and refills this
     * same instance.
     */
    private final ArrayList<Bookmark> bookmarks;
    private final ViewClickListener itemClickListener;
    private final ViewClickListener deleteListener;
    private final ViewClickListener colorListener;

    public BookmarkAdapter(Context con, ArrayList<Bookmark> bookmarks,
                           ViewClickListener itemClickListener,
                           ViewClickListener deleteListener,
                           ViewClickListener colorListener) {
        this.context = con;
        this.bookmarks = bookmarks;
        this.itemClickListener = itemClickListener;
        this.deleteListener = deleteListener;
        this.colorListener = colorListener;

        // Stable ids come from getId, so bookmark ids must be unique within the list.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public BookmarkAdapter.BookmarkHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View viewItem = LayoutInflater.from(context).inflate(R.layout.item_bookmark, viewGroup, false);
        // All three listeners go into every holder when it is created, so they cannot differ per
        // row later.
        return new BookmarkAdapter.BookmarkHolder(viewItem, itemClickListener, deleteListener, colorListener);
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkAdapter.BookmarkHolder holder, int i) {
        Bookmark bookmark = bookmarks.get(i);
        holder.titleView.setText(bookmark.getTitle());
        // Shows the bookmark id wrapped in parentheses, for example 12 as "(12)" in localized digits.
        holder.idView.setText("(".concat(CommonUtils.toLocalizedLong(bookmark.getId())).concat(")"));
        holder.pathView.setText(bookmark.getPath());
        holder.lineView.setText(bookmark.getWords());

        // The stored color is used directly as the colour filter for the colour button.
        holder.colorButton.setColorFilter(bookmark.getColor());
    }

    public void setBookmarks(List<Bookmark> list) {
        // The diff must be computed before the list is cleared, because the callback reads
        // this.bookmarks as the old list. For example, old ids [1, 2, 3] and new ids [2, 3, 4]
        // give a removal of 1 and an insertion of 4. Bookmarks 2 and 3 are compared by equals and
        // rebound only if they differ.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new BookmarkDiffCallback(this.bookmarks, list));
        this.bookmarks.clear();
        // The contents are replaced before dispatch, so getItemCount and onBindViewHolder already
        // see the new list when the updates are applied.
        this.bookmarks.addAll(list);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView uses this id to keep views matched to the same bookmark across changes.
        return bookmarks.get(position).getId();
    }

    /**
     * Caches a row's views and sends each of its three click targets to its own listener.
     */
    public static class BookmarkHolder extends RecyclerView.ViewHolder {

        private final ViewClickListener itemClickListener;
        private final ViewClickListener deleteListener;
        private final ViewClickListener colorListener;
        private final TextView titleView;
        private final TextView idView;
        private final TextView pathView;
        private final TextView lineView;
        private final ImageButton colorButton;

        public BookmarkHolder(View view, ViewClickListener itemClickListener,
                              ViewClickListener deleteListener,
                              ViewClickListener colorListener) {
            super(view);
            this.itemClickListener = itemClickListener;
            this.deleteListener = deleteListener;
            this.colorListener = colorListener;
            // The delete button is needed only to attach its listener, so it stays a local
            // variable rather than a field.
            ImageButton deleteButton = view.findViewById(R.id.ib_ib_Delete);
            titleView = view.findViewById(R.id.tv_ib_Title);
            idView = view.findViewById(R.id.tv_ib_Id);
            pathView = view.findViewById(R.id.tv_ib_Path);
            lineView = view.findViewById(R.id.tv_ib_Line);
            colorButton = view.findViewById(R.id.ib_ib_Color);
            deleteButton.setOnClickListener(this::onDeleteClick);
            colorButton.setOnClickListener(this::onColorClick);
            view.setOnClickListener(this::onItemClick);
        }

        private void onDeleteClick(View itemView) {
            // The position is looked up at click time, and clicks with NO_POSITION or a null
            // listener are ignored. The same pattern is used for the colour and row clicks below.
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && deleteListener != null) {
                deleteListener.onItemClick(itemView, pos);
            }
        }

        private void onColorClick(View itemView) {
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && colorListener != null) {
                colorListener.onItemClick(itemView, pos);
            }
        }

        private void onItemClick(View itemView) {
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(itemView, pos);
            }
        }
    }

    /**
     * Matches bookmarks by id and compares their content with Bookmark.equals.
     */
    static class BookmarkDiffCallback extends DiffUtil.Callback {

        /**
         * This is the adapter's own list, read before setBookmarks clears it.
         */
        private final List<Bookmark> oldBookmarks;
        private final List<Bookmark> newBookmarks;

        BookmarkDiffCallback(List<Bookmark> oldList, List<Bookmark> newList) {
            this.oldBookmarks = oldList;
            this.newBookmarks = newList;
        }

        @Override
        public int getOldListSize() {
            return oldBookmarks.size();
        }

        @Override
        public int getNewListSize() {
            return newBookmarks.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Two entries count as the same bookmark when their ids match, even if the title or
            // colour changed. Those differences are then judged by areContentsTheSame.
            return oldBookmarks.get(oldItemPosition).getId()
                    == newBookmarks.get(newItemPosition).getId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // When equals returns false the row is bound again through onBindViewHolder. When it
            // returns true the row is left as it is.
            return oldBookmarks.get(oldItemPosition).equals(newBookmarks.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // The default Callback returns null, so a changed row gets a full rebind rather than a
            // partial payload.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
