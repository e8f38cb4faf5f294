package com.valrelix.mindbackup;

import android.support.design.widget.FloatingActionButton;

/**
 * This interface ensures to get Floating action button.
 */
public interface HasFab {

	/**
	 * MainActivity looks up the button on the first call and caches it.
	 */
	FloatingActionButton getFab();
}
