/*
 * Static helpers around the notes content provider: cursors over the FTS notes table, note rows
 * built from files on disk, and single-row insert, update and delete. It also keeps the tag table
 * and MyApp's in-memory tag list in step with note text, and writes debug dumps to the log. Most
 * methods query through MyApp's application context and its ContentResolver; the tag-list code
 * reads the database directly through MyApp's helper. Shared state lives in MyApp's static fields:
 * column indices cached by setIds, the tag list, the selected tag id and the current tag.
 * MyApp.sTagItems changes only when updateTagsList runs.
 */
package com.valrelix.mindbackup.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.valrelix.mindbackup.MyApp;
import com.valrelix.mindbackup.TagItem;
import com.valrelix.mindbackup.lib.MyUtils;
import com.valrelix.mindbackup.provider.NotesContract.Notes;
import com.valrelix.mindbackup.provider.NotesContract.RevisionsDeleted;
import com.valrelix.mindbackup.provider.NotesContract.Tag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

public class BaseHelper {

  /**
   * Table-qualified, yielding "notes.rowid as _id", followed by the header, land header, date,
   * note, file name and is-dir columns.
   */
  public static final String[] MAIN_PROJ = {Notes.T_NAME + "." + Notes.C_ROWIDASID, Notes.C_HEADER, Notes.C_LAND_HEADER, Notes.C_DATE, Notes.C_NOTE, Notes.C_FILE_NAME, Notes.C_IS_DIR};

  protected Context getContext() {
    return mContext;
  }

  /**
   * Per-instance row id, -1 until setLastRowId is called; only the two accessors below touch it.
   */
  private long lastRowId = -1;

  private Context mContext = null;

  /**
   * Runs one statement and reports success. It returns false when db is null or SQLite throws
   * SQLException, and the exception is swallowed, so callers such as dropTable never see the
   * error.
   */
  static boolean execSQL(SQLiteDatabase db, String sql) {
    boolean flag = false;
    if(db != null) {
      try {
        db.execSQL(sql);
        flag = true;
      } catch(SQLException e) {
      }
    }
    return flag;
  }

  public static boolean dropTable(SQLiteDatabase db, String table) {
    return execSQL(db, "DROP TABLE IF EXISTS " + table);
  }

  /**
   * Caches the index of each of twelve notes columns in MyApp's static fields. The cursor must
   * carry every one of them, as one built with ALL_PROJECTION does, or getColumnIndexOrThrow
   * throws IllegalArgumentException; WORD_FIRST is not cached.
   */
  public static void setIds(Cursor cursor) {
    MyApp.id_ = cursor.getColumnIndexOrThrow("_id");
    MyApp.idDeleted = cursor.getColumnIndexOrThrow("DELETED");
    MyApp.idFolderName = cursor.getColumnIndexOrThrow("FOLDER_NAME");
    MyApp.idSubfolders = cursor.getColumnIndexOrThrow("SUBFOLDERS");
    MyApp.idFileName = cursor.getColumnIndexOrThrow("FILE_NAME");
    MyApp.idNote = cursor.getColumnIndexOrThrow("NOTE");
    MyApp.idDate = cursor.getColumnIndexOrThrow("DATE");
    MyApp.idHeader = cursor.getColumnIndexOrThrow("HEADER");
    MyApp.idLandHeader = cursor.getColumnIndexOrThrow("LAND_HEADER");
    MyApp.idRevision = cursor.getColumnIndexOrThrow("REVISION");
    MyApp.idChangedSinceRevision = cursor.getColumnIndexOrThrow("CHANGED_SINCE_REVISION");
    MyApp.idIsDir = cursor.getColumnIndexOrThrow("IS_DIR");
  }

  /**
   * Rows of folder DIR_NAMES[pos] that are not marked deleted, in the given sort; the query itself
   * runs through MyApp's context.
   */
  public static Cursor getCursorNotDeleted(Context context, Integer pos, String sort) {
    return getPosCursor(null, pos, sort, false);
  }

  public static Cursor getCursorDeleted(Integer pos) {
    return getPosCursor(null, pos, null, true);
  }

