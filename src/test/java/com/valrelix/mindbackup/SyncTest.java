/*
 * Tests syncing notes with a remote folder, which the test reads as the local folder dropboxDir.
 * The cases cover sending, fetching, deletions both ways, name clashes, moved folders, cancelling
 * and a failed download. In a fresh setup signIn must come first: its tap signs in, and after a
 * pause and resume the folder dialog is accepted with its default. sync then taps again and waits
 * for a new toast, returning its summary, which tests compare with lines built from the string
 * resources. remote and remoteFiles read the remote side so it can be compared with main under
 * appDir.
 */
package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valrelix.mindbackup.provider.BaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends Harness {

    private File remote(String name) {
        return new File(dropboxDir, "mind backup/" + name);
    }

    private String remoteFiles() {
        return names(new File(dropboxDir, "mind backup"));
    }

    /** The first tap on sync signs in; back in the app, the Dropbox folder is asked for. */
    private void signIn() {
        activity.findViewById(R.id.sync).performClick();
        controller.pause().resume();
        settle();
        DialogFragment folder = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dropboxDir");
        ((AlertDialog) folder.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps sync and returns the toast it ends with. */
    private String sync() {
        // Toasts are counted before the tap so the wait ends on this sync's own toast, not an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.sync).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstSyncSignsInThenSendsAndFetches() throws Exception {
        write("main/A.txt", "Alpha");
        write("main/B.txt", "Beta");
        // A note that exists only remotely, to be fetched.
        Harness.writeFile(remote("R.txt"), "Remote");
        start();
        cards(2);

        signIn();
        // Accepting the dialog's default chooses "/mind backup/" and stores it along with the
        // sign-in secret.
        assertEquals("/mind backup/", MyApp.DROPBOX_DIR);
        assertEquals("/mind backup/", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(MyApp.DROPBOX_DIR_PREF_NAME, null));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(MyApp.ACCESS_SECRET_NAME, null));

        // The first sync shows a progress dialog, fetches R.txt and sends A.txt and B.txt, so the
        // summary reads 1 downloaded and 2 uploaded.
        activity.findViewById(R.id.sync).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.downloaded) + ": 1\n"
                + activity.getString(R.string.uploaded) + ": 2", ShadowToast.getTextOfLatestToast());
        assertEquals("[A.txt, B.txt, R.txt]", remoteFiles());
        assertEquals("Remote", read(new File(appDir, "main/R.txt")));
        cards(3);

        // A second sync straight after finds nothing to do.
        assertEquals(activity.getString(R.string.nothingChanged), sync());
    }

    @Test
    public void storedSignInAndFolderAreUsedAfterARestart() throws Exception {
        write("main/A.txt", "Alpha");
        putPref(MyApp.ACCESS_SECRET_NAME, "token");
        putPref(MyApp.DROPBOX_DIR_PREF_NAME, "/notes/");
        // With a secret and a folder stored, running onCreate again loads them, so no sign-in is
        // needed and A.txt goes to notes/.
        RuntimeEnvironment.getApplication().onCreate();
        start();
        assertEquals(activity.getString(R.string.uploaded) + ": 1", sync());
        assertEquals("Alpha", read(new File(dropboxDir, "notes/A.txt")));
    }

    @Test
    public void editsAndDeletionsPassBothWays() throws Exception {
        write("main/A.txt", "Alpha");
        write("main/B.txt", "Beta");
        write("main/C.txt", "Gamma");
        start();
        cards(3);
        signIn();
        sync();

        // A is edited, B deleted here, C deleted in Dropbox.
        write("main/A.txt", "Alpha edited");
        // The index row gets the same text and is flagged as changed since its revision.
        ContentValues edited = new ContentValues();
        edited.put("NOTE", "Alpha edited");
        edited.put("CHANGED_SINCE_REVISION", true);
        BaseHelper.updateNote(edited, idOf("A.txt"));
        select("Beta");
        action(R.id.action_delete);
        // waitOutUndo lets the undo chance pass before C is removed remotely.
        waitOutUndo();
        assertTrue(remote("C.txt").delete());

        // One upload (A), one remote deletion (B) and one local deletion (C), one line each in
        // that order.
        assertEquals(activity.getString(R.string.uploaded) + ": 1\n"
                + activity.getString(R.string.deletedInDropbox) + ": 1\n"
                + activity.getString(R.string.deletedLocally) + ": 1", sync());
        assertEquals("Alpha edited", read(remote("A.txt")));
        assertEquals("[A.txt]", remoteFiles());
        assertFalse(new File(appDir, "main/C.txt").exists());
        assertEquals(1, cards(1).size());
    }

    @Test
    public void clashingNamesEndAsTwoFiles() throws Exception {
        write("main/Same.txt", "Local text");
        Harness.writeFile(remote("Same.txt"), "Remote text");
        start();
        signIn();
        sync();

        // Both texts survive. Remotely, "Same (1).txt" holds the local text; locally, "Same
        // (1).txt" holds the local text and Same_1.txt the remote one, and Same.txt is gone. A
        // further sync finds nothing changed.
        assertEquals("[Same (1).txt, Same.txt]", remoteFiles());
        assertEquals("Local text", read(remote("Same (1).txt")));
        assertEquals("Local text", read(new File(appDir, "main/Same (1).txt")));
        assertEquals("Remote text", read(new File(appDir, "main/Same_1.txt")));
        assertFalse(new File(appDir, "main/Same.txt").exists());
        assertEquals(activity.getString(R.string.nothingChanged), sync());
    }

    @Test
    public void movedFolderLeavesNoOldCopies() throws Exception {
        write("main/Work/Report.txt", "Q4 report");
        write("main/Other/Note.txt", "Other note");
        start();
        cards(2);
        signIn();
        sync();

        // Moving Work into Other must be mirrored remotely, with no Work left at the top on either
        // side.
        select("Work");
        action(R.id.action_move);
        chooseFolder(activity, new File(appDir, "main/Other"));
        sync();
        assertEquals("[Other]", remoteFiles());
        assertEquals("[Note.txt, Work]", names(remote("Other")));
        assertEquals("[Report.txt]", names(remote("Other/Work")));
        assertEquals("[Other]", names(new File(appDir, "main")));
        assertEquals(activity.getString(R.string.nothingChanged), sync());
    }

    @Test
    public void canceledSyncStopsWithoutItsToast() throws Exception {
        // Thirty notes give the upload enough work to be stopped partway.
        for (int i = 0; i < 30; i++) {
            write("main/N" + i + ".txt", "Note " + i);
        }
        start();
        signIn();
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.sync).performClick();
        // Pending fragment transactions run so the progress dialog is showing before its button is
        // pressed.
        activity.getFragmentManager().executePendingTransactions();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled and the test sleeps so the stopped sync can wind down; no toast may
        // follow, and fewer than 30 files may reach the remote.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(new File(dropboxDir, "mind backup").list().length < 30);
    }

    @Test
    public void failedDownloadLeavesNoRow() throws Exception {
        // A file stands where the remote folder's note would go.
        write("main/Work", "not a folder");
        // The remote note sits in Work, but main/Work is a file; the sync reports nothing changed,
        // and no index row for Report.txt remains.
        Harness.writeFile(remote("Work/Report.txt"), "Q4 report");
        start();
        signIn();
        assertEquals(activity.getString(R.string.nothingChanged), sync());
        assertNull(column("rowid", "Report.txt"));
    }
}
