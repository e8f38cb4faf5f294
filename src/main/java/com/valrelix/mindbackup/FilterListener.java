package com.valrelix.mindbackup;

/**
 * This listener filters list according to the query.
 */
public interface FilterListener {
	/**
	 * MainActivity always passes the query already trimmed.
	 */
	public void filter(final String query);
}
