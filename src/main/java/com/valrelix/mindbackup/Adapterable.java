package com.valrelix.mindbackup;

import com.valrelix.mindbackup.adapter.Adapter;

/**
 * Method {@link #getAdapter()} ensures us to get the adapter
 */
interface Adapterable {

	/**
	 * Implementers expose their adapter to callers through this method.
	 */
	Adapter getAdapter();
}
