/*
 * Tests the note screen opened from the notes list under Robolectric, plus the list's search. Each
 * test writes note files, starts the list and opens a note from the intent the list started for a
 * result. It then checks what the note screen shows, saves and returns. openStartedNote pauses the
 * list, builds a NoteActivity from that intent and keeps the intent and controller in fields.
 * leaveNote must follow it so that the note's result reaches the list before the list resumes.
 * clickMenu and editor act on whichever note is current.
 */
package com.valrelix.mindbackup;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotesTest extends Harness {

    /**
     * The note screen now open; openStartedNote sets it, and a test replaces it when it recreates
     * the activity.
     */
    private NoteActivity note;
    /**
     * Intent that started the note; leaveNote passes it back with the result so the list can match
     * the result to its request.
     */
    private Intent noteIntent;
    private ActivityController<NoteActivity> noteController;

    private void search(String query, boolean submit) {
        // With submit true the query is also submitted, which is how the first test gets a stored
        // suggestion.
        activity.getInputSearch().setQuery(query, submit);
        settle();
    }

    /** Opens the note activity that MainActivity was last asked to start. */
    private NoteActivity openStartedNote() {
        // The list goes to the background before the note is built; leaveNote resumes it.
        controller.pause();
        // Fails on null if nothing was started for a result, so call this only after a tap or
        // click that opens a note.
        noteIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        noteController = Robolectric.buildActivity(NoteActivity.class, noteIntent).setup();
        note = noteController.get();
        settle();
        return note;
    }

    private void clickMenu(int id) {
        shadowOf(note).clickMenuItem(id);
        settle();
    }

    /** Leaves the note and hands its result to MainActivity. */
    private void leaveNote() {
        // Back is how the note sets its result and finishes; the shadow then reads the code and
        // data it set.
        note.onBackPressed();
        settle();
        ShadowActivity shadow = shadowOf(note);
        // The result is delivered before the resume, matching the framework's order of
        // onActivityResult before onResume.
        shadowOf(activity).receiveResult(noteIntent, shadow.getResultCode(), shadow.getResultIntent());
        controller.resume();
        settle();
    }

    private EditText editor() {
        return (EditText) note.findViewById(R.id.editNote);
    }

    @Test
    public void searchNarrowsHighlightsAndKeepsSubmittedQueries() throws Exception {
        write("main/Milk.txt", "Buy milk and bread");
        write("main/Bread.txt", "Fresh bread");
        write("main/Call.txt", "Call mom");
        start();
        cards(3);

        // Every word must match: "bre" and "mil" together leave only "Buy milk and bread", since
        // "Fresh bread" has no "mil". Each matched word gets its own highlight, which makes two
        // spans.
        search("bre mil", false);
        assertTrue(cards(1).get(0).contains("Buy milk and bread"));
        TextView card = (TextView) list().getChildAt(0).findViewById(R.id.note);
        assertEquals(2, ((Spanned) card.getText()).getSpans(0, card.length(), BackgroundColorSpan.class).length);

        // An empty query brings all three cards back.
        search("", false);
        cards(3);

        // Once the query is submitted, the suggestion provider is polled for the prefix "fr" until
        // its first suggestion reads "fresh".
        search("fresh", true);
        cards(1);
        waitFor(() -> {
            Cursor suggestions = activity.getContentResolver().query(
                    Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/search_suggest_query"),
                    null, " ?", new String[] {"fr"}, null);
            boolean found = suggestions.moveToFirst() && suggestions.getString(
                    suggestions.getColumnIndex("suggest_text_1")).equals("fresh");
            suggestions.close();
            return found;
        });
    }

    @Test
    public void openedNoteShowsQueryLinksAndDate() throws Exception {
        write("main/Visit.txt", "Visit today\nhttps://app.example/page");
        write("main/Other.txt", "Nothing here");
        start();
        // Opening the note from a filtered list carries the query along, and the note highlights
        // its one match.
        search("today", false);
        cards(1);
        tapCard("today");
        openStartedNote();

        TextView text = (TextView) note.findViewById(R.id.noteTextView);
        Spanned spanned = (Spanned) text.getText();
        BackgroundColorSpan[] marks = spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("today", spanned.subSequence(spanned.getSpanStart(marks[0]), spanned.getSpanEnd(marks[0])).toString());
        assertTrue(((TextView) note.findViewById(R.id.dateTextView)).getText().toString().contains("\n"));

        // A tap at the start of the link's line
        Layout layout = text.getLayout();
        int x = text.getTotalPaddingLeft() + 2;
        int y = text.getTotalPaddingTop() + layout.getLineTop(1) + 1;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point form a tap on the link, which starts a view intent
        // for its URL.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = shadowOf(note).getNextStartedActivity();
        assertEquals(Uri.parse("https://app.example/page"), opened.getData());

        // A rotation shows the text once.
        note = noteController.recreate().get();
        assertEquals("Visit today\nhttps://app.example/page",
                ((TextView) note.findViewById(R.id.noteTextView)).getText().toString());
    }

    @Test
    public void editSavesRenamesAndUndoes() throws Exception {
        write("main/Groceries.txt", "Groceries\neggs");
        start();
        tapCard("Groceries");
        openStartedNote();

        // The floating button switches the note to the editor.
        note.findViewById(R.id.fabNote).performClick();
        assertEquals(View.VISIBLE, editor().getVisibility());
        editor().setText("Something else");
        // Undo drops the unsaved edit and shows the stored text again.
        clickMenu(R.id.action_undo);
        assertEquals("Groceries\neggs", ((TextView) note.findViewById(R.id.noteTextView)).getText().toString());

        note.findViewById(R.id.fabNote).performClick();
        // The first line names the file: saving "Market list..." renames Groceries.txt to Market
        // list.txt, so the new file is polled for and then the old one's removal.
        editor().setText("Market list\neggs and milk");
        clickMenu(R.id.action_done);
        File renamed = new File(appDir, "main/Market list.txt");
        waitFor(renamed::exists);
        assertEquals("Market list\neggs and milk", read(renamed));
        waitFor(() -> !new File(appDir, "main/Groceries.txt").exists());

        leaveNote();
        // Back on the list, one card remains, and its text is polled until it shows the edit.
        List<String> cards = cards(1);
        waitFor(() -> cards().get(0).contains("eggs and milk"));
    }

    @Test
    public void editorOffersTagsWrapsAndShares() throws Exception {
        write("main/Plan.txt", "Plan #work");
        write("main/Home.txt", "Clean #home");
        start();
        tapCard("Plan");
        openStartedNote();

        note.findViewById(R.id.fabNote).performClick();
        // Typing " #" at the end opens a popup of known tags; the two notes carry two tags, so it
        // has two items.
        editor().setSelection(editor().length());
        editor().getText().append(" ");
        editor().getText().append("#");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, popup.getMenu().size());
        // Picking an item puts its tag after the "#" and leaves the typed text in front.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertTrue(editor().getText().toString().startsWith("Plan #work #"));

        // Only the flip of horizontal scrolling is checked, not its starting value.
        boolean wrapped = editor().getHorizontallyScrolling();
        clickMenu(R.id.action_wrap_text);
        assertFalse(wrapped == editor().getHorizontallyScrolling());

        // Done saves first; share then starts a chooser whose wrapped intent carries the note
        // text.
        clickMenu(R.id.action_done);
        clickMenu(R.id.action_share);
        Intent chooser = shadowOf(note).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Plan #work #"));
    }

    @Test
    public void newNoteIsSavedAndAnEmptyOneLeavesNothing() throws Exception {
        start();
        // A new note opens straight into the editor.
        activity.getFab().performClick();
        openStartedNote();
        assertEquals(View.VISIBLE, editor().getVisibility());
        editor().setText("Shopping list milk");
        clickMenu(R.id.action_done);
        // With a one-line text, the whole line becomes the file name.
        File saved = new File(appDir, "main/Shopping list milk.txt");
        waitFor(saved::exists);
        leaveNote();
        assertTrue(cards(1).get(0).contains("Shopping list milk"));

        // A second new note left without text must leave no file, no card and no change to the
        // counter.
        activity.getFab().performClick();
        openStartedNote();
        leaveNote();
        leaveNote();
        assertEquals(1, new File(appDir, "main").list().length);
        assertEquals("1", counter());
        assertEquals(1, cards(1).size());

        // The list is made again, as on a rotation, while the new note is open.
        activity.getFab().performClick();
        openStartedNote();
        // The list is rebuilt while the note is open, and leaveNote then hands the result to the
        // new list through the same controller.
        activity = controller.recreate().get();
        leaveNote();
        assertEquals(1, cards(1).size());
        // No row answers to an empty name, so the discarded note leaves nothing in the index.
        assertEquals(null, column("rowid", ""));
    }

    @Test
    public void sharedTextBecomesANoteInTheInbox() throws Exception {
        start();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Article to read later");
        // A plain-text send intent builds the note screen directly, and that screen saves the text
        // under main/Inbox, named after the text.
        Robolectric.buildActivity(NoteActivity.class, send).setup();
        File shared = new File(appDir, "main/Inbox/Article to read later.txt");
        waitFor(shared::exists);

        // Pausing and resuming the list triggers a refresh; once the flag clears, the Inbox folder
        // card holds the shared note.
        controller.pause().resume();
        waitFor(() -> !MyApp.sIsRefreshing);
        tapCard("Inbox");
        assertTrue(cards(1).get(0).contains("Article to read later"));
    }
}
