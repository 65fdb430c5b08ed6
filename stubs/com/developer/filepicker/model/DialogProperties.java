/*
 * Stand-in for the FilePicker library (com.developer.filepicker), which no registry serves here.
 * Written from this project's calls only: what FilePickerDialog lists.
 */
package com.developer.filepicker.model;

import java.io.File;

public class DialogProperties {
    /** DialogConfigs.SINGLE_MODE: one file per pick. */
    public int selection_mode = DialogConfigs.SINGLE_MODE;
    /** DialogConfigs.FILE_SELECT: files are picked, folders opened. */
    public int selection_type = DialogConfigs.FILE_SELECT;
    /** The folder listed first; the picker doesn't go above it. */
    public File root;
    /** Listed instead of root when root can't be read. */
    public File error_dir;
    /** File extensions shown, without the dot (e.g. "zip"); null shows every file. */
    public String[] extensions;
}