  /**
   * Applies values to every deleted note of folder pos in one batch. The first pass over the
   * cursor queues an insert into the tag table for each distinct tag in each note's text; the
   * second pass queues an update of that note's row, so all inserts come before all updates. The
   * second pass reads the id through the cached MyApp.id_, which getPosCursor fills on its first
   * full-projection query. A RemoteException or OperationApplicationException propagates and skips
   * the tag-list rebuild.
   */
  public static void updateDeletedNotes(Context context, int pos, ContentValues values) throws RemoteException, OperationApplicationException {
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    Cursor cursor = BaseHelper.getCursorDeleted(pos);
    int id_ = cursor.getColumnIndex(Notes._ID);
    int note_ = cursor.getColumnIndex(Notes.C_NOTE);
    while(cursor.moveToNext()) {
      long id = cursor.getLong(id_);
      HashSet<String> tags = MyUtils.getTags(cursor.getString(note_));
      for (String tag : tags) {
        ContentValues val = new ContentValues();
        val.put(Tag.C_NOTE_ID, id);
        val.put(Tag.C_TAG, tag);
        operations.add(ContentProviderOperation
          .newInsert(Tag.CONTENT_URI)
          .withValues(val)
          .build());
      }
    }
    // The first loop left the cursor past its last row, so it must be rewound; on an empty cursor
    // moveToFirst returns false and no update is queued.
    if(cursor.moveToFirst()) {
      do {
        long id = cursor.getLong(MyApp.id_);
        operations.add(ContentProviderOperation
          .newUpdate(
            ContentUris.withAppendedId(
              Notes.CONTENT_URI, id
            )
          )
          .withValues(values)
          .build()
        );
      } while(cursor.moveToNext());
    }
    cursor.close();
    MyApp.getContext().getContentResolver()
      .applyBatch(NotesContract.AUTHORITY, operations);
    BaseHelper.updateTagsList();
  }

  /**
   * Builds the selection from two optional filters. With both null there is no selection and every
   * row is returned. deleted null with pos gives FOLDER_NAME=? bound to DIR_NAMES[pos]. deleted
   * set without pos gives an FTS column match such as DELETED MATCH 1. deleted set with pos gives
   * a table-wide FTS query: true yields notes MATCH 'DELETED:1 FOLDER_NAME:' then the folder name
   * and a closing quote, so both terms must match. A null sort becomes DATE DESC, newest first.
   */
  public static Cursor getPosCursor(String[] projection, Integer pos, String sort, Boolean deleted) {
    Cursor cursor;
    Context context = MyApp.getContext();
    String deletedString = deleted == null ? null : deleted ? "1" : "0";
    sort = sort == null ? Notes.C_DATE + " DESC" : sort;
    String selection = null;
    String[] selectionArgs = null;
    if(deleted != null) {
      selection = Notes.C_DELETED + " MATCH " + deletedString;
      if(pos != null) {
         selection = Notes.T_NAME + " MATCH '" + Notes.C_DELETED + ":" + deletedString + " " + Notes.C_FOLDER_NAME + ":" + MyApp.DIR_NAMES[pos] + "'";
      }
    } else if (pos != null) {
      selection = Notes.DIR;
      selectionArgs = new String[]{MyApp.DIR_NAMES[pos]};
    }

    cursor = context.getContentResolver().query(
      Notes.CONTENT_URI,
      projection == null ? NotesContract.ALL_PROJECTION : projection,
      selection,
      selectionArgs,
      sort
    );
    // Only a full-projection cursor seen while MyApp.idDeleted is -1 fills the cached indices;
    // later calls reuse them, so the column layout of ALL_PROJECTION must stay fixed.
    if(projection == null) {
      if (MyApp.idDeleted == -1)
        BaseHelper.setIds(cursor);
    }
    return cursor;
  }

  /**
   * A null or empty searchQuery falls back to getCursorNotDeleted. Otherwise the query uses plain
   * equality, FOLDER_NAME=? AND DELETED=?, bound to the folder name and "0", with a null
   * projection (all columns), and DATE DESC when sort is null.
   */
  public static Cursor getCursorNotDeletedWithFilter(Context context, int pos, String sort, CharSequence searchQuery) {
    Cursor cursor;
    if(searchQuery == null || searchQuery.length() == 0) {
      cursor = BaseHelper.getCursorNotDeleted(context, pos, sort);
    } else {
      sort = sort == null ? Notes.C_DATE + " DESC" : sort;
      cursor = context.getContentResolver().query(
        Notes.CONTENT_URI,
        null,
        Notes.DIR + " AND " + Notes.DELETED,
        new String[]{MyApp.DIR_NAMES[pos], "0"},
        sort);
    }
    return cursor;
  }

