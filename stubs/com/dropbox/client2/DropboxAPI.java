/*
 * Replacement for DropboxAPI of Dropbox's old Android SDK (com.dropbox.client2), which no
 * registry serves. The "remote" files are kept in a local folder, named by the system property
 * dropbox.stub.dir (by default dropbox-stub in the temporary folder); every write gives the file
 * a new revision, kept with the others in the folder's .revs file.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class DropboxAPI<S extends AndroidAuthSession> {

    private static final String REVS_FILE = ".revs";
    private static final String NEXT_REV = ".next";

    private final S mSession;

    public DropboxAPI(S session) {
        mSession = session;
    }

    public S getSession() {
        return mSession;
    }

    public static class Entry {
        public String path;
        public String rev;
        public boolean isDir;
        public boolean isDeleted;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public static class DropboxFileInfo {
        private final Entry mMetadata;

        DropboxFileInfo(Entry metadata) {
            mMetadata = metadata;
        }

        public Entry getMetadata() {
            return mMetadata;
        }
    }

    public class UploadRequest {
        private final String mPath;
        private final InputStream mStream;

        UploadRequest(String path, InputStream stream) {
            mPath = path;
            mStream = stream;
        }

        public Entry upload() throws DropboxException {
            synchronized (DropboxAPI.class) {
                File file = file(mPath);
                file.getParentFile().mkdirs();
                try {
                    OutputStream out = new FileOutputStream(file);
                    copy(mStream, out);
                    out.close();
                } catch (IOException e) {
                    throw new DropboxIOException(e.toString());
                }
                Properties revs = loadRevs();
                revs.remove(normalize(mPath));
                Entry entry = entry(normalize(mPath), revs, false);
                saveRevs(revs);
                return entry;
            }
        }
    }

    /**
     * Only path and list are used here; fileLimit, hash and rev are ignored. Dropbox itself uses
     * them to cap a listing's size, to skip an unchanged folder and to describe an earlier
     * revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        synchronized (DropboxAPI.class) {
            existing(path);
            Properties revs = loadRevs();
            Entry entry = entry(normalize(path), revs, list);
            saveRevs(revs);
            return entry;
        }
    }

    public Entry createFolder(String path) throws DropboxException {
        synchronized (DropboxAPI.class) {
            checkLinked();
            if (file(path).exists()) {
                throw new DropboxServerException("There is already a file or folder at " + path);
            }
            file(path).mkdirs();
            return metadata(path, 0, null, false, null);
        }
    }

    public void delete(String path) throws DropboxException {
        synchronized (DropboxAPI.class) {
            deleteRecursively(existing(path));
            Properties revs = loadRevs();
            String normalized = normalize(path);
            for (String key : revs.stringPropertyNames()) {
                if (key.equals(normalized) || key.startsWith(normalized + "/")) {
                    revs.remove(key);
                }
            }
            saveRevs(revs);
        }
    }

    /**
     * The rev argument and the listener are ignored, so this stub always copies the current file
     * and reports no progress. Dropbox can fetch a named revision and reports progress to the
     * listener.
     */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os, Object listener)
            throws DropboxException {
        synchronized (DropboxAPI.class) {
            try {
                InputStream in = new FileInputStream(existing(path));
                copy(in, os);
                in.close();
            } catch (IOException e) {
                throw new DropboxIOException(e.toString());
            }
            return new DropboxFileInfo(metadata(path, 0, null, false, null));
        }
    }

    /**
     * length and the listener are ignored in this stub: the upload writes whatever the stream
     * yields and reports no progress. Dropbox itself reports progress to the listener.
     */
    public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length,
            Object listener) throws DropboxException {
        checkLinked();
        return new UploadRequest(path, is);
    }

    /**
     * Writes over the file at path only when parentRev is its revision; otherwise, when a file
     * stands there, the upload goes to "name (n).ext" if autoRename is set.
     */
    public UploadRequest putFileRequest(String path, InputStream is, long length, String parentRev,
            boolean autoRename, Object listener) throws DropboxException {
        synchronized (DropboxAPI.class) {
            checkLinked();
            String target = normalize(path);
            if (file(target).exists() && (parentRev == null || !parentRev.equals(loadRevs().getProperty(target)))) {
                if (!autoRename) {
                    throw new DropboxServerException("Conflict at " + path);
                }
                int dot = target.lastIndexOf('.') > target.lastIndexOf('/') ? target.lastIndexOf('.') : target.length();
                int n = 1;
                do {
                    target = normalize(path).substring(0, dot) + " (" + n++ + ")" + normalize(path).substring(dot);
                } while (file(target).exists());
            }
            return new UploadRequest(target, is);
        }
    }

    private void checkLinked() throws DropboxUnlinkedException {
        if (!mSession.isLinked()) {
            throw new DropboxUnlinkedException("Not signed in");
        }
    }

    private File existing(String path) throws DropboxException {
        checkLinked();
        File file = file(path);
        if (!file.exists()) {
            throw new DropboxServerException("Not found: " + path);
        }
        return file;
    }

    /** The entry of path, listing its children when it is a folder and list is set. */
    private Entry entry(String path, Properties revs, boolean list) {
        File file = file(path);
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        if (revs.getProperty(path) == null) {
            long next = Long.parseLong(revs.getProperty(NEXT_REV, "1"));
            revs.setProperty(path, String.format("%08x", next));
            revs.setProperty(NEXT_REV, String.valueOf(next + 1));
        }
        entry.rev = revs.getProperty(path);
        if (entry.isDir && list) {
            entry.contents = new ArrayList<>();
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names) {
                if (!name.equals(REVS_FILE)) {
                    entry.contents.add(entry(path + "/" + name, revs, false));
                }
            }
        }
        return entry;
    }

    /** "/a/b/" and "a/b" give "/a/b"; the root is "". */
    private static String normalize(String path) {
        String result = ("/" + path).replaceAll("/+", "/");
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    private static File root() {
        return new File(System.getProperty("dropbox.stub.dir",
                System.getProperty("java.io.tmpdir") + "/dropbox-stub"));
    }

    private static File file(String path) {
        return new File(root(), normalize(path));
    }

    private static Properties loadRevs() {
        Properties revs = new Properties();
        try {
            InputStream in = new FileInputStream(new File(root(), REVS_FILE));
            revs.load(in);
            in.close();
        } catch (IOException e) {
            // no revisions yet
        }
        return revs;
    }

    private static void saveRevs(Properties revs) throws DropboxIOException {
        try {
            root().mkdirs();
            OutputStream out = new FileOutputStream(new File(root(), REVS_FILE));
            revs.store(out, null);
            out.close();
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
