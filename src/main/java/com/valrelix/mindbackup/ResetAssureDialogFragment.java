/*
 * Asks for confirmation in an OK/Cancel dialog; Cancel does nothing. OK starts a background task
 * that deletes every file and folder under the first two app directories and removes the first
 * directory itself. After that, on the main thread, the task calls the database helper's onUpgrade
 * and sets the "reset" preference to true.
 */
package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valrelix.mindbackup.lib.MyUtils;

import java.io.File;
import java.util.List;

public class ResetAssureDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.reset_all);
        alertDialog.setMessage(getActivity().getResources().getString(R.string.areYouSureReset));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().
                        getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeReset();
                    }
                });


        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().
                        getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        return alertDialog;
    }

    public void makeReset() {
        // doInBackground runs on a worker thread, and onPostExecute runs on the main thread after
        // it finishes.
        new AsyncDeleteDirs().execute();
    }

    private void setDefaultSettings() {
        MyApp.sCardLinesCount = MyApp.DEFAULT_CARD_LINES_COUNT;
        MyApp.sPreviewFontSize = MyApp.DEFAULT_PREVIEW_FONT_SIZE;
        MyApp.sNoteFontSize = MyApp.DEFAULT_NOTE_FONT_SIZE;
    }

    private class AsyncDeleteDirs extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void[] params) {
            // Indexes into DIR_NAMES; only these two directories are cleared.
            int[] dirId = {0, 1};
            for (int id : dirId) {
                File curDir = new File(MyApp.sAppDir + "/" + MyApp.DIR_NAMES[id]);
                // A missing directory is skipped, so a second reset does not fail on it.
                if (!curDir.exists()) continue;
                List<File> files = MyUtils.getListOfFilesAndDirs(curDir, "");
                for (int i = 0; i < files.size(); i++) {
                    // The list is walked from its last entry back, because File.delete fails on a
                    // directory that still has contents, so later entries go before earlier ones.
                    File f = files.get(files.size() - 1 - i);
                    if (!f.delete()) {
                        MyUtils.printError("File deleting error: " + f.getAbsolutePath());
                    } else {
                        // Successful deletions are logged at error level under LOG_TAG.
                        Log.e(MyApp.LOG_TAG, "deleted: " + f.getAbsolutePath());
                    }
                }
                // Directory 0 is removed itself; directory 1 is emptied but kept.
                if (id == 0 && !curDir.delete()) {
                    MyUtils.printError("Dir deleting error");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs only after the deletion has finished, calling the helper's onUpgrade directly
            // with both versions 0.
            MyApp.getDbHelper().onUpgrade(MyApp.getDbHelper().getWritableDatabase(), 0, 0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    MyApp.getContext());
            SharedPreferences.Editor edit = prefs.edit();
            // The flag is written with apply, which saves it asynchronously.
            edit.putBoolean("reset", true);
            edit.apply();
        }
    }
}
