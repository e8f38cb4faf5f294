/*
 * Declares one callback that receives an int position from its caller.
 */
package com.valrelix.mindbackup;

public interface OnSwipeDelete {
    void swipeDelete(int position);
}
