/*
 * Supplies recent-search suggestions to the platform search framework, saving only the typed query
 * for each entry.
 */
package com.valrelix.mindbackup;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    final static String AUTHORITY = "com.radzha.android.mynotes.MySuggestionProvider";
    final static int MODE = DATABASE_MODE_QUERIES;
    private static final String LIMIT_PARAMETER = "LIMIT";

    /**
     * Registers the authority and mode once at construction; SearchRecentSuggestions must use the
     * same authority and mode to save queries here.
     */
    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    /**
     * Passes every argument unchanged to the superclass query.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        uri.getQueryParameter(LIMIT_PARAMETER);
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

}
