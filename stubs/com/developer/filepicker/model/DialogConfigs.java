/*
 * Stand-in for the FilePicker library (com.developer.filepicker), which no registry serves here.
 * Written from this project's calls only: the settings a caller puts in DialogProperties.
 */
package com.developer.filepicker.model;

public class DialogConfigs {
    /** One path is handed back per pick. */
    public static final int SINGLE_MODE = 0;
    /** Files are picked; folders are only opened. */
    public static final int FILE_SELECT = 0;

    private DialogConfigs() {
    }
}