  /**
   * Reads the file as UTF-8 line by line, appending '\n' after each line and then dropping the
   * last one, so lines a and b become "a\nb". readLine treats "\r\n" and "\n" alike, so endings
   * come back as '\n' and a final newline in the file is not kept. An empty file gives an empty
   * builder.
   */
  public static StringBuilder getNoteFromFile(File file) throws IOException {
    BufferedReader br = new BufferedReader(
      new InputStreamReader(new FileInputStream(file), "UTF-8"));
    String line;
    StringBuilder stringBuilder = new StringBuilder();
    while ((line = br.readLine()) != null) {
      stringBuilder.append(line).append('\n');
    }
    br.close();
    if(stringBuilder.length() > 0)
      stringBuilder.deleteCharAt(stringBuilder.length() - 1);
    return stringBuilder;
  }

  /**
   * Inserts the file's row with an empty revision. An IOException while reading is printed and the
   * method then returns null.
   */
  public static Uri addNoteFromFileToBase(File file)  {
    Uri uri = null;
    try {
      uri = MyApp.getContext().getContentResolver()
      .insert(Notes.CONTENT_URI, BaseHelper.getValuesFromFile(file, ""));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return uri;
  }

  /**
   * Same as addNoteFromFileToBase, but stores rev in REVISION.
   */
  public static Uri addNoteFromFileToBaseWithRev(File file, String rev) {
    Uri uri = null;
    try {
      uri = MyApp.getContext().getContentResolver()
        .insert(Notes.CONTENT_URI, BaseHelper.getValuesFromFile(file, rev));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return uri;
  }

  /**
   * Builds a full notes row from a file or folder under MyApp.sAppDir. The folder path is cut out
   * of the absolute path: for sAppDir + "/main/a/b.txt" the start skips sAppDir and its slash, and
   * the end stops before the slash that precedes the name, leaving "main/a". The file must
   * therefore lie at least one folder below sAppDir. MyUtils derives FOLDER_NAME and SUBFOLDERS
   * from that path, and empty subfolders are stored as the string "NULL". A regular file gives its
   * text as NOTE; a directory gives its own name.
   */
  public static ContentValues getValuesFromFile(File file, String rev)  throws IOException {
    ContentValues values = new ContentValues();
    String name = file.getName();
    String path = file.getAbsolutePath();
    String folders = path.substring(MyApp.sAppDir.length() + 1, path.lastIndexOf(name) - 1);
    String folderName = MyUtils.getMainFolderName(folders);
    values.put("FOLDER_NAME", folderName);
    StringBuilder note;
    if(file.isFile()) {
      note = BaseHelper.getNoteFromFile(file);
    } else {
      note = new StringBuilder(name);
    }
    String subs = MyUtils.getSubfolders(folderName, folders);
    if(subs.length() <= 0)
      subs = "NULL";
    values.put("SUBFOLDERS", subs);
    values.put("FILE_NAME", name);
    values.put("NOTE", note.toString());
    values.put("WORD_FIRST", MyUtils.getWordFromNote(note).toString());
    values.put("IS_DIR", file.isDirectory() ? "1" : "0");
    // The file's last-modified time becomes DATE, and the row starts undeleted, unchanged since
    // rev, with empty headers.
    values.put("DATE", file.lastModified());
    MyUtils.myLog("name : " + name + ", date: " + file.lastModified());
    values.put("DELETED", false);
    values.put("REVISION", rev);
    values.put("CHANGED_SINCE_REVISION", false);
    values.put("HEADER", "");
    values.put("LAND_HEADER", "");
    return values;
  }

  /**
   * Adds the row of a new, still empty note in main/ and the given subfolders ("NULL" for none),
   * which gets its file when it is saved. Returns the row's id.
   */
  public static long addEmptyNote(String subfolders) {
    ContentValues values = new ContentValues();
    values.put(Notes.C_FOLDER_NAME, MyApp.DIR_NAMES[0]);
    values.put(Notes.C_SUBFOLDERS, subfolders);
    values.put(Notes.C_FILE_NAME, "");
    values.put(Notes.C_NOTE, "");
    values.put(Notes.C_WORD_FIRST, "");
    values.put(Notes.C_IS_DIR, "0");
    // DATE is the creation time, since no file exists yet to take it from.
    values.put(Notes.C_DATE, System.currentTimeMillis());
    values.put(Notes.C_DELETED, false);
    values.put(Notes.C_REVISION, "");
    values.put(Notes.C_CHANGED_SINCE_REVISION, false);
    values.put(Notes.C_HEADER, "");
    values.put(Notes.C_LAND_HEADER, "");
    // parseId takes the last path segment of the Uri the provider returns as the new row's id.
    return ContentUris.parseId(MyApp.getContext().getContentResolver().insert(Notes.CONTENT_URI, values));
  }

  /**
   * Drops each listed table with DROP TABLE IF EXISTS; a failure is swallowed per table, so the
   * remaining tables are still tried.
   */
  public static void dropBase(SQLiteDatabase db, String[] tables) {
    for(String table : tables){
      BaseHelper.dropTable(db, table);
    }
  }

  /**
   * Deletes by row id through the notes URI. The WithoutRefresh variant below differs only in its
   * path, which is the table name with NO_REFRESH appended.
   */
  public static void deleteNote(long id)   {
    MyApp.getContext().getContentResolver()
      .delete(ContentUris.withAppendedId(Notes.CONTENT_URI, id), null, null);
  }

  public static void deleteNoteWithoutRefresh(Context context, long id) {
    context.getContentResolver()
      .delete(ContentUris.withAppendedId(Notes.CONTENT_URI_NR, id), null, null);
  }

  /**
   * Returns the row count the provider reports for the id-suffixed notes URI.
   */
  public static int updateNote(ContentValues values, long id) {
    return MyApp.getContext().getContentResolver()
      .update(ContentUris.withAppendedId(Notes.CONTENT_URI, id), values, null, null);
  }

  public static void updateNoteWithoutRefresh(ContentValues values, long id) {
    MyApp.getContext().getContentResolver()
      .update(ContentUris.withAppendedId(Notes.CONTENT_URI_NR, id), values, null, null);
  }

  /**
   * Fetches one row by id, with rowid aliased as _id plus every column; the caller must close the
   * cursor.
   */
  public static Cursor getRow(Context context, long id) {
    return context.getContentResolver().query(
      ContentUris.withAppendedId(Notes.CONTENT_URI, id),
      NotesContract.ALL_PROJECTION,
      null,
      null,
      null);
  }

  public long getLastRowId() {
    return lastRowId;
  }

  public void setLastRowId(long lastRowId) {
    this.lastRowId = lastRowId;
  }

  /**
   * Uses a null selection, so HEADER and LAND_HEADER become empty strings on every row of the
   * notes table.
   */
  public static void setHeadersNull() {
    ContentValues values = new ContentValues();
    values.put("HEADER", "");
    values.put("LAND_HEADER", "");
    MyApp.getContext().getContentResolver().update(
      Notes.CONTENT_URI, values, null, null);
  }

  /**
   * Records rev as one new row of the revdel table.
   */
  public static void addRev(String rev) {
    ContentValues values = new ContentValues();
    values.put(RevisionsDeleted.C_REVISION, rev);
    MyApp.getContext().getContentResolver().insert(
      RevisionsDeleted.CONTENT_URI, values
    );
  }

  public static void printMainTable() {
    printTable(Notes.T_NAME);
  }

  public static void printMainTableShort() {
    printTableShort(Notes.T_NAME);
  }

  /**
   * Running counters that number each dump in the log, one for tables and one for cursors; they
   * only grow.
   */
  private static int printCounter = 0;
  private static int printCursorCounter = 0;

  /**
   * Logs the rows from the cursor's current position onward; the cursor is left past its last row
   * and is not closed here.
   */
  public static void printCursor(Cursor cursor) {
    if(cursor != null) {
      StringBuilder b = new StringBuilder();
      b.append("========= Cursor=========(" + ++printCursorCounter + ")\n");
      b.append(getStringCursor(cursor));
      MyUtils.myLog(b);
    }
  }

  /**
   * Runs only when MyApp.DEBUG is set. It queries the base URI plus "/" + table with
   * ALL_PROJECTION, so the table must be one the provider serves.
   */
  public static void printTable(String table) {
    if(MyApp.DEBUG) {
      StringBuilder b = new StringBuilder();
      b.append("========= " + table + "=========(" + ++printCounter + ")\n");
      Cursor cursor = MyApp.getContext().getContentResolver().query(
        Uri.parse(NotesContract.CONTENT_URI + "/" + table),
        NotesContract.ALL_PROJECTION,
        null,
        null,
        null);
      b.append(getStringCursor(cursor));
      cursor.close();
      MyUtils.myLog(b);
    }
  }

  public static void printTableShort(String table) {
    if(MyApp.DEBUG) {
      StringBuilder b = new StringBuilder();
      b.append("========= " + table + "=========(" + ++printCounter + ")\n");
      Cursor cursor = MyApp.getContext().getContentResolver().query(
        Uri.parse(NotesContract.CONTENT_URI + "/" + table),
        new String[] {
          Notes.C_REVISION,
          Notes.C_FOLDER_NAME,
          Notes.C_SUBFOLDERS,
          Notes.C_FILE_NAME,
          Notes.C_CHANGED_SINCE_REVISION,
          Notes.C_ROWIDASID},
        null,
        null,
        null);
      b.append(getStringCursor(cursor));
      cursor.close();
      MyUtils.myLog(b);
    }
  }

  /**
   * Walks the cursor with moveToNext, so a fresh cursor prints every row and one already advanced
   * prints only the rest. Each row becomes name: value pairs separated by three spaces, one row
   * per line. A column named revision, in any case, is passed through niceRev.
   */
  public static String getStringCursor(Cursor cursor) {
    String s;
    if(cursor == null)
      s = "null cursor";
    else if(cursor.getCount() == 0)
      s = "0 count cursor";
    else {
      StringBuilder b = new StringBuilder();
      while (cursor.moveToNext()) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          String colName = cursor.getColumnName(i);
          String s1 = colName.toLowerCase().equals("revision") ? niceRev(cursor.getString(i)) : cursor.getString(i);
          b.append(colName).append(": ").append(s1).append("   ");
        }
        b.append('\n');
      }
      s = b.toString();
    }
    return s;
  }

