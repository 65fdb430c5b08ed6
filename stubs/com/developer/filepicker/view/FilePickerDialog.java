/*
 * Stand-in for the FilePicker library (com.developer.filepicker), which no registry serves here.
 * Written from this project's calls only: a plain dialog listing the folders and the files with
 * the given extensions in DialogProperties.root. Tapping a folder opens it (".." goes back up to
 * root), tapping a file hands its absolute path to the listener and closes the dialog.
 */
package com.developer.filepicker.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.developer.filepicker.controller.DialogSelectionListener;
import com.developer.filepicker.model.DialogProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FilePickerDialog extends Dialog {

    private static final String UP = "..";

    private final DialogProperties properties;
    private DialogSelectionListener listener;
    private ArrayAdapter<String> adapter;
    private File root;
    private File current;
    /** The entries shown, in the adapter's order; null stands for "..". */
    private final List<File> entries = new ArrayList<>();

    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context);
        this.properties = properties;
    }

    public void setDialogSelectionListener(DialogSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(entries.get(position)));
        setContentView(listView);

        root = properties.root != null && properties.root.canRead() ? properties.root : properties.error_dir;
        open(root);
    }

    private void onEntryClicked(File entry) {
        if (entry == null) {
            open(current.getParentFile());
        } else if (entry.isDirectory()) {
            open(entry);
        } else {
            if (listener != null) {
                listener.onFilesSelected(new String[]{entry.getAbsolutePath()});
            }
            dismiss();
        }
    }

    /** Lists a folder: ".." first (below root), then folders, then matching files, by name. */
    private void open(File folder) {
        entries.clear();
        adapter.clear();
        if (folder == null) {
            return;
        }
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                }
                if (child.isDirectory()) {
                    folders.add(child);
                } else if (hasWantedExtension(child.getName())) {
                    files.add(child);
                }
            }
        }
        if (!folder.equals(root) && folder.getParentFile() != null) {
            entries.add(null);
            adapter.add(UP);
        }
        for (File child : folders) {
            entries.add(child);
            adapter.add(child.getName() + File.separator);
        }
        for (File child : files) {
            entries.add(child);
            adapter.add(child.getName());
        }
        current = folder;
    }

    private boolean hasWantedExtension(String name) {
        if (properties.extensions == null || properties.extensions.length == 0) {
            return true;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        for (String extension : properties.extensions) {
            if (lowerName.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
