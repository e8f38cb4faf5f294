/*
 * Exercises the actions on selected notes of the list through Harness. Deleting removes cards at
 * once and moves the files to trash only after the Undo window, and Undo brings them back. A
 * delete from the trash view removes the files, and deleting a synced note records its revision.
 * The file also covers swipe deletion behind a setting, info, share and move, per-action limits on
 * selection size, and the tag spinner combined with search. A failed provider batch must leave the
 * database unchanged. Each test writes its note files, starts the activity and waits for the
 * expected cards before acting, because the list is read from disk by a background refresh.
 */
package com.valrelix.mindbackup;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrelix.mindbackup.adapter.Adapter;
import com.valrelix.mindbackup.provider.BaseHelper;
import com.valrelix.mindbackup.provider.NotesContract;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ListActionsTest extends Harness {

    /**
     * Switching views rebuilds the list, so this waits for the refresh flag to drop before reading
     * cards.
     */
    private void showDrawerItem(int position) {
        activity.getDrawerList().performItemClick(null, position, position);
        waitFor(() -> !MyApp.sIsRefreshing);
        settle();
    }

    private List<String> tags() {
        List<String> tags = new ArrayList<>();
        // Reads the app's static tag list as "tag count" strings, so counts can be checked without
        // the spinner.
        for (TagItem item : MyApp.sTagItems) {
            tags.add(item.tag + " " + item.count);
        }
        return tags;
    }

    @Test
    public void deletedNotesLeaveAtOnceAndUndoBringsThemBack() throws Exception {
        write("main/A.txt", "Alpha #work");
        write("main/B.txt", "Beta #home");
        write("main/C.txt", "Gamma");
        start();
        cards(3);

        select("Alpha", "Beta");
        action(R.id.action_delete);
        // The cards leave before any file moves, because the file work waits out the Undo window.
        assertTrue(cards(1).get(0).contains("Gamma"));
        // Tags of notes pending deletion are dropped from the counts at once.
        assertEquals("[]", tags().toString());

        // Undo within the window brings back both cards and both tags.
        action(R.id.snackbar_action);
        cards(3);
        assertEquals(2, tags().size());
        // After the window passes the file is still in main, because the delete was undone.
        waitOutUndo();
        assertTrue(new File(appDir, "main/A.txt").exists());
        assertEquals(3, cards(3).size());
    }

    @Test
    public void failedBatchIsReportedAndLeavesNothing() throws Exception {
        write("main/A.txt", "Alpha");
        start();
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newUpdate(NotesContract.Notes.CONTENT_URI)
                .withValue("NOTE", "Changed").build());
        // Row 999 does not exist, so the expected count of one fails and the whole batch must roll
        // back, including the first update that matched every row.
        batch.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(NotesContract.Notes.CONTENT_URI, 999))
                .withValue("NOTE", "None").withExpectedCount(1).build());
        try {
            activity.getContentResolver().applyBatch(NotesContract.AUTHORITY, batch);
            fail("the failed batch was not reported");
        } catch (OperationApplicationException expected) {
        }
        assertEquals("Alpha", column("NOTE", "A.txt"));
    }

    @Test
    public void deletedNotesGoToTrashAndFromThereForGood() throws Exception {
        write("main/A.txt", "Alpha");
        write("main/B.txt", "Beta");
        write("main/C.txt", "Gamma");
        start();
        cards(3);
        ContentValues synced = new ContentValues();
        // Only A gets a revision, so exactly one deleted-revision row is expected after A and B
        // move to trash.
        synced.put("REVISION", "0000000a");
        BaseHelper.updateNote(synced, idOf("A.txt"));

        select("Alpha", "Beta");
        action(R.id.action_delete);
        waitOutUndo();
        assertFalse(new File(appDir, "main/A.txt").exists());
        assertEquals("Alpha", read(new File(appDir, "trash/A.txt")));
        assertTrue(new File(appDir, "trash/B.txt").exists());
        Cursor revisions = activity.getContentResolver().query(
                NotesContract.RevisionsDeleted.CONTENT_URI, null, null, null, null);
        assertTrue(revisions.moveToFirst());
        assertEquals("0000000a", revisions.getString(revisions.getColumnIndex("REVISION")));
        assertEquals(1, revisions.getCount());
        revisions.close();

        showDrawerItem(MyApp.trashPos);
        cards(2);
        select("Alpha", "Beta");
        action(R.id.action_delete);
        // In the trash view the cards also leave at once, while the files go only after the Undo
        // window.
        cards(0);
        waitOutUndo();
        // A delete from trash removes the files instead of moving them again.
        assertEquals(0, new File(appDir, "trash").list().length);
        assertEquals(0, cards().size());
    }

    @Test
    public void trashShowsEachDeletedNoteWithItsOwnText() throws Exception {
        write("main/Garden.txt", "Garden plan #home");
        write("main/Dentist.txt", "Dentist at ten");
        write("main/Paint.txt", "Paint the fence");
        write("main/Taxes.txt", "Taxes due in April");
        // The empty subfolder is listed as a card too, so five cards show for four notes.
        new File(appDir, "main/Archive").mkdirs();
        start();
        cards(5);

        select("Garden", "Taxes");
        action(R.id.action_delete);
        waitOutUndo();
        showDrawerItem(MyApp.trashPos);
        String trash = cards(2).toString();
        // Each trash card must show the text of its own note, not the text of another row.
        assertTrue(trash, trash.contains("Garden plan") && trash.contains("Taxes due"));
    }

    @Test
    public void trashOpensAtItsTopAndShowsADeleteThatEndsThere() throws Exception {
        write("main/A.txt", "Alpha");
        write("main/Work/Report.txt", "Q4 report");
        write("trash/Old.txt", "Old one");
        start();
        cards(2);

        select("Alpha");
        action(R.id.action_delete);
        // Opening a subfolder while the delete is pending, then switching to trash, which must
        // open at its top level.
        tapCard("Work");
        showDrawerItem(MyApp.trashPos);
        // Alpha is not in trash yet, because its move still waits for the window.
        assertTrue(cards(1).get(0).contains("Old one"));
        waitOutUndo();
        assertTrue(new File(appDir, "trash/A.txt").exists());
        // Once the window ends, the trash view is refreshed with the moved note and the counter
        // follows.
        assertTrue(cards(2).toString().contains("Alpha"));
        assertEquals("2", counter());
    }

    @Test
    public void swipeDeletesOnlyWhenTheSettingAllows() throws Exception {
        write("main/A.txt", "Alpha");
        write("main/B.txt", "Beta");
        start();
        cards(2);
        // The swipe callback is private in ItemTouchHelper, so reflection reads it from the helper
        // attached as the list's first item decoration.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) field.get(list().getItemDecorationAt(0));
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(indexOf("Alpha"));

        MyApp.sIsSwipeDeletingEnabled = false;
        // With the setting off, zero movement flags leave the row unable to swipe.
        assertEquals(0, swipe.getMovementFlags(list(), holder));

        MyApp.sIsSwipeDeletingEnabled = true;
        assertTrue(swipe.getMovementFlags(list(), holder) != 0);
        // Calling onSwiped directly runs the delete that a finished left swipe would.
        swipe.onSwiped(holder, ItemTouchHelper.LEFT);
        assertTrue(cards(1).get(0).contains("Beta"));
        waitOutUndo();
        assertTrue(new File(appDir, "trash/A.txt").exists());
    }

    @Test
    public void selectionShowsInfoSharesAndMoves() throws Exception {
        write("main/A.txt", "Alpha");
        write("main/B.txt", "Beta");
        new File(appDir, "main/Work").mkdirs();
        write("trash/Old.txt", "Old one");
        start();
        cards(3);

        select("Alpha", "Beta");
        action(R.id.action_info);
        TextView info = (TextView) ((InfoFragment) activity.getFragmentManager().findFragmentByTag("info"))
                .getDialog().findViewById(R.id.infoTextView);
        // The info text fills in asynchronously, so it is polled until both file names appear.
        waitFor(() -> info.getText().toString().contains("A.txt") && info.getText().toString().contains("B.txt"));

        select("Alpha", "Beta");
        action(R.id.action_share);
        // Share goes through a chooser, and the text intent travels as its EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Alpha"));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Beta"));

        select("Beta");
        action(R.id.action_move);
        chooseFolder(activity, new File(appDir, "main"));
        // Moving B into the folder it already lies in leaves main unchanged, with no renamed copy.
        assertEquals("[A.txt, B.txt, Work]", names(new File(appDir, "main")));

        select("Alpha");
        action(R.id.action_move);
        chooseFolder(activity, new File(appDir, "main/Work"));
        assertTrue(new File(appDir, "main/Work/A.txt").exists());
        // Work now holds A, so main shows B and the Work folder card.
        cards(2);
        tapCard("Work");
        assertTrue(cards(1).get(0).contains("Alpha"));

        activity.onBackPressed();
        showDrawerItem(MyApp.trashPos);
        select("Old one");
        action(R.id.action_move);
        chooseFolder(activity, new File(appDir, "main"));
        // Moving a trashed note puts it into main with its text and empties the trash view.
        assertEquals("Old one", read(new File(appDir, "main/Old.txt")));
        assertEquals(0, cards(0).size());
    }

    @Test
    public void actionsRefuseMoreThanTheirLimits() throws Exception {
        // Writes MAX_SHARE_COUNT + 1 notes, since i runs from 0 through MAX_SHARE_COUNT inclusive.
        for (int i = 0; i <= MyApp.MAX_SHARE_COUNT; i++) {
            write("main/Note " + i + ".txt", "Note " + i);
        }
        start();
        waitFor(() -> counter().equals(String.valueOf(MyApp.MAX_SHARE_COUNT + 1)));
        list().getChildAt(0).performLongClick();
        Adapter adapter = (Adapter) list().getAdapter();
        for (int i = 1; i <= MyApp.MAX_SHARE_COUNT; i++) {
            // The long-click selects position 0 and this loop adds positions 1 through
            // MAX_SHARE_COUNT, so MAX_SHARE_COUNT + 1 notes are selected.
            adapter.toggleSelection(i);
        }
        int[][] limits = {{R.id.action_share, MyApp.MAX_SHARE_COUNT},
                {R.id.action_info, MyApp.MAX_INFO_COUNT}, {R.id.action_move, MyApp.MAX_MOVE_COUNT}};
        for (int[] limit : limits) {
            action(limit[0]);
            // Each refused action shows the tooMany toast with its own limit.
            assertEquals(activity.getString(R.string.tooMany, limit[1]), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused actions started a chooser or a picker.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tagFilterShowsTheNotesOfOneTag() throws Exception {
        write("main/A.txt", "Plan #work");
        write("main/B.txt", "Report #work");
        write("main/C.txt", "Clean #home");
        write("main/D.txt", "Untagged");
        start();
        cards(4);
        Spinner spinner = (Spinner) activity.findViewById(R.id.tagSpinner);
        // Position 0 shows all notes and the tags follow with their counts, #work first with two.
        assertEquals("#work - 2", spinner.getAdapter().getItem(1));

        spinner.setSelection(1);
        List<String> cards = cards(2);
        assertTrue(cards.get(0).contains("#work") && cards.get(1).contains("#work"));
        // The search query narrows the notes of the chosen tag, not all notes.
        activity.getInputSearch().setQuery("rep", false);
        assertTrue(cards(1).get(0).contains("Report"));
        activity.getInputSearch().setQuery("", false);
        cards(2);

        spinner.setSelection(2);
        assertTrue(cards(1).get(0).contains("Clean"));
        // The last tag stays chosen when the tags are counted again.
        BaseHelper.updateTagsList();
        // The tag id keeps the spinner position of the chosen tag.
        assertEquals(2, MyApp.sTagId);

        spinner.setSelection(0);
        // Position 0 shows every note again.
        cards(4);
    }
}
