/*
 * Serves notes, deleted-revision and tag rows from one SQLite database through content URIs. A
 * UriMatcher maps each URI to a code, and query, insert, update and delete turn that code into a
 * table name plus an optional id clause before calling the database. Other code reaches the same
 * database through the BaseOpenHelper that onCreate creates and hands to MyApp. The NO_REFRESH
 * variants write without calling notifyChange, while other writes do notify, so cursors registered
 * in query can reload. applyBatch wraps a list of operations in one transaction, and the helper
 * builds and migrates the schema.
 */
package com.valrelix.mindbackup.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valrelix.mindbackup.MyApp;
import com.valrelix.mindbackup.StoreItem;
import com.valrelix.mindbackup.lib.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Content provider, abstracting the storage technology
 */
public class NotesProvider extends ContentProvider {
    /**
     * Public and also registered with MyApp in onCreate, so this helper and its connection are
     * shared beyond this provider; it is null until onCreate runs.
     */
    public BaseOpenHelper mDbHelper;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade only
     * distinguishes version 1 from every other old version.
     */
    private static final int DB_VERSION = 4;
    private static final String DB_NAME = "mindbackup.db";

    /*
     * URI match codes, one record vs. all records
     */
    private static final int NOTE_ITEM = 1;
    /**
     * Each method handles only some of these codes: insert, delete and update throw
     * IllegalArgumentException for any code they do not handle, while query falls to its default
     * branch with no table.
     */
    private static final int NOTE_ITEMS = 2;
    private static final int NOTES_TAG_ITEMS = 9;
    private static final int NOTE_ITEM_NR = 3;
    private static final int NOTE_ITEMS_NR = 4;

    private static final int REV_ITEM = 6;
    private static final int REV_ITEMS = 5;

    private static final int TAG_ITEM = 8;
    private static final int TAG_ITEMS = 7;

    /*
     * the main operating component where URI matching takes place
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    //the definition of all URIs
    static {
        sUriMatcher.addURI(NotesContract.AUTHORITY, "notes/#", NOTE_ITEM);
        sUriMatcher.addURI(NotesContract.AUTHORITY, "notes", NOTE_ITEMS);
        // These paths reach the same notes table as notes and notes/#, but delete and update skip
        // notifyChange for them.
        sUriMatcher.addURI(NotesContract.AUTHORITY, "notesNO_REFRESH/#", NOTE_ITEM_NR);
        sUriMatcher.addURI(NotesContract.AUTHORITY, "notesNO_REFRESH", NOTE_ITEMS_NR);

        sUriMatcher.addURI(NotesContract.AUTHORITY, "revdel/#", REV_ITEM);
        sUriMatcher.addURI(NotesContract.AUTHORITY, "revdel", REV_ITEMS);

        sUriMatcher.addURI(NotesContract.AUTHORITY, "tag/#", TAG_ITEM);
        sUriMatcher.addURI(NotesContract.AUTHORITY, "tag", TAG_ITEMS);

        // Only query handles this code, and it answers it with a raw join over notes and tag
        // instead of a single-table query.
        sUriMatcher.addURI(NotesContract.AUTHORITY, "notes, tag", NOTES_TAG_ITEMS);
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new BaseOpenHelper(getContext());
        MyApp.setDbHelper(mDbHelper); // for external access
        return true;
    }

    /**
     * Implements query
     *
     * @param   uri             defines which data
     * @param   projection      which columns to display
     * @param   selection       restriction of the data (avoiding the WHERE keyword)
     * @param   selectionArgs   values of parameters to replace potential params ? in selection arg.
     * @param   sortOrder       the ORDER BY statement
     * @return  query result
     */
    @Override
    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        String table = null;
        String idStr = null;
        String sqlStatement = null;

        // Only NOTE_ITEM adds an id here, as a literal rather than a ? placeholder: notes/12 with
        // selection "FOLDER_NAME = ?" becomes "FOLDER_NAME = ? AND _id = 12", and selectionArgs
        // stay unchanged.
        switch (sUriMatcher.match(uri)){
            case NOTE_ITEM:
                table = "notes";
                idStr = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    selection = "_id = " + idStr;
                } else { selection += " AND _id = " + idStr;}
                break;
            case NOTE_ITEMS:
                table = "notes";
                break;

            case REV_ITEMS:
                table = "revdel";
                break;

