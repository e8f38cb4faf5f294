/*
 * Runs a two-way sync between a Dropbox folder and the local notes table on a loader background
 * thread. loadInBackground lists the remote tree through addMeta and reads the local rows into
 * items keyed by revision. It also reads the pending remote deletions from the revdel table. It
 * then makes one pass over remote entries to delete, download or re-upload them, and one pass over
 * local items to upload new notes, delete notes gone from Dropbox and upload changed ones. The
 * counter fields are shared by both passes and by downloadNoteToPath, and publishProgress posts
 * them to the handler after each handled item.
 */
package com.valrelix.mindbackup;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI.DropboxFileInfo;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.valrelix.mindbackup.lib.MyUtils;
import com.valrelix.mindbackup.provider.BaseHelper;
import com.valrelix.mindbackup.provider.NotesContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static com.valrelix.mindbackup.lib.MyUtils.myLog;
import static com.valrelix.mindbackup.lib.MyUtils.printError;

/**
 * Implements SyncFragment.HasHandler so the handler that receives progress can be replaced while
 * the loader keeps running.
 */
class SyncNotes extends AsyncTaskLoader<Boolean> implements SyncFragment.HasHandler {

    private SyncFragment mSyncFragment;
    /**
     * Stream of the download in progress; it is opened and closed within downloadNoteToPath.
     */
    private FileOutputStream mFos;

    /**
     * Counters sent with every progress message: items handled in both passes, finished downloads,
     * uploads started, remote deletions and local deletions.
     */
    private int filesCounter;
    private int downloadNewCounter;
    private int uploadNewCounter;
    private int deletedInDropbox;
    private int deletedLocally;


    private String mDropboxCloudRoot;

    private Handler mHandler;

    public SyncNotes(SyncFragment syncFragment, Context context, Handler handler) {
        super(context);
        mSyncFragment = syncFragment;
        mHandler = handler;
        // Starting the load here means that constructing the loader begins the sync at once.
        forceLoad();
    }


