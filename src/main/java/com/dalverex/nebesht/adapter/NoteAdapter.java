/*
 * Lists Note rows with a title, id, text and link icon, and sends row taps, delete taps and export
 * taps to three listeners by adapter position. A long press records the row's position as
 * selectedPosition through a callback from holder to adapter, and getSelectedPosition exposes it.
 * Each row's context menu offers delete and export entries with item ids 1 and 2. setNotes diffs
 * on note id and Note.equals, then replaces the list contents in place. Recycling any holder
 * resets the selection to -1.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for notes with delete and export buttons, a context menu and
 * long-press selection.
 */
public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteHolder> {

    private final Context context;
    private final List<Note> notes;
    private final ViewClickListener itemClickListener;
    private final ViewClickListener deleteListener;
    private final ViewClickListener exportListener;
    /**
     * Starts at 0 and is set to -1 whenever any view is recycled. It is a single adapter-wide
     * value, not tied to one holder.
     */
    private int selectedPosition;

    public NoteAdapter(Context con, ArrayList<Note> notes,
                       ViewClickListener itemClickListener,
                       ViewClickListener deleteListener,
                       ViewClickListener exportListener) {
        this.context = con;
        this.notes = notes;
        this.itemClickListener = itemClickListener;
        this.deleteListener = deleteListener;
        this.exportListener = exportListener;

        setHasStableIds(true);
    }

    /**
     * Serves as the holder's selection callback, so a long press arrives here with the pressed
     * position; the view argument is not used.
     */
    private void onItemSelected(View view, int position) {
        setSelectedPosition(position);
    }

    public int getSelectedPosition() {
        return  selectedPosition;
    }

    @NonNull
    @Override
    public NoteHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View viewItem = LayoutInflater.from(context).inflate(R.layout.item_note, viewGroup, false);
        // this::onItemSelected lets each holder write the adapter's selection without holding a
        // reference to the adapter.
        return new NoteHolder(viewItem, itemClickListener, deleteListener, exportListener, this::onItemSelected);
    }

    @Override
    public void onBindViewHolder(@NonNull NoteAdapter.NoteHolder holder, int i) {
        Note note = notes.get(i);
        holder.titleView.setText(note.getTitle());
        // Uses the same "(id)" format as bookmark rows, with localized digits.
        holder.idView.setText("(".concat(CommonUtils.toLocalizedLong(note.getId())).concat(")"));
        holder.noteView.setText(note.getText());
        // The text must be non-null, since it is trimmed with no null check; a whitespace-only
        // text is hidden.
        holder.noteView.setVisibility(note.getText().trim().isEmpty()? View.GONE : View.VISIBLE);
        // The link icon is shown only when the note is linked to a poem (name).
        holder.linkIcon.setVisibility(note.getNameId() > 0? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewRecycled(@NonNull NoteHolder holder) {
        // Any recycle resets the selection, including recycles of holders other than the selected
        // one. The stored position therefore holds only until the next view is recycled, for
        // example by scrolling.
        setSelectedPosition(-1);
        super.onViewRecycled(holder);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * The diff is computed against the current list before it is cleared, because the callback
     * reads it as the old list. The new elements are then copied into the adapter's own list, so
     * the list passed in is not kept.
     */
    public void setNotes(List<Note> list) {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new NoteDiffCallback(this.notes, list));
        this.notes.clear();
        this.notes.addAll(list);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public long getItemId(int position) {
        return notes.get(position).getId();
    }

    public static class NoteHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView idView;
        final TextView noteView;
        final ImageView linkIcon;
        final ImageButton deleteButton;
        final ImageButton exportButton;

        private final ViewClickListener itemClickListener;
        private final ViewClickListener deleteListener;
        private final ViewClickListener exportListener;
        private final ViewClickListener selectionListener;

        public NoteHolder(View view, ViewClickListener itemClickListener,
                          ViewClickListener deleteListener,
                          ViewClickListener exportListener,
                          ViewClickListener selectionListener) {
            super(view);
            this.itemClickListener = itemClickListener;
            this.deleteListener = deleteListener;
            this.exportListener = exportListener;
            this.selectionListener = selectionListener;
            titleView = view.findViewById(R.id.tv_in_Title);
            idView = view.findViewById(R.id.tv_in_Id);
            noteView = view.findViewById(R.id.tv_in_Note);
            linkIcon = view.findViewById(R.id.iv_in_Link);
            deleteButton = view.findViewById(R.id.ib_in_Delete);
            exportButton = view.findViewById(R.id.ib_in_Export);
            deleteButton.setOnClickListener(this::onDeleteClick);
            exportButton.setOnClickListener(this::onExportClick);
            view.setOnClickListener(this::onItemClick);
            view.setOnLongClickListener(this::onItemLongClick);
            // The menu is built each time it opens for this row. Ids 1 and 2 are what a menu
            // handler receives from MenuItem.getItemId for delete and export.
            view.setOnCreateContextMenuListener((contextMenu, view1, contextMenuInfo) -> {
                contextMenu.add(Menu.NONE, 1  , Menu.NONE, R.string.msg_delete);
                contextMenu.add(Menu.NONE, 2  , Menu.NONE, R.string.msg_export_text);
            });
        }

        private void onDeleteClick(View itemView) {
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && deleteListener != null) {
                deleteListener.onItemClick(itemView, pos);
            }
        }

        private void onExportClick(View itemView) {
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && exportListener != null) {
                exportListener.onItemClick(itemView, pos);
            }
        }

        private void onItemClick(View itemView) {
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(itemView, pos);
            }
        }

        /**
         * Returning false leaves the long press unconsumed, so Android goes on to open the row's
         * context menu after the selection is recorded. If the holder has no position, -1 is
         * stored, the same value recycling uses for no selection.
         */
        private boolean onItemLongClick(View v) {
            selectionListener.onItemClick(v, getAdapterPosition());
            return false;
        }
    }

    /**
     * Reads the adapter's own list as the old list, so it must be created before setNotes clears
     * that list.
     */
    static class NoteDiffCallback extends DiffUtil.Callback {

        private final List<Note> oldNotes;
        private final List<Note> newNotes;

        NoteDiffCallback(List<Note> oldList, List<Note> newList) {
            this.oldNotes = oldList;
            this.newNotes = newList;
        }

        @Override
        public int getOldListSize() {
            return oldNotes.size();
        }

        @Override
        public int getNewListSize() {
            return newNotes.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Notes match by id, and their content is compared with Note.equals.
            return oldNotes.get(oldItemPosition).getId()
                    == newNotes.get(newItemPosition).getId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // When equals returns false the row is bound again. When it returns true the row is
            // left untouched.
            return oldNotes.get(oldItemPosition).equals(newNotes.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // The default returns null, so a changed note gets a full rebind.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