  /**
   * Splits a revision string into groups of four with a space after each full group, so
   * "abcdefghij" gives "abcd efgh ij". An empty revision prints as a row of dashes.
   */
  public static String niceRev(String rev) {
    String s;
    if(rev.length() == 0)
      s = "-----------------";
    else {
      char[] chars = rev.toCharArray();
      StringBuilder newRev = new StringBuilder();
      for (int i = 0; i < chars.length; i++) {
        newRev.append(chars[i]);
        if ((i + 1) % 4 == 0)
          newRev.append(" ");
      }
      s = newRev.toString();
    }
    return s;
  }

  /**
   * Rebuilds all tag rows from note text on a new thread using the given database, then refreshes
   * MyApp's tag list; the method itself returns at once. If the tag table already exists, the
   * CREATE throws and execSQL swallows it. The delete then empties the table before each note's
   * tags are inserted one row at a time.
   */
  public static void updateAllTagsAndList(final SQLiteDatabase db) {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // Called from onUpgrade, which makes the table again after this thread starts; making it
        // here too lets either go first.
        execSQL(db, Tag.SQL_CREATE);
        db.delete(Tag.T_NAME, null, null);
        Cursor cursor = db.query(Notes.T_NAME, new String[] {Notes.C_ROWID, Notes.C_NOTE},
          null, null, null, null, null);
        // Column 0 is rowid and column 1 the note text, matching the two-column projection above.
        while(cursor.moveToNext()) {
          for(String tag : MyUtils.getTags(cursor.getString(1))) {
            ContentValues values = new ContentValues();
            values.put(Tag.C_NOTE_ID, cursor.getLong(0));
            values.put(Tag.C_TAG, tag);
            db.insert(Tag.T_NAME, null, values);
          }
        }
        cursor.close();
        updateTagsList();
      }
    });
    t.start();
  }

  /**
   * Replaces the tag rows of note id with the tags found in b. The delete on the id-suffixed tag
   * URI is queued first, ahead of one insert per distinct tag from the HashSet. Batch failures are
   * printed, not thrown, and MyApp's tag list is not refreshed here.
   */
  public static void updateTags(StringBuilder b, long id) {
    ArrayList<ContentProviderOperation> opTag = new ArrayList<>();
    opTag.add(ContentProviderOperation
      .newDelete(ContentUris.withAppendedId(Tag.CONTENT_URI, id))
      .build());
    HashSet<String> tags = MyUtils.getTags(b.toString());
    for(String tag : tags) {
      ContentValues values = new ContentValues();
      values.put(Tag.C_NOTE_ID, id);
      values.put(Tag.C_TAG, tag);
      opTag.add(ContentProviderOperation
        .newInsert(Tag.CONTENT_URI)
        .withValues(values)
        .build());
    }
    try {
      MyApp.getContext().getContentResolver()
      .applyBatch(NotesContract.AUTHORITY, opTag);
    } catch (RemoteException | OperationApplicationException e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces MyApp.sTagItems with one TagItem per distinct tag and its number of tag rows, most
   * frequent first. For example, rows x, y, x give x with 2, then y with 1. sTagId is then
   * recomputed against the new list.
   */
  public static void updateTagsList() {
    MyApp.sTagItems = new ArrayList<>();
    Cursor cursor = MyApp.getDbHelper().getReadableDatabase()
      .rawQuery("SELECT " + Tag.C_TAG + ", COUNT(*) as " + Tag.C_FREQ + " FROM " + Tag.T_NAME + " GROUP BY " + Tag.C_TAG + " ORDER BY COUNT(*) DESC;", null);
    int tag_ = cursor.getColumnIndex(Tag.C_TAG);
    int freq_ = cursor.getColumnIndex(Tag.C_FREQ);
    while(cursor.moveToNext()) {
      MyApp.sTagItems.add(
        new TagItem(
          cursor.getString(tag_), cursor.getLong(freq_)));
    }
    MyApp.sTagId = getNewTagId();
    cursor.close();
  }

  /**
   * Looks for MyApp.sCurTag by treating sTagId as a 1-based position and searching from there to
   * the end of the list. With items a, b, c, sTagId 2 and sCurTag c, i=2 misses and i=3 matches,
   * giving 3. An sTagId of 0, one past the list's size, or a tag found only earlier in the list
   * all give 0.
   */
  public static int getNewTagId() {
    if(MyApp.sTagId != 0 && MyApp.sTagId <= MyApp.sTagItems.size()) {
      for(int i = MyApp.sTagId; i <= MyApp.sTagItems.size(); i++) {
        if(MyApp.sCurTag.equals(MyApp.sTagItems.get(i - 1).tag))
          return i;
      }
    }
    return 0;
  }

  /**
   * Returns true when the row's FILE_NAME is null or empty, as in a row made by addEmptyNote. The
   * row for id is expected to exist.
   */
  public static boolean isDirById(long id) {
    Cursor cursor =  MyApp.getContext().getContentResolver().query(
      ContentUris.withAppendedId(Notes.CONTENT_URI, id),
      new String[] {NotesContract.Notes.C_ROWIDASID, NotesContract.Notes.C_FILE_NAME},
      null,
      null,
      null);
    cursor.moveToFirst();
    boolean isDir = TextUtils.isEmpty(
      cursor.getString(
        cursor.getColumnIndex(
          NotesContract.Notes.C_FILE_NAME)));
    cursor.close();
    return isDir;
  }

  /**
   * Debug dump of the rows whose DELETED column FTS-matches 1, read straight from the database.
   */
  public static void printDeleted() {
    Cursor cursor =  MyApp.getDbHelper().getReadableDatabase().query(
      Notes.T_NAME,
      new String[] {NotesContract.Notes.C_ROWIDASID, NotesContract.Notes.C_FILE_NAME},
      NotesContract.Notes.C_DELETED + " MATCH ?",
      new String[] {"1"},
      null,
      null,
      null);
    while(cursor.moveToNext()) {
      MyUtils.myLog("DELETED: " + cursor.getLong(cursor.getColumnIndex(Notes._ID)) + ": " + cursor.getString(cursor.getColumnIndex(Notes.C_FILE_NAME)));
    }
    cursor.close();
  }
}
