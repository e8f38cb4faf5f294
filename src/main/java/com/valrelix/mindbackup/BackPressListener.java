/*
 * Lets an activity hand a back press to its shown fragment.
 */
package com.valrelix.mindbackup;

public interface BackPressListener {
	public void onBackPressed();
}
