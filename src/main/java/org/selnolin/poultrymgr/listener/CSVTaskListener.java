/*
 * Single-method callback; importComplete receives a boolean hasHeader flag.
 */
package org.selnolin.poultrymgr.listener;

public interface CSVTaskListener {
    void importComplete(boolean hasHeader);
}
