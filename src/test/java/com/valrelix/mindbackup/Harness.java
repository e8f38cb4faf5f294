package com.valrelix.mindbackup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelix.mindbackup.provider.NotesContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app from its launcher over notes in a new app dir, and reads its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File appDir;
    protected File dropboxDir;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void newAppDir() throws IOException {
        appDir = tmp.newFolder("app");
        new File(appDir, "main").mkdirs();
        dropboxDir = tmp.newFolder("dropbox");
        System.setProperty("dropbox.stub.dir", dropboxDir.getPath());
        // The app's statics outlive one test.
        MyApp.sAppDir = appDir.getPath();
        MyApp.sOldAppDir = null;
        MyApp.sInboxDir = "Inbox";
        MyApp.DROPBOX_DIR = MyApp.DROPBOX_DEFAULT_DIR;
        MyApp.unlocked = false;
        MyApp.sCurNavDir = null;
        MyApp.sIsRefreshing = true;
        MyApp.sIsTrashFirstTime = true;
        MyApp.sIsTagging = false;
        MyApp.sCurTag = "";
        MyApp.sTagId = 0;
        MyApp.isFiltering = false;
        MyApp.updateNotes = null;
        DrawerActivity.needRefresh = new int[] {-1, -1};
    }

    @After
    public void waitForBackgroundWork() throws InterruptedException {
        if (MyApp.updateNotes != null) {
            MyApp.updateNotes.join(10000);
        }
        settle();
    }

    protected File write(String path, String text) throws IOException {
        return writeFile(new File(appDir, path), text);
    }

    protected static File writeFile(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        writer.write(text);
        writer.close();
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The names in dir, sorted. */
    protected static String names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    protected void putPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key, value).commit();
    }

    /** Starts MainActivity as the launcher does and waits for the list read from disk. */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> !MyApp.sIsRefreshing || !MyApp.unlocked);
        settle();
        return activity;
    }

    /** Runs the main looper, letting the app's threads work, until condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the posted work and the app's threads finish. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Long-clicks the card with parts[0], then taps those with the other parts. */
    protected void select(String... parts) {
        list().getChildAt(indexOf(parts[0])).performLongClick();
        for (int i = 1; i < parts.length; i++) {
            tapCard(parts[i]);
        }
    }

    /** Taps the action id of the selection's bar. */
    protected void action(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Lets the time for an Undo pass and the list be rebuilt. */
    protected void waitOutUndo() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyApp.CANCEL_DELAY));
        waitFor(() -> !MyApp.sIsRefreshing);
        settle();
    }

    /** Answers the file picker that starter started as it answers: with a content URI of folder. */
    protected static void chooseFolder(Activity starter, File folder) {
        Intent picker = shadowOf(starter).getNextStartedActivityForResult().intent;
        Intent result = new Intent().setData(FileProvider.getUriForFile(starter,
                starter.getPackageName() + ".provider", folder));
        shadowOf(starter).receiveResult(picker, Activity.RESULT_OK, result);
        waitFor(() -> !MyApp.sIsRefreshing);
        settle();
    }

    /** The column of the note whose file has fileName, or null when there is none. */
    protected String column(String column, String fileName) {
        Cursor cursor = activity.getContentResolver().query(NotesContract.Notes.CONTENT_URI,
                new String[] {column}, "FILE_NAME = ?", new String[] {fileName}, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    protected long idOf(String fileName) {
        return Long.parseLong(column("rowid", fileName));
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    /** The texts of the cards shown, in order. */
    protected List<String> cards() {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.note)).getText().toString());
        }
        return texts;
    }

    /** Waits until count cards are shown and returns their texts. */
    protected List<String> cards(int count) {
        waitFor(() -> cards().size() == count && !cards().contains(""));
        return cards();
    }

    protected String counter() {
        return ((TextView) activity.findViewById(R.id.counter)).getText().toString();
    }

    /** Taps the card whose text holds part. */
    protected void tapCard(String part) {
        list().getChildAt(indexOf(part)).performClick();
        settle();
    }

    protected int indexOf(String part) {
        List<String> cards = cards();
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).contains(part)) {
                return i;
            }
        }
        throw new AssertionError("no card with " + part + " in " + cards);
    }

    /** The texts of all shown views below view. */
    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
