package com.valrelix.mindbackup;

/**
 * This interface forces to change current {@link android.app.Fragment}.
 */
interface Homable {
	/** Sets a new fragment according to drawerPos */
	void goHome(int drawerPos);
}
