/*
 * Declares one no-argument makeReset callback; ResetAssureDialogFragment has a public method of
 * the same signature.
 */
package com.valrelix.mindbackup;

public interface ResetDialogListener {
    void makeReset();
}
