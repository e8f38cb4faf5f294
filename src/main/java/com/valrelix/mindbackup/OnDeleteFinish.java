/*
 * Declares one no-argument finish callback for implementers to provide.
 */
package com.valrelix.mindbackup;

public interface OnDeleteFinish {
    void finish();
}