            case NOTES_TAG_ITEMS:
                StringBuilder sb = new StringBuilder();
                // The column list comes from BaseHelper.MAIN_PROJ, not from the projection
                // argument, and the trailing separator is then cut off: {"a", "b"} builds "a, b, "
                // and subSequence keeps "a, b".
                for (String item : BaseHelper.MAIN_PROJ) sb.append(item).append(", ");
                // The caller's selection becomes the WHERE clause and MyApp.sSortOrder replaces
                // sortOrder, so selectionArgs must match the ? placeholders in that selection.
                sqlStatement = "SELECT " + sb.subSequence(0, sb.length()-2) +
                        " FROM notes,tag" +
                        " WHERE " + selection + " ORDER BY " + MyApp.sSortOrder + ";";
                break;

            case TAG_ITEMS:
                table = "tag";
                break;

            default:
                break;
        }

        mDbHelper.getWritableDatabase();

        Cursor cursor;
        // Only the join case sets sqlStatement; every other code goes through the table-based
        // query, where projection and sortOrder apply.
        if (sqlStatement == null) {
            cursor = mDbHelper.getReadableDatabase().query(table, projection, selection,
                    selectionArgs, null, null, sortOrder);
        } else {
            cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStatement, selectionArgs);
        }

        // Registering the request URI lets a later notifyChange on it tell this cursor's observers
        // to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri){
        // Only notes and notes/# have a MIME type; every other URI, including the tag and revdel
        // ones, yields null.
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case NOTE_ITEM:
                type = "vnd.android.cursor.item/vnd.valrelix.mindbackup.notes";
                break;
            case NOTE_ITEMS:
                type = "vnd.android.cursor.dir/vnd.valrelix.mindbackup.notes";
                break;
        }
        return type;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        Uri contentUri;
        Uri newUri = null;

        // Inserts accept only collection URIs, and the new row id is appended to the matching
        // contract CONTENT_URI to form the returned item URI.
        switch (sUriMatcher.match(uri)) {
            case NOTE_ITEMS:
                table = "notes";
                contentUri = NotesContract.Notes.CONTENT_URI;
                break;
            case REV_ITEMS:
                table = "revdel";
                contentUri = NotesContract.RevisionsDeleted.CONTENT_URI;
                break;
            case TAG_ITEMS:
                table = "tag";
                contentUri = NotesContract.Tag.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown of wrong URI: " + uri);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert logs an error, sends no
        // notification and returns null instead of throwing; a success with id 42 in notes returns
        // NotesContract.Notes.CONTENT_URI with /42 appended.
        long _id = db.insert(table, null, values);

        // if inserted successfully
        if (_id > 0) {
            newUri = ContentUris.withAppendedId(contentUri, _id);
            getContext().getContentResolver().notifyChange(newUri, null);
        } else {
            MyUtils.printError("Error inserting " + uri.toString());
        }

        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        String idStr;
        boolean refresh = true;

        // Each _NR case clears refresh and falls through into its normal counterpart, sharing the
        // table and id handling: notesNO_REFRESH/7 deletes the notes row with rowid 7 silently,
        // while notes/7 does the same and then notifies observers of notes/7.
        switch (sUriMatcher.match(uri)) {
            case NOTE_ITEM_NR:
                refresh = false;
            case NOTE_ITEM:
                table = "notes";
                idStr = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = "rowid = " + idStr;
                } else {
                    selection = selection + " AND rowid = " + idStr;
                }
                break;
            case NOTE_ITEMS_NR:
                refresh = false;
            case NOTE_ITEMS:
                table = "notes";
                break;
            // With no selection, SQLiteDatabase.delete removes every row of the table.
            case TAG_ITEMS:
                table = "tag";
                break;
            // Here the path number is a note id, not a tag row id: tag/5 removes every tag row
            // whose NOTE_ID is 5.
            case TAG_ITEM:
                table = "tag";
                idStr = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = "NOTE_ID = " + idStr;
                } else {
                    selection = selection + " AND NOTE_ID = " + idStr;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.delete(table, selection, selectionArgs);
        if (refresh) getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        String idStr;
        boolean refresh = true;

        // update uses the same matching as delete but covers notes only; tag and revdel URIs are
        // rejected.
        switch (sUriMatcher.match(uri)) {
            case NOTE_ITEM_NR:
                refresh = false;
            case NOTE_ITEM:
                table = "notes";
                idStr = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = "rowid = " + idStr;
                } else {
                    selection = selection + " AND rowid = " + idStr;
                }
                break;
            case NOTE_ITEMS_NR:
                refresh = false;
            case NOTE_ITEMS:
                table = "notes";
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // cnt is the number of rows changed, and the notification goes to the exact URI passed in.
        int cnt = db.update(table, values, selection, selectionArgs);
        if (refresh) getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    @NonNull
    public ContentProviderResult[] applyBatch (@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // All operations will execute, or none will.
        int i = 0;

        // There is one result slot per operation, and the array is passed to each apply so that
        // later operations can use earlier results as back references.
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            for (ContentProviderOperation op : operations) {
                // The array index is evaluated before ++i, so the first operation is stored in
                // slot 0 while apply receives 1, the second in slot 1 with 2, and so on.
                results[i] = op.apply(this, results, ++i);
            }
            // This is reached only when every operation applied, so endTransaction in finally
            // commits; an exception skips this call and endTransaction then rolls everything back.
            db.setTransactionSuccessful();

        } catch (OperationApplicationException e) {
            MyUtils.myLog("batch failed: " + e.getLocalizedMessage());
            // Rolled back: the caller learns that nothing was applied.
            throw e;

        } finally {db.endTransaction();}
        return results;
    }

    /**
     * Database Helper class
     */
    public class BaseOpenHelper extends SQLiteOpenHelper {
        public BaseOpenHelper(Context context){
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db){
            // onUpgrade ends by calling this method to recreate the tables it dropped.
            BaseHelper.execSQL(db, NotesContract.Notes.SQL_CREATE);
            BaseHelper.execSQL(db, "CREATE TABLE revdel(_id INTEGER PRIMARY KEY AUTOINCREMENT,REVISION TEXT)");
            BaseHelper.execSQL(db,
                    "CREATE TABLE tag(_id INTEGER PRIMARY KEY AUTOINCREMENT,NOTE_ID INTEGER,HASHTAG TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // From version 1 the revision data is saved into a hashmap before the tables are recreated
            if (oldVersion == 1) {
                // rescue old data
                String[] PROJ = new String[]{
                        "REVISION", "CHANGED_SINCE_REVISION", "FOLDER_NAME",
                        "SUBFOLDERS", "FILE_NAME"};
                // The version-1 columns are read before the notes table is dropped, so afterwards
                // the revision state survives only in MyApp.sStoreMap.
                Cursor cs = db.query("notes", PROJ, null, null, null, null, null);

                int colrev = cs.getColumnIndex(PROJ[0]);
                int colchrev = cs.getColumnIndex(PROJ[1]);
                int coldirectories = cs.getColumnIndex(PROJ[2]);
                int colsubdirectories = cs.getColumnIndex(PROJ[3]);
                int colfilename = cs.getColumnIndex(PROJ[4]);
                MyApp.sStoreMap = new HashMap<>();

                // read the DB to push data into hashmap
                while (cs.moveToNext()){
                    String revValue = cs.getString(colrev);
                    if (!TextUtils.isEmpty(revValue)){
                        // CHANGED_SINCE_REVISION is read as text and only the exact string "1"
                        // counts as true; rows with a null or empty REVISION were already skipped
                        // above.
                        boolean chrevValue = cs.getString(colchrev).equals("1");
                        String locationValue = cs.getString(coldirectories);
                        String subdirValue = cs.getString(colsubdirectories);
                        String nameValue = cs.getString(colfilename);

                        // The map key is the short path built from folder, subfolders and file
                        // name, so when two rows give the same path only the last one put is kept.
                        String shortPath = MyUtils.getShortPathAdapted(locationValue, subdirValue,
                                nameValue);
                        MyApp.sStoreMap.put(shortPath, new StoreItem(revValue, chrevValue));

                        MyUtils.myLog(shortPath + " rev: " + revValue + " chrev: " + chrevValue);
                    }
                }
                cs.close();
                // erase old DB
                BaseHelper.dropTable(db, "notes");
                BaseHelper.dropTable(db, "tag");
            } else {
                // For any old version other than 1, only the tag table is dropped before
                // BaseHelper.updateAllTagsAndList runs against the database.
                BaseHelper.dropTable(db, "tag");
                BaseHelper.updateAllTagsAndList(db);
            }
            // Both branches end here, recreating the tables through onCreate.
            onCreate(db);
        }
    }
}
