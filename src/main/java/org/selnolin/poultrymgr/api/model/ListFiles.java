package org.selnolin.poultrymgr.api.model;

import java.util.List;

/**
 * The backups kept on the portal for one user, each as "file name:mode".
 */
public class ListFiles {

    private List<String> files;

    public List<String> getFiles() {
        return files;
    }
}
