/*
 * Single-method callback; hasConverted takes no arguments and returns nothing.
 */
package org.selnolin.poultrymgr.interfaces;

public interface ChickConversionCallback {
    void hasConverted();
}
