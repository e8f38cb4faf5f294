/*
 * Shows an OK/Cancel dialog for the backup named in the argument "backupName". OK unpacks that zip
 * from the backup folder into the app dir, one entry at a time. Each file entry is read fully into
 * memory and is written only when no file is there or its bytes differ. An IOException stops the
 * unpacking and shows a toast. Either way, the dialog found under DrawerActivity.RESTORE_TAG is
 * then dismissed through Dismissable.
 */
package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.valrelix.mindbackup.lib.MyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Asks before the notes of the backup "backupName" are put back in the app dir; then the list
 * is reloaded from disk.
 */
public class RestoreAssureDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String backupName = getArguments().getString("backupName");
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(R.string.chooseBackupDate);
		alertDialog.setMessage(getString(R.string.restoreQuestion, backupName));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						restore(backupName);
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				(DialogInterface.OnClickListener) null);
		return alertDialog;
	}

	private void restore(String backupName) {
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(
					new File(MyApp.sAppDir + "/" + MyApp.BACKUP_DIR, backupName)));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Entry names are paths relative to the app dir, as makeBackup in DrawerActivity
				// writes them, with a trailing slash on folders.
				File file = new File(MyApp.sAppDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					MyUtils.copy(zip, data);
					ByteArrayOutputStream old = new ByteArrayOutputStream();
					// When no file exists, old stays empty, and the check below writes the entry.
					if (file.isFile()) {
						InputStream in = new FileInputStream(file);
						MyUtils.copy(in, old);
						in.close();
					}
					// Only the notes the backup changes are written, so the others keep their
					// state.
					if (!file.isFile() || !Arrays.equals(data.toByteArray(), old.toByteArray())) {
						// The parent folder is made here in case the zip holds no entry for it.
						file.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(file);
						data.writeTo(out);
						out.close();
					}
				}
			}
			zip.close();
		} catch (IOException e) {
			Toast.makeText(getActivity(), R.string.restoreError, Toast.LENGTH_LONG).show();
		}
		// This also runs after an error, so the list of backups closes in both cases.
		Dismissable restoreFragment = (Dismissable) getFragmentManager()
				.findFragmentByTag(DrawerActivity.RESTORE_TAG);
		restoreFragment.dismissFragment();
	}
}
