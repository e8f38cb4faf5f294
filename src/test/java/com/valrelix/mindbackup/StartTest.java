/*
 * Tests what the app does at start: listing notes and folders, going into a folder and back, and
 * rebuilding the index from the files on disk. It also covers recounting tags on a database
 * upgrade and asking for a stored access PIN. Each test writes files under the app folder and sets
 * any MyApp state or preferences before start. It then checks the cards, the counter, MyApp's
 * static fields and index columns read through column.
 */
package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.widget.EditText;

import com.valrelix.mindbackup.provider.NotesContract.Notes;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends Harness {

    @Test
    public void showsNotesAndFoldersAndGoesIntoAFolder() throws Exception {
        write("main/First note.txt", "First note\nabout plans");
        write("main/Second note.txt", "Second note");
        write("main/Work/Report.txt", "Report for Monday");
        start();

        // Three cards: two notes and the Work folder, with the folder first.
        List<String> cards = cards(3);
        assertTrue(cards.get(0).contains("Work"));
        assertEquals("3", counter());
        // Notes of the same date sort as equal.
        assertEquals(0, new Note(1, "a", "a.txt", false).compareTo(new Note(1, "b", "b.txt", false)));

        tapCard("Work");
        assertTrue(cards(1).get(0).contains("Report for Monday"));
        // Going into a folder stores its name as the current folder.
        assertEquals("Work", MyApp.sCurNavDir);

        activity.onBackPressed();
        cards(3);
        // The headers built for the cards are kept in the index when the list is left.
        controller.pause();
        // The header is polled for rather than read at once.
        waitFor(() -> !column("HEADER", "Second note.txt").isEmpty());
        // At the top folder, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rebuildKeepsTheIndexTrueToTheFiles() throws Exception {
        write("main/Kept.txt", "Kept");
        write("main/Changed.txt", "Changed");
        write("main/Gone.txt", "Gone");
        File restored = write("main/Restored.txt", "Restored");
        // An entry keyed by Restored.txt's path, set before start, gives that row the stored
        // revision and the changed flag.
        MyApp.sStoreMap = new HashMap<>();
        MyApp.sStoreMap.put("main/Restored.txt", new StoreItem("0000000f", true));
        start();
        cards(4);
        assertEquals("0000000f", column("REVISION", "Restored.txt"));
        assertEquals("1", column("CHANGED_SINCE_REVISION", "Restored.txt"));
        // No selection is passed, so every row is marked with revision 00000001.
        ContentValues synced = new ContentValues();
        synced.put("REVISION", "00000001");
        activity.getContentResolver().update(Notes.CONTENT_URI, synced, null, null);

        // Changed.txt gets new text and a later modification time, Gone.txt is deleted and New.txt
        // is added.
        write("main/Changed.txt", "Changed on disk").setLastModified(restored.lastModified() + 5000);
        assertTrue(new File(appDir, "main/Gone.txt").delete());
        write("main/New.txt", "New");
        // needRefresh[0] = 1 together with a pause and resume triggers the rebuild that is checked
        // below.
        DrawerActivity.needRefresh[0] = 1;
        controller.pause().resume();
        waitFor(() -> !MyApp.sIsRefreshing);
        cards(4);

        // A changed file keeps its revision and gains the changed flag, an untouched one keeps
        // both, a new one has an empty revision and a deleted one loses its row.
        assertEquals("Changed on disk", column("NOTE", "Changed.txt"));
        assertEquals("1", column("CHANGED_SINCE_REVISION", "Changed.txt"));
        assertEquals("00000001", column("REVISION", "Changed.txt"));
        assertEquals("00000001", column("REVISION", "Kept.txt"));
        assertEquals("0", column("CHANGED_SINCE_REVISION", "Kept.txt"));
        assertEquals("", column("REVISION", "New.txt"));
        assertNull(column("NOTE", "Gone.txt"));
    }

    @Test
    public void upgradeCountsTheTagsOfAllNotesAgain() throws Exception {
        write("main/A.txt", "Plan #work");
        write("main/B.txt", "Report #work #home");
        start();
        cards(2);
        // With the tag list emptied, the upgrade from 3 to 4 must count again: #work is on both
        // notes, so it comes first with 2.
        MyApp.sTagItems = new ArrayList<>();
        MyApp.getDbHelper().onUpgrade(MyApp.getDbHelper().getWritableDatabase(), 3, 4);
        waitFor(() -> MyApp.sTagItems.size() == 2);
        assertEquals("#work", MyApp.sTagItems.get(0).tag);
        assertEquals(2, MyApp.sTagItems.get(0).count);
    }

    @Test
    public void storedPinIsAskedFor() throws Exception {
        write("main/Secret.txt", "Secret");
        // With a stored PIN, start shows a dialog and no list until the PIN is right.
        putPref(MyApp.ACCESS_PIN_NAME, "1234");
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(list());

        // A wrong PIN shows a toast and keeps the dialog open.
        enterPin(dialog, "1111");
        assertEquals(activity.getString(R.string.wrongPin), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        enterPin(dialog, "1234");
        assertFalse(dialog.isShowing());
        assertTrue(cards(1).get(0).contains("Secret"));
    }

    private void enterPin(AlertDialog dialog, String pin) {
        ((EditText) dialog.getWindow().getDecorView().findFocus()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }
}
