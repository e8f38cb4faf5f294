package com.valrelix.mindbackup;

/**
 * This interface forces to set the drawer position.
 */
interface DrawerSettable {

	/**
	 * Sets position of drawer recycler view.
	 *
	 * @param position position needed to be set
	 */
	void setDrawerPos(int position);
}
