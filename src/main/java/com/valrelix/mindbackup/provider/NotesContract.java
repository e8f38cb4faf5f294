/*
 * Holds the names the notes content provider and its callers share: the authority and base URI, a
 * full projection and MIME type prefixes. For each table it also gives the column names, the
 * CREATE statement and its URIs. Notes describes an FTS4 virtual table of note rows, Tag one row
 * per note and hashtag, and RevisionsDeleted a list of revision strings. Each table URI is the
 * base URI plus the table name, and each has a twin with NO_REFRESH appended to that name.
 */
package com.valrelix.mindbackup.provider;

import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

public class NotesContract {

  public static final Uri CONTENT_URI = Uri.parse("content://" + NotesContract.AUTHORITY);

  /**
   * FTS tables leave rowid out of *, so it is added and aliased to _id, the column Android's
   * cursor adapters require.
   */
  public static final String[] ALL_PROJECTION = {Notes.C_ROWIDASID, "*"};

  /**
   * Expands to vnd.android.cursor.dir/vnd.valrelix.mindbackup. Each table adds a dot and its name,
   * as in vnd.android.cursor.dir/vnd.valrelix.mindbackup.notes.
   */
  public static final String CONTENT_TYPE_PART = "vnd.android.cursor.dir/vnd." + NotesContract.APP;

  public static final String CONTENT_ITEM_TYPE_PART = "vnd.android.cursor.item/vnd." + NotesContract.APP;

  public static final String NO_REFRESH = "NO_REFRESH";

  public static class Notes {
     
    /**
     * From Lollipop on, the unicode61 tokenizer option is appended as the last argument of the
     * fts4 declaration; on earlier versions TOKEN is the empty string.
     */
    public static final String TOKEN = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? "" : "tokenize unicode61";
    /**
     * Selections with one ? each, which callers bind to a folder name or to a "0"/"1" deleted
     * flag.
     */
    public static final String DIR = Notes.C_FOLDER_NAME + "=?";
    public static final String DELETED = Notes.C_DELETED + "=?";
    /**
     * FTS4 ignores the declared types and indexes each column's text, which is what lets
     * BaseHelper filter DELETED with MATCH.
     */
    public static String SQL_CREATE = "CREATE VIRTUAL TABLE " + Notes.T_NAME + " USING fts4(" +
      Notes.C_DELETED + " BOOLEAN," +
      Notes.C_FOLDER_NAME + " TEXT," +
      Notes.C_SUBFOLDERS + " TEXT," +
      Notes.C_FILE_NAME + " TEXT," +
      Notes.C_NOTE + " TEXT," +
      Notes.C_DATE + " INTEGER," +
      Notes.C_HEADER + " TEXT," +
      Notes.C_LAND_HEADER + " TEXT," +
      Notes.C_REVISION + " TEXT," +
      Notes.C_CHANGED_SINCE_REVISION + " BOOLEAN," +
      " " + Notes.C_WORD_FIRST + " TEXT," +
      Notes.C_IS_DIR + " TEXT," +
      TOKEN +
      ")";

    public static final String T_NAME = "notes";

    public static final String _ID = "_id";
    /**
     * This is a projection entry, not a column name: it exposes the hidden rowid as _id.
     */
    public static final String C_ROWIDASID = "rowid as _id";
    public static final String C_ROWID = "rowid";
    public static final String C_DELETED = "DELETED";
    public static final String C_FOLDER_NAME = "FOLDER_NAME";
    public static final String C_SUBFOLDERS = "SUBFOLDERS";
    public static final String C_FILE_NAME = "FILE_NAME";
    public static final String C_NOTE = "NOTE";
    public static final String C_DATE = "DATE";
    public static final String C_HEADER = "HEADER";
    public static final String C_LAND_HEADER = "LAND_HEADER";
    public static final String C_REVISION = "REVISION";
    public static final String C_CHANGED_SINCE_REVISION = "CHANGED_SINCE_REVISION";
    public static final String C_WORD_FIRST = "WORD_FIRST";
    public static final String C_IS_DIR = "IS_DIR";

    public static final Uri CONTENT_URI = Uri.parse(NotesContract.CONTENT_URI + "/" + T_NAME);
    public static final Uri CONTENT_URI_NR = Uri.parse(NotesContract.CONTENT_URI + "/" + T_NAME + NO_REFRESH);
    public static final String CONTENT_TYPE = NotesContract.CONTENT_TYPE_PART + "." + T_NAME;
    public static final String CONTENT_ITEM_TYPE = NotesContract.CONTENT_ITEM_TYPE_PART + "." + T_NAME;
    
  }

  /**
   * BaseColumns supplies _ID. NOTE_ID holds a notes rowid, and BaseHelper stores one row per
   * distinct hashtag of a note. FREQ is not a stored column but the alias of the COUNT in
   * BaseHelper's tag-list query.
   */
  public static class Tag implements BaseColumns {
    public static final String C_NOTE_ID = "NOTE_ID";
    public static final String C_TAG = "HASHTAG";
    public static final String C_FREQ = "FREQ";
    public static final String SQL_CREATE =
      "CREATE TABLE " + Tag.T_NAME + "(" +
      _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
      C_NOTE_ID + " INTEGER," +
      C_TAG + " TEXT" +
      ")";
    public static final String T_NAME = "tag";
    public static final Uri CONTENT_URI = Uri.parse(NotesContract.CONTENT_URI + "/" + T_NAME);
    public static final Uri CONTENT_URI_NR = Uri.parse(NotesContract.CONTENT_URI + "/" + T_NAME + NO_REFRESH);
    public static final String CONTENT_TYPE = NotesContract.CONTENT_TYPE_PART + "." + T_NAME;
    public static final String CONTENT_ITEM_TYPE = NotesContract.CONTENT_ITEM_TYPE_PART + "." + T_NAME;
  }

  /**
   * One TEXT column of revision strings, added one row per call by BaseHelper.addRev.
   */
  public static class RevisionsDeleted implements BaseColumns {
    public static final String C_REVISION = "REVISION";
    public static final String T_NAME = "revdel";
    public static final String SQL_CREATE =
      "CREATE TABLE " + T_NAME + "(" +
      _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
      C_REVISION + " TEXT" +
      ")";
    public static final Uri CONTENT_URI = Uri.parse(NotesContract.CONTENT_URI + "/" + T_NAME);
    public static final Uri CONTENT_URI_NR = Uri.parse(NotesContract.CONTENT_URI + "/" + T_NAME + NO_REFRESH);
    public static final String CONTENT_TYPE = NotesContract.CONTENT_TYPE_PART + "." + T_NAME;
    public static final String CONTENT_ITEM_TYPE = NotesContract.CONTENT_ITEM_TYPE_PART + "." + T_NAME;
  }

  public static final Uri CONTENT_URI_NOTES_TAG = Uri.parse(NotesContract.CONTENT_URI + "/" + Notes.T_NAME + ", " + Tag.T_NAME);

  public static final String APP = "valrelix.mindbackup";
  public static final String AUTHORITY = "com." + APP + ".provider";
}
