package com.valrelix.mindbackup;

import android.net.Uri;

/** Using in setting different params for updating loader. */
public interface FilterParamSettable {

	/** Sets some uri for loader. */
	void setUri(Uri uri);

	/** Specifies part of the data needed to be retrieved. */
	void setSelection(String selection);

	/**
	 * Specifies arguments of the selection.
	 *
	 * @param args
	 *            arguments for the selection
	 */
	void setSelectionArgs(String[] args);
}
