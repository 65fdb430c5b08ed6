/*
 * Stand-in for the FilePicker library (com.developer.filepicker), which no registry serves here.
 * Written from this project's calls only: receives the picked paths.
 */
package com.developer.filepicker.controller;

public interface DialogSelectionListener {
    /** Absolute paths of the picked files. */
    void onFilesSelected(String[] files);
}
