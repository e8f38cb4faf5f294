package com.valrelix.mindbackup;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valrelix.mindbackup.lib.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Base of the activities with the navigation drawer. It handles the drawer items that do not
 * depend on the shown list: backup, PIN, rate, support, about and settings.
 */
public class DrawerActivity extends AppCompatActivity {

	/** Tag of the shown {@link RestoreDialogFragment} */
	static final String RESTORE_TAG = "restore";

	/**
	 * Slot 0 asks MainActivity to rebuild its list (0, or 1 with a refresh), slot 1 asks the note
	 * view to apply the font size (2); -1 is nothing to do.
	 */
	static int[] needRefresh = {MyApp.REFRESH_NONE, MyApp.REFRESH_NONE};

	/** Position of the shown list in the drawer */
	int drawerPos;

	DrawerLayout mDrawerLayout;

	private ListView mDrawerList;

	/** Sets the toolbar and the drawer of the content view up. */
	void initLayout() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.drawerItems)));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleItemSelect(position);
			}
		});
		mDrawerList.setItemChecked(drawerPos, true);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
				R.string.drawerOpen, R.string.drawerClose);
		mDrawerLayout.addDrawerListener(toggle);
		toggle.syncState();
	}

	/**
	 * Carries out the drawer item at position.
	 *
	 * @return false for the items that the subclass shows itself (0, 1 and 3)
	 */
	boolean handleItemSelect(int position) {
		switch (position) {
		case MyApp.backupPos:
			makeBackup();
			break;
		case MyApp.setpassPos:
			PinDialogFragment pinFragment = new PinDialogFragment();
			Bundle args = new Bundle();
			args.putBoolean("set", true);
			pinFragment.setArguments(args);
			pinFragment.show(getFragmentManager(), "setPin");
			break;
		case MyApp.evaluatePos:
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName())));
			break;
		case MyApp.supportPos:
			Intent mail = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("mailto:" + getString(R.string.supportEmail)));
			mail.putExtra(Intent.EXTRA_SUBJECT, MyUtils.getApplicationName());
			startActivity(mail);
			break;
		case MyApp.aboutPos:
			new AboutFragment().show(getFragmentManager(), "about");
			break;
		case MyApp.settingsPos:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			return false;
		}
		closeDrawer();
		return true;
	}

	/** Marks position in the drawer as the shown one. */
	void selectItem(int position) {
		mDrawerList.setItemChecked(position, true);
		closeDrawer();
	}

	void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	ListView getDrawerList() {
		return mDrawerList;
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	/** Zips main/ and trash/ into a new file in backup/ and says where. */
	private void makeBackup() {
		File backupDir = new File(MyApp.sAppDir, MyApp.BACKUP_DIR);
		backupDir.mkdirs();
		File backup = new File(backupDir, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
				.format(new Date()) + MyApp.BACKUP_EXT);
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup));
			for (File file : MyUtils.getListOfNotesAndDirs(MyApp.sAppDir)) {
				String name = file.getPath().substring(MyApp.sAppDir.length() + 1);
				ZipEntry entry = new ZipEntry(file.isDirectory() ? name + "/" : name);
				entry.setTime(file.lastModified());
				zip.putNextEntry(entry);
				if (file.isFile()) {
					InputStream in = new FileInputStream(file);
					MyUtils.copy(in, zip);
					in.close();
				}
				zip.closeEntry();
			}
			zip.close();
		} catch (IOException e) {
			Toast.makeText(this, R.string.backupError, Toast.LENGTH_LONG).show();
			return;
		}
		BackupDialogFragment fragment = new BackupDialogFragment();
		Bundle args = new Bundle();
		args.putString("text", getString(R.string.backupSaved, backup.getPath()));
		fragment.setArguments(args);
		fragment.show(getFragmentManager(), "backup");
	}

	/** Lists the backups, newest first, in a {@link RestoreDialogFragment}. */
	class makeRestore extends AsyncTask<Void, Void, File[]> {

		@Override
		protected File[] doInBackground(Void... params) {
			File[] files = new File(MyApp.sAppDir, MyApp.BACKUP_DIR).listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().endsWith(MyApp.BACKUP_EXT);
				}
			});
			if (files == null) {
				return new File[0];
			}
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.compare(f2.lastModified(), f1.lastModified());
				}
			});
			return files;
		}

		@Override
		protected void onPostExecute(File[] files) {
			if (files.length == 0) {
				Toast.makeText(DrawerActivity.this, R.string.noBackups, Toast.LENGTH_LONG).show();
				return;
			}
			String[] names = new String[files.length];
			long[] dates = new long[files.length];
			for (int i = 0; i < files.length; i++) {
				names[i] = files[i].getName();
				dates[i] = files[i].lastModified();
			}
			RestoreDialogFragment fragment = new RestoreDialogFragment();
			Bundle args = new Bundle();
			args.putStringArray("namesOfFiles", names);
			args.putLongArray("dates", dates);
			fragment.setArguments(args);
			fragment.show(getFragmentManager(), RESTORE_TAG);
		}
	}
}