    @Override
    public Boolean loadInBackground() {

        //================================ DEBUG===============================
        BaseHelper.printMainTableShort();
        BaseHelper.printTable("revdel");
        //================================ END of DEBUG===============================


        mDropboxCloudRoot = MyApp.DROPBOX_DIR;
        Cursor cursor = null;

        try {
            myLog("Start sync");

            Entry dropboxMeta = null;
            try {
                // A missing folder or any Dropbox error leaves the metadata null, which the next
                // step handles by creating the folder and reading it again.
                dropboxMeta = MyApp.sApi.metadata(mDropboxCloudRoot, 0, null, true, null);
            } catch (DropboxException e) {}

            if (dropboxMeta == null) {
                MyApp.sApi.createFolder(mDropboxCloudRoot);
                dropboxMeta = MyApp.sApi.metadata(mDropboxCloudRoot, 0, null, true, null);
            }

            // A file at the root path cannot hold notes, so the sync ends with false before
            // anything is changed.
            if (!dropboxMeta.isDir) {
                myLog("Target is not directory");
                return false;
            }

            // get all itams from dropbox:
            ArrayList<Entry> entriesList = new ArrayList<>();
            // Holds the revision of every listed entry; the second pass uses it to tell whether a
            // local note still exists in Dropbox.
            HashSet<String> entriesRevSet = new HashSet<>();
            addMeta(entriesList, entriesRevSet, dropboxMeta.contents);

            cursor = MyApp.getContext().getContentResolver().query(
                    NotesContract.Notes.CONTENT_URI,
                    new String[]{
                            "REVISION",
                            "FOLDER_NAME",
                            "SUBFOLDERS",
                            "FILE_NAME",
                            "CHANGED_SINCE_REVISION",
                            "rowid as _id"},
                    null,
                    null,
                    null);
            final int id_ = cursor.getColumnIndexOrThrow("_id");
            final int idFolderName = cursor.getColumnIndexOrThrow("FOLDER_NAME");
            final int idSubfolders = cursor.getColumnIndexOrThrow("SUBFOLDERS");
            final int idFileName = cursor.getColumnIndexOrThrow("FILE_NAME");
            final int idRevision = cursor.getColumnIndexOrThrow("REVISION");
            final int idChangedSinceRevision = cursor.getColumnIndexOrThrow("CHANGED_SINCE_REVISION");

            HashSet<Item> localItems = new HashSet<>();
            HashMap<String, Item> revItemMap = new HashMap<>();
            // Rows in the DIR_NAMES[1] folder are left out of both collections, and only rows with
            // a non-empty revision can be found by a remote revision.
            while (cursor.moveToNext()) {
                Item item = new Item();

                item.id = cursor.getLong(id_);
                item.dir = cursor.getString(idFolderName);
                item.deleted = item.dir.equals(MyApp.DIR_NAMES[1]);
                if (!item.deleted) {
                    item.subDirs = MyUtils.getDirNormalized(cursor.getString(idSubfolders));
                    item.fileName = cursor.getString(idFileName);
                    item.rev = cursor.getString(idRevision);
                    item.changed = cursor.getString(idChangedSinceRevision).equals("1");

                    localItems.add(item);
                    if (!TextUtils.isEmpty(item.rev)) {
                        revItemMap.put(item.rev, item);
                    }
                }
            }
            // get deleted revisions
            Cursor deletedCursor = MyApp.getContext().getContentResolver().query(
                    NotesContract.RevisionsDeleted.CONTENT_URI,
                    null,null,null, null);

            // Revisions of notes removed locally that still have to be removed in Dropbox.
            HashSet<String> deletedRevs = new HashSet<>();
            while (deletedCursor.moveToNext()) {
                deletedRevs.add(deletedCursor.getString(deletedCursor.getColumnIndexOrThrow("REVISION")));
            }
            deletedCursor.close();
            // Deletions that failed in Dropbox, recorded again after the records are cleared.
            ArrayList<String> failedDeletedRevs = new ArrayList<>();

            //
            //
            // ***************** CHECK ITAMS *****************
            //
            //

            int counter = 0;
            // Each remote entry and each local item counts as one task, so progress reaches 100
            // only at the end of the second pass; with 3 entries and 5 items, the second handled
            // item reports 2/8*100 = 25.
            int tasksNum = entriesList.size() + localItems.size();

            for (Entry entry : entriesList) {
                // Returning here still closes the cursor in the finally block, and the revdel
                // table is left as it was.
                if (mSyncFragment.mCanceled) return false;
                filesCounter++;
                Item localItem = revItemMap.get(entry.rev);

                if (localItem == null) { // there is no such revision in local base
                    // remove both tests the revision and consumes it, so the revisions left in the
                    // set after this loop matched no remote entry.
                    boolean wasDeleted = deletedRevs.remove(entry.rev);
                    myLog(entry.fileName() + ", deleted: " + wasDeleted);
                    if (wasDeleted) {
                        try {
                            String path_;
                            if (entry.isDir) {
                                path_ = entry.path + "/";
                            } else {
                                path_ = entry.path;
                            }
                            MyApp.sApi.delete(path_);

                            deletedInDropbox++;
                            myLog("deleted in Dropbox: " + entry.fileName());
                        } catch (DropboxException e) {
                            e.printStackTrace();
                            failedDeletedRevs.add(entry.rev);
                        }
                    } else {

                        if (!entry.isDir) {

                            // download new file and add info into local base
                            // The row is stored with the remote revision, so the next sync matches
                            // this note instead of downloading it again. A failed download gives
                            // null and no row, so the next sync tries again.
                            String localFilePath = downloadNote(entry);
                            if (localFilePath != null) {
                                BaseHelper.addNoteFromFileToBaseWithRev(new File(localFilePath), entry.rev);
                            }

                        } else { // ********** the entry is Dir **********
                            myLog(entry.fileName() + " ---- dir");
                            // A remote folder gets a local directory and its own row carrying the
                            // remote revision, so later syncs match it instead of creating it
                            // again.
                            String localPath = getLocalDirPath(entry);
                            myLog("localpath: " + localPath);
                            BaseHelper.addNoteFromFileToBaseWithRev(new File(localPath), entry.rev);
                        }
                    }

                } else { // such revision exists in local base - compare paths
                    if (localItem.dir.equals(MyApp.DIR_NAMES[1])) { // if in trash folder

                        MyApp.sApi.delete(entry.path);
                        deletedInDropbox++;
                        myLog("deleted in Dropbox: " + entry.fileName());

                        ContentValues cv = new ContentValues();
                        cv.put("REVISION", "");
                        cv.put("CHANGED_SINCE_REVISION", false);

                        BaseHelper.updateNote(cv, localItem.id);
                    } else if (localItem.changed) {

                        // Joining the local top folder with the remote path after the cloud root
                        // gives where the note would be if it had not moved; a mismatch means it
                        // was moved or renamed locally.
                        int dropboxPathStartIndex = entry.path.indexOf(mDropboxCloudRoot);
                        String dropboxShortPath = entry.path.substring(dropboxPathStartIndex + mDropboxCloudRoot.length());

                        String localShortPath = MyUtils.getShortPath(localItem.dir, localItem.subDirs, localItem.fileName);

                        String shouldBeShortPath = localItem.dir + "/" + dropboxShortPath;
                        if (!localShortPath.equals(shouldBeShortPath)) {
                            // file was renamed -> delete old, write as new
                            MyApp.sApi.delete(entry.path);
                        }

                        // upload new file, change info in local base
                        uploadNewCounter++;
                        // The returned entry supplies the new revision and name; the second pass
                        // skips this item because its old revision is still in entriesRevSet.
                        Entry uploadEntry = uploadNote(localItem, true);
                        ContentValues cv = new ContentValues();
                        cv.put("REVISION", uploadEntry.rev);
                        cv.put("CHANGED_SINCE_REVISION", false);
                        cv.put("FILE_NAME", uploadEntry.fileName());
                        BaseHelper.updateNote(cv, localItem.id);

                        // If Dropbox stored the note under another name, the local file is moved
                        // to match the FILE_NAME just written, so the row and the file agree.
                        if (!localItem.fileName.equals(uploadEntry.fileName())) {
                            String fullDirPath = MyUtils.getFullDirPath(MyApp.sAppDir, localItem.dir, localItem.subDirs);
                            MyUtils.deleteOrMoveFileShort(fullDirPath + "/" + localItem.fileName,
                                    fullDirPath + "/" + uploadEntry.fileName());
                        }
                    }
                }
                // publish progress:
                counter++;
                publishProgress((int) ((counter / (float) tasksNum) * 100));
            }

            //
            //
            // ***************** UPLOAD NEW NOTES *****************
            //
            //

            myLog("Count of localItems: " + localItems.size());

            // Items matched in the first pass are only acted on here if their revision is empty or
            // no longer listed in Dropbox.
            for (Item localItem : localItems) {
                if (mSyncFragment.mCanceled) return false;
                filesCounter++;
                myLog(filesCounter + ". Handling: " + localItem.fileName);
                if (localItem.dir.equals(MyApp.DIR_NAMES[1])) { // if in trash folder
                    myLog(filesCounter + ". Skipping (in trash): " + localItem.fileName);
                    continue;
                } else if (TextUtils.isEmpty(localItem.rev)) { // it is really new item
                    myLog(filesCounter + ". New file (rev empty): " + localItem.fileName);

                    uploadNewCounter++;
                    // Without overwrite the name Dropbox returns is stored, and the local file is
                    // moved when that name differs.
                    Entry uploadEntry = uploadNote(localItem, false);
                    ContentValues cv = new ContentValues();
                    cv.put("REVISION", uploadEntry.rev);
                    cv.put("CHANGED_SINCE_REVISION", false);
                    cv.put("FILE_NAME", uploadEntry.fileName());

                    myLog(filesCounter + ". Writing rev: " + uploadEntry.rev + ", name: " + uploadEntry.fileName());

                    BaseHelper.updateNote(cv, localItem.id);
                    if (!localItem.fileName.equals(uploadEntry.fileName())) {
                        String fullDirPath = MyUtils.getFullDirPath(MyApp.sAppDir, localItem.dir, localItem.subDirs);
                        MyUtils.deleteOrMoveFileShort(fullDirPath + "/" + localItem.fileName,
                                fullDirPath + "/" + uploadEntry.fileName());
                    }

                } else if (!entriesRevSet.contains(localItem.rev)) { // there is such a revision in local base
                    // there is no revision with this number in dropbox:
                    // delete file

                    if (!localItem.changed) {

                        String fileShortPath = MyUtils.getShortPath(localItem.dir, localItem.subDirs, localItem.fileName);

                        MyUtils.deleteOrMoveFileShort(fileShortPath, null);

                        deletedLocally++;
                        BaseHelper.deleteNote(localItem.id);

                    } else {
                        // user has changed the file and has rev file in local data base
                        // ****** 'Changed' InfoFile ******
                        myLog("changed", localItem.fileName);
                        // upload new file, change info in local base
                        uploadNewCounter++;
                        // A changed note whose remote copy is gone is sent as a new file rather
                        // than overwriting one.
                        Entry uploadEntry = uploadNote(localItem, false);
                        ContentValues cv = new ContentValues();
                        cv.put("REVISION", uploadEntry.rev);
                        cv.put("CHANGED_SINCE_REVISION", false);
                        cv.put("FILE_NAME", uploadEntry.fileName());
                        BaseHelper.updateNote(cv, localItem.id);
                        if (!localItem.fileName.equals(uploadEntry.fileName())) {
                            String fullDirPath = MyUtils.getFullDirPath(MyApp.sAppDir, localItem.dir, localItem.subDirs);
                            MyUtils.deleteOrMoveFileShort(fullDirPath + "/" + localItem.fileName,
                                    fullDirPath + "/" + uploadEntry.fileName());
                        }
                    }
                }
                // publish progress:
                counter++;
                publishProgress((int) ((counter / (float) tasksNum) * 100));
                myLog(filesCounter + ". Handling end: " + localItem.fileName);
            }



            // Runs only after both passes finish: the whole revdel table is cleared, then only the
            // deletions that failed in Dropbox are written back, so revisions that matched no
            // remote entry are dropped.
            SQLiteDatabase db = MyApp.getDbHelper().getWritableDatabase();
            db.delete("revdel", null, null);
            for (String rev : failedDeletedRevs) {
                BaseHelper.addRev(rev);
            }

            return true;
        } catch (DropboxUnlinkedException e) {
            // The AuthSession wasn't properly authenticated or user unlinked.
        } catch (DropboxPartialFileException e) {
            myLog("Download canceled");
        } catch (DropboxServerException e) {
            // Server-side exception.
            myLog(e.body.userError);
        } catch (DropboxIOException e) {
            myLog("Network error.  Try again.");
        } catch (DropboxParseException e) {
            myLog("Dropbox error.  Try again.");
        } catch (DropboxException e) {
            // Unknown error
            myLog("Unknown error.  Try again.");
        } finally {
            // Closed here on success, on a cancel and on a Dropbox error alike.
            if (cursor != null) cursor.close();
        }
        // Reached after any of the Dropbox errors caught above; exceptions of other types are not
        // caught by this method.
        return false;
    }

