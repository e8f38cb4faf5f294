package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

        List<String> cards = cards(3);
        assertTrue(cards.get(0).contains("Work"));
        assertEquals("3", counter());

        tapCard("Work");
        assertTrue(cards(1).get(0).contains("Report for Monday"));
        assertEquals("Work", MyApp.sCurNavDir);

        activity.onBackPressed();
        cards(3);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedPinIsAskedFor() throws Exception {
        write("main/Secret.txt", "Secret");
        putPref(MyApp.ACCESS_PIN_NAME, "1234");
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(list());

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
