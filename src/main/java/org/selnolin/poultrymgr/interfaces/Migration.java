/*
 * Single-method contract: runMigration receives the application instance and returns a boolean.
 */
package org.selnolin.poultrymgr.interfaces;

import org.selnolin.poultrymgr.PoultryManagerApplication;

public interface Migration {
    boolean runMigration(PoultryManagerApplication app);
}