    /**
     * Walks the listing depth first, keeping folders and files ending in .txt in any letter case
     * and skipping entries marked deleted. Each folder is listed again with its own metadata call
     * to get its contents; if that call fails the folder is kept but its children are not. Parents
     * are added before their children, so the first pass creates local folders before the notes
     * inside them.
     */
    private void addMeta(ArrayList<Entry> entriesList, HashSet<String> entriesRevSet, List<Entry> contents) {
        for (Entry entry : contents) {
            if (!entry.isDeleted) {
                String entryName = entry.fileName();
                // The length check keeps substring from failing on names shorter than four
                // characters.
                if (entry.isDir || ((entryName.length() >= 4) && entryName.substring(entryName.length() - 4)
                        .toLowerCase().equals(".txt"))) {

                    entriesList.add(entry);
                    entriesRevSet.add(entry.rev);
                    String typeStr = entry.isDir ? "Dir" : "File";
                    myLog("Revision: " + BaseHelper.niceRev(entry.rev) + ".\t" + typeStr + " \"" + entry.fileName() + "\"");
                    if (entry.isDir) {
                        Entry folderEntry = null;
                        try {
                            folderEntry =  MyApp.sApi.metadata(entry.path, 0, null, true, null);
                            myLog("============meta folder: " + entry.path);
                        } catch (DropboxException e) {
                            e.printStackTrace();
                        }
                        if (folderEntry != null) addMeta(entriesList, entriesRevSet, folderEntry.contents);
                    }
                } else {
                    myLog("skipping:   " + entry.fileName());
                }
            }
        }
    }

