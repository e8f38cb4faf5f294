/*
 * Lets a host expose its SearchView so that other code can reach the search input.
 */
package com.valrelix.mindbackup;

import android.support.v7.widget.SearchView;

interface Searchable {
	SearchView getInputSearch();
}
