package com.valrelix.mindbackup;

/**
 * Is called in {@link android.app.Fragment#onPause()}
 */
public interface FragmentPauseListener {
	/**
	 * Implementers get this callback from a fragment's onPause.
	 */
	void onFragmentPause();
}
