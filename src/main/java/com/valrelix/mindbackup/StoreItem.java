/*
 * Pairs a revision string with a flag that tells whether the item changed since that revision.
 */
package com.valrelix.mindbackup;

public class StoreItem {
	String rev;
	boolean changeSinceRev;
	public StoreItem(String rev, boolean changeSinceRev) {
		super();
		this.rev = rev;
		this.changeSinceRev = changeSinceRev;
	}
}
