/*
 * Drives the drawer entries of a started main screen and checks what each leaves behind. A backup
 * is a zip of main and trash, and a restore writes it back over a later edit. A PIN is kept in the
 * default preferences, locks the next start, and is removed by confirming the dialog with nothing
 * entered. Rating and support start outgoing intents, and about shows a dialog. Small helpers
 * click a drawer position, wait for a dialog fragment by its tag and press its positive button,
 * each letting the looper and background threads settle.
 */
package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends Harness {

    private void drawerItem(int position) {
        activity.getDrawerList().performItemClick(null, position, position);
        settle();
    }

    private AlertDialog dialog(String tag) {
        // Dialog fragments are committed through an asynchronous transaction, so the tag is polled
        // until the fragment exists.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void backupIsRestoredAfterAChange() throws Exception {
        write("main/A.txt", "Alpha");
        write("trash/T.txt", "Trashed");
        start();
        // The trashed note is not a card of the main view, so only A shows.
        cards(1);

        drawerItem(MyApp.backupPos);
        File[] backups = new File(appDir, "backup").listFiles();
        assertEquals(1, backups.length);
        List<String> entries = new ArrayList<>();
        ZipFile zip = new ZipFile(backups[0]);
        Collections.list(zip.entries()).forEach(entry -> entries.add(entry.getName()));
        zip.close();
        // The zip keeps paths relative to the app dir, so notes of both main and trash are saved.
        assertEquals("[main/A.txt, trash/T.txt]", entries.toString());
        List<String> texts = new ArrayList<>();
        collectTexts(dialog("backup").getWindow().getDecorView(), texts);
        assertTrue(texts.toString().contains(backups[0].getPath()));

        // Changing the file after the backup lets the restore prove that it overwrites with the
        // saved text.
        write("main/A.txt", "Alpha changed");
        drawerItem(MyApp.restorePos);
        ListView backupList = (ListView) dialog(DrawerActivity.RESTORE_TAG).findViewById(R.id.restoreList);
        assertEquals(backups[0].getName(), backupList.getAdapter().getItem(0));
        backupList.performItemClick(null, 0, 0);
        // Picking a backup asks for confirmation, and pressing OK writes the zip's files back.
        ok(dialog("tagg"));
        assertEquals("Alpha", read(new File(appDir, "main/A.txt")));
        // The file is back at once, but the list is rebuilt by a background refresh, so the cards
        // are read only after it ends.
        waitFor(() -> !MyApp.sIsRefreshing);
        assertTrue(cards(1).get(0).contains("Alpha"));
        assertFalse(cards().get(0).contains("changed"));
    }

    @Test
    public void pinIsSetAndRemoved() {
        start();
        drawerItem(MyApp.setpassPos);
        AlertDialog setPin = dialog("setPin");
        ((EditText) setPin.findViewById(android.R.id.custom).getRootView().findFocus()).setText("4321");
        ok(setPin);
        assertEquals("4321", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(MyApp.ACCESS_PIN_NAME, null));

        // With the unlocked flag cleared, the next start must show the PIN dialog and no list.
        MyApp.unlocked = false;
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(list());

        MyApp.unlocked = true;
        start();
        drawerItem(MyApp.setpassPos);
        // Confirming with the field left empty removes the stored PIN.
        ok(dialog("setPin"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(MyApp.ACCESS_PIN_NAME, null));
    }

    @Test
    public void rateSupportAndAbout() {
        start();
        drawerItem(MyApp.evaluatePos);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        // The rating intent opens a market details URI for this package id.
        assertEquals(Uri.parse("market://details?id=com.valrelix.mindbackup"), rate.getData());

        drawerItem(MyApp.supportPos);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, support.getAction());
        assertEquals("mailto:" + activity.getString(R.string.supportEmail), support.getDataString());

        drawerItem(MyApp.aboutPos);
        TextView message = (TextView) dialog("about").findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(BuildConfig.VERSION_NAME));
        // Besides the version name, the about text carries two clickable links.
        assertEquals(2, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
    }

    @Test
    public void testScreenShowsAboutAndHostsTestFragment() {
        // setup() runs the whole create, start and resume cycle, so the fragment from the layout
        // already exists.
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(test.getFragmentManager().findFragmentById(R.id.testFragment) instanceof TestFragment);
        test.findViewById(R.id.aboutButton).performClick();
        settle();
        assertTrue(test.getFragmentManager().findFragmentByTag("tttt") instanceof AboutFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