    /**
     * Parsed from text: the literal string "null" becomes a null revision, and only "true" gives a
     * true status.
     */
    private class RevAndStatus {
        final String rev;
        final boolean status;

        public RevAndStatus(String rev, String status) {
            this.rev = rev.equals("null") ? null : rev;
            this.status = status.equals("true");
        }
    }

    /**
     * One local note row; deleted is true for rows in the DIR_NAMES[1] folder, and changed is true
     * when CHANGED_SINCE_REVISION reads "1".
     */
    private class Item {
        long id;
        String dir;
        public boolean deleted;
        String subDirs;
        String fileName;
        String rev;
        boolean changed;
    }


    /**
     * Local target is app dir + DIR_NAMES[0] + the remote path after the cloud root, passed
     * through changePathIfNeeded. For directories the path is returned without downloading. A
     * failed download gives null.
     */
    private String downloadNote(Entry entry) {
        int start = entry.path.indexOf(mDropboxCloudRoot);
        String path = MyApp.sAppDir + "/" + MyApp.DIR_NAMES[0] + "/" +
                entry.path.substring(start + mDropboxCloudRoot.length());

        String localPath = MyUtils.changePathIfNeeded(path);
        if (!entry.isDir && downloadNoteToPath(entry.path, localPath) == null) return null;
        return localPath;
    }

