/*
 * Browses the file system from a starting directory and reports the chosen directory to a
 * PathListener. onCreate turns the given path into a directory to open. animateToPath then fades
 * the list out, loadFiles lists that directory into allItems and a fresh FileRowAdapter, and the
 * list fades back in. Tapping a directory row, ".." included, navigates the same way; tapping a
 * file only writes its path into the label. Select reports currentPath, the directory on screen,
 * not a tapped file. In each Choice, isSelected marks a directory and the value holds a file's
 * size in bytes.
 */
package com.dalverex.nebesht.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.model.Choice;
import com.dalverex.nebesht.model.ChoiceNameComparator;
import com.dalverex.nebesht.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PathPickerDialog extends Dialog implements View.OnClickListener {

    private final PathListener listener;
    private final String rootPath;
    private final String dirLabel;
    private final String cancelLabel;
    private final String selectLabel;
    private final String title;
    /**
     * Directory being shown; after onCreate it changes only inside loadFiles, and only when the
     * listing succeeds.
     */
    private String currentPath;
    private ListView listView;
    private TextView pathView;
    /**
     * Rows on screen: directories first, with ".." at their head when present, then files; the
     * three lists are created in onCreate and refilled in place by loadFiles.
     */
    private ArrayList<Choice> allItems;
    private ArrayList<Choice> fileList;
    private ArrayList<Choice> dirList;

    public PathPickerDialog(@NonNull Context context, PathListener listener, @NonNull String currentPath, @NonNull String rootPath, String title, String selectLabel,
                            String cancelLabel, String dirLabel) {
        super(context);
        this.listener = listener;
        this.title = title;
        this.selectLabel = selectLabel;
        this.cancelLabel = cancelLabel;
        this.dirLabel = dirLabel;

        this.currentPath = currentPath;
        this.rootPath = rootPath;
    }

    private void animateToPath(final String path) {
        // Fade out first; the list is swapped only when this animation ends, so the new rows
        // appear under the fade-in.
        ObjectAnimator animator = ObjectAnimator.ofFloat(listView, View.ALPHA, 1f, 0f);
        animator.setDuration(MainActivity.animationDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // Runs before the fade-in starts, so the list fades back in with the new contents,
                // or with the old ones if listing failed.
                loadFiles(path);

                ObjectAnimator animatorOpen = ObjectAnimator.ofFloat(listView, View.ALPHA, 0f, 1f);
                animatorOpen.setDuration(MainActivity.animationDuration);
                animatorOpen.start();
            }
        });

        listView.clearAnimation();
        animator.start();
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String selectedFileString = allItems.get(position).getLabel();
        if (allItems.get(position).isSelected()) {
            // currentPath follows only once loadFiles has listed the new directory.
            String path;
            // ".." goes to the parent; any other directory is appended, e.g. "/a/b" plus "c" gives
            // "/a/b/c".
            if (selectedFileString.equals("..")) {
                path = new File(currentPath).getParent();
            } else {
                path = currentPath + "/" + selectedFileString;
            }

            animateToPath(path);
        } else {
            // Tapping the same file again leaves the label as it is; the file label has no
            // dirLabel prefix, unlike a directory label.
            if (!pathView.getText().toString().endsWith(selectedFileString)) {
                pathView.setText(this.currentPath.concat("/").concat(selectedFileString));
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    private void onDismissed(DialogInterface dialog) {
        // Hiding is posted so it runs after the dismissal is handled.
        new Handler(Looper.getMainLooper()).post(this::hideKeyboard);
    }

    private void loadFiles(String path) {
        File f = new File(path);
        // listFiles returns null when the path is not a readable directory; then the previous
        // list, path label and currentPath stay as they were.
        File[] files = f.listFiles();
        if (null != files && f.exists()) {
            fileList.clear();
            dirList.clear();
            allItems.clear();
            currentPath = path;
            for (File file : files) {
                if (file.isDirectory()) {
                    // Directories carry 0 as their value; the adapter shows no size for them.
                    dirList.add(new Choice(true, file.getName(), 0));
                } else {
                    fileList.add(new Choice(false, file.getName(), file.length()));
                }
            }

            // Each group sorts by name on its own, so all directories come before all files.
            Collections.sort(dirList, new ChoiceNameComparator());
            Collections.sort(fileList, new ChoiceNameComparator());

            // Added after sorting so ".." stays first; rootPath is compared as an exact string,
            // and at that path no ".." is offered, so the list cannot climb above it.
            if (!path.equals(rootPath)) {
                dirList.add(0, new Choice(true, "..", 0));
            }

            allItems.addAll(dirList);
            allItems.addAll(fileList);

            // A new adapter on each load, over the same allItems list object.
            FileRowAdapter fileRowAdapter = new FileRowAdapter(getContext(), allItems);
            listView.setAdapter(fileRowAdapter);
            pathView.setText(dirLabel.concat(" ").concat(path));
            pathView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Cancel dismisses with no callback.
        if (R.id.btn_dpp_Cancel == view.getId()) {
            dismiss();
        } else if (R.id.btn_dpp_Select == view.getId()) {
            // Reports the listed directory; a tapped file only changed the label, never
            // currentPath.
            if (listener != null) listener.onPathSelected(currentPath);

            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWindow() != null) {
            // Transparent while the layout is set; onStart replaces it with the theme background
            // colour.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        setContentView(R.layout.dialog_path_picker);

        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        View root = findViewById(R.id.dialog_path_picker);
        root.setBackgroundColor(!MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);

        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setTitle(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        allItems = new ArrayList<>();
        fileList = new ArrayList<>();
        dirList = new ArrayList<>();

        pathView = findViewById(R.id.tv_dpp_Path);
        pathView.setVisibility(View.GONE);

        Button select = findViewById(R.id.btn_dpp_Select);
        select.setText(selectLabel);
        select.setOnClickListener(this);
        Button cancel = findViewById(R.id.btn_dpp_Cancel);
        cancel.setText(cancelLabel);
        cancel.setOnClickListener(this);

        // Normalises the start path: empty gives rootPath; an existing directory gives its
        // absolute path; an existing file gives its parent, e.g. "/x/a.txt" gives "/x"; a missing
        // path gives its parent if that exists, else rootPath.
        if (currentPath.isEmpty()) {
            currentPath = rootPath;
        } else {
            File path = new File(currentPath);
            if (path.exists()) {
                if (path.isDirectory()) {
                    currentPath = path.getAbsolutePath();
                } else {
                    currentPath = path.getParent();
                }
            } else {
                if (path.getParentFile() != null) {
                    if (path.getParentFile().exists()) {
                        currentPath = path.getParent();
                    } else {
                        currentPath = rootPath;
                    }
                } else {
                    currentPath = rootPath;
                }
            }
        }

        listView = findViewById(R.id.lv_dpp_FilesFolders);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        // The first listing also goes through the fade, so listView and the lists above must be
        // set first.
        animateToPath(currentPath);

        setOnDismissListener(this::onDismissed);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }

    public interface PathListener {
        void onPathSelected(String path);
    }

    /**
     * Binds each Choice to a file row, reusing recycled row views through a FileRowHolder kept in
     * the view's tag.
     */
    static class FileRowAdapter extends ArrayAdapter<Choice> {

        private final Context context;
        private final ArrayList<Choice> items;

        FileRowAdapter(Context context, ArrayList<Choice> values) {
            super(context, R.layout.item_file_row, values);
            this.context = context;
            this.items = values;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            FileRowHolder holder;

            // A fresh row is inflated and its three child views cached once; recycled rows fetch
            // them from the tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                convertView = inflater.inflate(R.layout.item_file_row, parent, false);
                holder = new FileRowHolder();
                holder.nameView = convertView.findViewById(R.id.tv_ifr_Name);
                holder.descView = convertView.findViewById(R.id.tv_ifr_Desc);
                holder.iconView = convertView.findViewById(R.id.iv_ifr_Icon);
                convertView.setTag(holder);
            } else {
                holder = (FileRowHolder) convertView.getTag();
            }

            Choice choice = items.get(position);
            boolean isDir = choice.isSelected();

            holder.nameView.setText(choice.getLabel());
            // ".." shows "Up", other directories "Folder", and files their size formatted by
            // CommonUtils.formatFileSize.
            String description = isDir ? (choice.getLabel().equals("..") ? "Up" : "Folder") : CommonUtils.formatFileSize(choice.getValue(), true);
            holder.descView.setText(description);
            holder.iconView.setImageResource(isDir ? R.drawable.ic_file_folder : R.drawable.ic_file_file);

            return convertView;
        }
    }

    /**
     * Caches a row's name, description and icon views so getView skips findViewById on reuse.
     */
    private static class FileRowHolder {
        private TextView nameView;
        private TextView descView;
        private ImageView iconView;
    }

}
