/*
 * Tests the settings screen against the notes list. Each test opens the settings through the
 * drawer row at MyApp.settingsPos and changes preferences on the settings fragment or presses its
 * buttons. It then closes the settings and checks the cards, the files and the stored preferences.
 * openSettings pauses the list and builds SettingsActivity from the intent that the drawer click
 * started. closeSettings must follow it, so the settings are destroyed before the list resumes and
 * refreshes. click calls a preference's listener directly, and okDialog presses the positive
 * button of a dialog fragment found by its tag.
 */
package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends Harness {

    /**
     * These fields are set by openSettings and read by the helpers below until closeSettings.
     */
    private ActivityController<SettingsActivity> settingsController;
    private SettingsActivity settings;
    private SettingsFragment fragment;

    /** Opens the settings from the drawer. */
    private void openSettings() {
        // The drawer row at the settings position starts the settings screen, and that intent is
        // read back to build it.
        activity.getDrawerList().performItemClick(null, MyApp.settingsPos, MyApp.settingsPos);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        settingsController = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings = settingsController.get();
        // The settings fragment fills the activity's content view.
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        settle();
    }

    private void closeSettings() {
        settingsController.pause().destroy();
        controller.resume();
        // The list refreshes on resume, so the wait lasts until the refreshing flag clears.
        waitFor(() -> !MyApp.sIsRefreshing);
        settle();
    }

    private Preference pref(int key) {
        return fragment.findPreference(settings.getString(key));
    }

    private void click(Preference preference) {
        // Calls the listener directly and fails on null if the preference has none.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        settle();
    }

    private void okDialog(String tag) {
        ((AlertDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag(tag)).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private TextView firstCard() {
        return (TextView) list().getChildAt(0).findViewById(R.id.note);
    }

    @Test
    public void displaySettingsShowInTheListAndNotes() throws Exception {
        // Six hundred copies of "word " make the note longer than any card line limit.
        write("main/Long.txt", new String(new char[600]).replace("\0", "word "));
        start();
        // By default a card shows five lines, and the ":" it contains goes away once the date
        // setting is off.
        assertEquals(5, cards(1).get(0).split("\n").length);
        assertTrue(cards().get(0).contains(":"));

        openSettings();
        ((EditTextPreference) fragment.findPreference(MyApp.PREF_STRINGS[0])).setText("2");
        ((ListPreference) fragment.findPreference(MyApp.PREF_STRINGS[1])).setValue("5");
        ((ListPreference) fragment.findPreference(MyApp.PREF_STRINGS[2])).setValue("4");
        ((SwitchPreference) pref(R.string.listAnimationPref)).setChecked(false);
        ((SwitchPreference) pref(R.string.swipeDeletingPref)).setChecked(false);
        ((SwitchPreference) pref(R.string.dateShowPref)).setChecked(false);
        closeSettings();

        // The value "2" leaves two lines per card.
        waitFor(() -> cards().size() == 1 && cards().get(0).split("\n").length == 2);
        assertFalse(cards().get(0).contains(":"));
        // Expects 17 sp converted to pixels with this display's metrics, within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17,
                activity.getResources().getDisplayMetrics()), firstCard().getTextSize(), 0.01);
        assertFalse(MyApp.sIsListAnimationEnabled);
        assertFalse(MyApp.sIsSwipeDeletingEnabled);

        tapCard("word");
        // The note screen opened from the card shows its text at 20 sp.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                activity.getResources().getDisplayMetrics()),
                ((TextView) note.findViewById(R.id.noteTextView)).getTextSize(), 0.01);
    }

    @Test
    public void notesFolderMovesTheNotesAndInboxIsRelative() throws Exception {
        write("main/A.txt", "Alpha");
        write("main/Work/B.txt", "Beta");
        start();
        cards(2);
        File newAppDir = tmp.newFolder("new");

        openSettings();
        click(pref(R.string.chooseDirButton));
        // An info dialog comes before the folder choice, and its OK leads to the picker.
        okDialog("DirMoveInfo");
        chooseFolder(settings, newAppDir);
        assertEquals(newAppDir.getPath(), PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(MyApp.APP_DIR_PREF_NAME, null));

        // The inbox is stored relative to main: choosing new/main/Shared stores just "Shared".
        new File(newAppDir, "main/Shared").mkdirs();
        click(pref(R.string.chooseInboxDirButton));
        chooseFolder(settings, new File(newAppDir, "main/Shared"));
        assertEquals("Shared", MyApp.sInboxDir);
        closeSettings();

        // Both notes, including the one in a subfolder, now live under the new folder, and the old
        // copy is gone.
        assertEquals("Alpha", read(new File(newAppDir, "main/A.txt")));
        assertEquals("Beta", read(new File(newAppDir, "main/Work/B.txt")));
        assertFalse(new File(appDir, "main/A.txt").exists());
        // Three cards: A.txt, the Work folder and the Shared folder.
        cards(3);
        tapCard("Work");
        assertTrue(cards(1).get(0).contains("Beta"));
    }

    @Test
    public void resetEmptiesTheNotesAndSetsTheDefaultsBack() throws Exception {
        write("main/A.txt", "Alpha");
        write("trash/T.txt", "Trashed");
        start();
        cards(1);

        openSettings();
        ((EditTextPreference) fragment.findPreference(MyApp.PREF_STRINGS[0])).setText("2");
        click(pref(R.string.resetButton));
        okDialog("fragmentReset");
        // The reset sets a "reset" flag, which is waited for here; after the list resumes, the
        // flag must be gone.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("reset", false));
        closeSettings();

        // main is removed and trash is emptied but kept, so the list and counter drop to zero.
        assertFalse(new File(appDir, "main").exists());
        assertEquals(0, new File(appDir, "trash").list().length);
        assertEquals(0, cards().size());
        assertEquals("0", counter());
        assertEquals(MyApp.DEFAULT_CARD_LINES_COUNT, MyApp.sCardLinesCount);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("reset"));
    }
}
