package com.valrelix.mindbackup;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a test: starts the app from its launcher under Robolectric and prints what its screen
 * shows. mvn -q test -Dtest=StartApp [-DappDir=folder holding main/] [-Dtap=text of a card]
 */
public class StartApp extends Harness {

    @Test
    public void printScreen() {
        if (System.getProperty("appDir") != null) {
            MyApp.sAppDir = System.getProperty("appDir");
        }
        start();
        print();
        if (System.getProperty("tap") != null && MyApp.unlocked) {
            System.out.println("-- tap \"" + System.getProperty("tap") + "\"");
            tapCard(System.getProperty("tap"));
            print();
        }
    }

    private void print() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println(text.replace("\n", " / "));
        }
    }
}
