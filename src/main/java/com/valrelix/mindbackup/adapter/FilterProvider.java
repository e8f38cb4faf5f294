/*
 * Builds the cursor of notes for one folder, picked by pos as an index into MyApp.DIR_NAMES, from
 * the notes content provider using full-text MATCH expressions. With no search text it matches the
 * folder's non-deleted notes in the current subfolder, or, while tagging, joins to the tag table
 * on the current tag. With search text each word becomes a prefix term combined with folder and
 * deletion terms. Results follow MyApp.sSortOrder.
 */
package com.valrelix.mindbackup.adapter;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import com.valrelix.mindbackup.FilterParamSettable;
import com.valrelix.mindbackup.MyApp;
import com.valrelix.mindbackup.provider.BaseHelper;
import com.valrelix.mindbackup.provider.NotesContract;

public class FilterProvider implements FilterQueryProvider, FilterParamSettable {
    Uri mUri;

    private String mSelection;
    private String[] mSelectionArgs;

    private final int mPos;

    public FilterProvider(int pos) {
        mUri = NotesContract.Notes.CONTENT_URI;
        mPos = pos;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // The current subfolder is compared here by equality, not inside the MATCH expression.
        mSelection = "DELETED MATCH ? AND SUBFOLDERS =?";
        mSelectionArgs = new String[]{"'0 FOLDER_NAME:" + MyApp.DIR_NAMES[mPos] + " '", MyApp.sCurNavDir};
        Cursor cursor;
        if (TextUtils.isEmpty(constraint)) {
            if (MyApp.sIsTagging) {
                mUri = NotesContract.CONTENT_URI_NOTES_TAG;
                mSelection = "DELETED MATCH ? AND HASHTAG = ? AND NOTE_ID = notes.rowid";
                mSelectionArgs = new String[]{"'0 FOLDER_NAME:" + MyApp.DIR_NAMES[mPos] + "'",
                        MyApp.sCurTag};
            } else {
                mUri = NotesContract.Notes.CONTENT_URI;
            }
            cursor = MyApp.getContext().getContentResolver().query(mUri, BaseHelper.MAIN_PROJ, mSelection, mSelectionArgs, MyApp.sSortOrder);
        } else {
            String selection;
            String[] selectionArgs;
            // E.g. "buy milk" yields the argument 'buy* milk* FOLDER_NAME:<folder> DELETED:0',
            // with the single quotes inside the string itself.
            String[] words = constraint.toString().split("\\s+");
            StringBuilder selectionArgsB = new StringBuilder();
            selectionArgsB.append("'");
            for (String word : words) {
                // a leading space gives an empty word, and a bare '*' breaks the match
                if (word.isEmpty()) continue;
                selectionArgsB.append(word).append("* ");
            }
            selectionArgsB.append("FOLDER_NAME").append(":")
                    .append(MyApp.DIR_NAMES[mPos]).append(" ")
                    .append("DELETED")
                    .append(":").append(0);
            if (!MyApp.sIsTagging) {
                mUri = NotesContract.Notes.CONTENT_URI;
                selection = "NOTE MATCH ?";
                // When sCurNavDir is the string "NULL" the search covers the whole folder;
                // otherwise a SUBFOLDERS term narrows it.
                if (!MyApp.sCurNavDir.equals("NULL")) {
                    selectionArgsB.append(" ").append("SUBFOLDERS")
                            .append(":").append(MyApp.sCurNavDir);
                }
                selectionArgsB.append("'");
                selectionArgs = new String[] {selectionArgsB.toString()};
            } else {
                mUri = NotesContract.CONTENT_URI_NOTES_TAG;
                selection = "NOTE MATCH ? AND HASHTAG = ? AND NOTE_ID = notes.rowid";
                selectionArgsB.append("'");
                selectionArgs = new String[]{selectionArgsB.toString(), MyApp.sCurTag};
            }
            cursor = MyApp.getContext().getContentResolver().query(mUri, BaseHelper.MAIN_PROJ, selection, selectionArgs, MyApp.sSortOrder);
        }
        return cursor;
    }

    @Override
    public void setUri(Uri uri) {
        mUri = uri;
    }

    @Override
    public void setSelection(String selection) {
        mSelection = selection;
    }

    @Override
    public void setSelectionArgs(String[] selectionArgs) {
        mSelectionArgs = selectionArgs;
    }
}
