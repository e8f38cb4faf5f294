/*
 * Declares one no-argument callback, startMainFragment, for implementers.
 */
package com.valrelix.mindbackup;

public interface PinListener {
    void startMainFragment();
}
