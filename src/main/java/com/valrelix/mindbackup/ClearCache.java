package com.valrelix.mindbackup;

/**
 * Interface, which ensures that corresponding object will clean it's cache.
 */
public interface ClearCache {
	/**
	 * Implementers drop whatever they have cached when this is called.
	 */
	void clearCache();
}
