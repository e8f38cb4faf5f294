package com.valrelix.mindbackup;

/**
 * Callback that passes a newly chosen directory address to the implementer.
 */
public interface AddDirListener {
	/**
	 * Adds directory address.
	 * 
	 * @param address
	 *            new dir address
	 */
	public void addDir(final String address);
}