    /**
     * Maps the remote path the same way as downloadNote and creates that directory tree; a failure
     * is printed and the path is returned anyway.
     */
    private String getLocalDirPath(Entry entry) {
        int start = entry.path.indexOf(mDropboxCloudRoot);
        String path = MyApp.sAppDir + "/" + MyApp.DIR_NAMES[0] + "/" +
                entry.path.substring(start + mDropboxCloudRoot.length());

        String localPath = MyUtils.changePathIfNeeded(path);
        try {
            File localFile = new File(localPath);
            localFile.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localPath;
    }


    /**
     * Creates missing parent folders, writes the remote file into the local path through mFos, and
     * returns the remote metadata, or null when opening or downloading fails.
     */
    private Entry downloadNoteToPath(String fromPath, String path) {
        Entry entry = null;

        try {
            File localFile = new File(path);
            File parentFolder = localFile.getParentFile();
            if (!parentFolder.exists()) {
                if (!parentFolder.mkdirs()) printError("error make dirs: " + parentFolder.toString());
            }

            mFos = new FileOutputStream(path);

            DropboxFileInfo info = MyApp.sApi.getFile(fromPath, null, mFos, null);
            entry = info.getMetadata();
            // Counts finished downloads only.
            downloadNewCounter++;

        } catch (FileNotFoundException | DropboxException e) {
            e.printStackTrace();
            myLog("Error downloading of: " + fromPath + ", e: " + e.toString());
            // A partly written file is not left to be taken for a new note.
            if (e instanceof DropboxException) new File(path).delete();
        } finally {
            try {
                if (mFos != null) mFos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Logged on failure as well as on success.
        myLog("downloaded: " + fromPath);
        return entry;
    }

    /**
     * Sends one local note to the same relative place under the cloud root: subDirs "a/b" and name
     * "n.txt" give the root followed by "a/b/n.txt". Folders are created instead of uploaded, and
     * a missing regular file throws, which ends the whole sync. overwrite chooses between
     * replacing the remote file and the plain put request.
     */
    private Entry uploadNote(Item item, boolean overwrite) throws DropboxException {

        Entry entry = null;
        File localFile = new File(MyUtils.getFullDirPath(MyApp.sAppDir, item.dir, item.subDirs) + "/" + item.fileName);

        myLog("Uploading: " + MyUtils.getFullDirPath(MyApp.sAppDir, item.dir, item.subDirs) + "/" + item.fileName +
                ". Exists: " + localFile.exists());

        UploadRequest request;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(localFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A folder is created below; a missing file ends the sync as a Dropbox error does.
            if (!localFile.isDirectory()) throw new DropboxIOException(e.toString());
        }

        String dropboxPath = mDropboxCloudRoot;
        dropboxPath += TextUtils.isEmpty(item.subDirs) ? ("") : (item.subDirs + "/");
        dropboxPath += item.fileName;

        // The metadata call in finally runs whether createFolder succeeded or failed, so a folder
        // that already existed still yields its entry.
        if (localFile.isDirectory()) {
            try {
                entry = MyApp.sApi.createFolder(dropboxPath);
                myLog("Created dir in dropbox: " + entry.fileName());
            } catch (DropboxException e) {
                myLog("Exception when uploading dir: " + item.fileName + "!");
                e.printStackTrace();
            } finally {
                entry =  MyApp.sApi.metadata(dropboxPath, 0, null, true, null);
                myLog("FOLDER ENDTY: " + entry.path);
            }
        } else {
            if (overwrite) {
                request = MyApp.sApi.putFileOverwriteRequest(dropboxPath, inputStream, localFile.length(), null);
            } else {
                request = MyApp.sApi.putFileRequest(dropboxPath, inputStream, localFile.length(), null, true, null);
            }
            if (request != null) {
                entry = request.upload();
                myLog("uploaded: " + dropboxPath);
            }
        }
        return entry;
    }

    @Override
    public void setHandler(Handler handler) {
        // Points later progress messages to a new handler while the sync keeps running.
        mHandler = handler;
    }

    /**
     * Posts the percentage and all five counters in one Bundle from the loader thread; the handler
     * delivers it on its own thread.
     */
    private void publishProgress(int progress) {
        Bundle bnd = new Bundle();
        bnd.putInt("progress", progress);
        bnd.putInt("filesCounter", filesCounter);
        bnd.putInt("downloadNewCounter", downloadNewCounter);
        bnd.putInt("uploadNewCounter", uploadNewCounter);
        bnd.putInt("deletedLocally", deletedLocally);
        bnd.putInt("deletedInDropbox", deletedInDropbox);
        Message msg = new Message();
        msg.setData(bnd);
        mHandler.sendMessage(msg);
    }

    /**
     * Reads DEL_FILE_PATH as UTF-8 lines of name|||rev|||status, keyed by name. A later line for
     * the same name replaces an earlier one, and a line without exactly three parts removes it. A
     * missing file gives null, while a read error returns the entries read so far.
     */
    private HashMap<String, RevAndStatus> getDeletedStatusFromFile() {
        File infoFile = new File(MyApp.DEL_FILE_PATH);
        HashMap<String, RevAndStatus> nameRevMap;
        if (!infoFile.exists()) {
            nameRevMap = null;
        } else {
            nameRevMap = new HashMap<>();
            try {
                String line;
                BufferedReader inReader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(infoFile), "UTF-8"));
                while ((line = inReader.readLine()) != null) {
                    String[] split = line.split("\\|\\|\\|");
                    nameRevMap.remove(split[0]);
                    if (split.length == 3) { // there is revision and status
                        nameRevMap.put(split[0], new RevAndStatus(split[1], split[2]));
                    }
                }
                inReader.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                printError("File not found");
                e.printStackTrace();
            } catch (IOException e) {
                printError("File opening error");
                e.printStackTrace();
            }
        }
        return nameRevMap;
    }

}
