package com.valrelix.mindbackup;

import android.app.Fragment;

/**
 * This interface manages fragments.
 */
interface Fragmentable {
	/**
	 * MainActivity's version forces a refresh and then rebuilds the current fragment.
	 */
	void setNewFragment();

	/**
	 * Returns currently shown {@link Fragment}.
	 */
	Fragment getCurrentFragment();
}
