package com.valrelix.mindbackup;

/**
 * This listener listens to dismiss {@link DirMoveInfoFragment}.
 */
public interface InfoFragmentDismissListener {
	/**
	 * Is called when {@link DirMoveInfoFragment} is dismissed.
	 */
	void onInfoFragmentDismiss();
}
