package com.valrelix.mindbackup;

/**
 * This interface forces to dismiss fragment.
 */
interface Dismissable {
	/** Dismiss the fragment */
	void dismissFragment();
}
