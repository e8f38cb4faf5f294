package com.valrelix.mindbackup;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.valrelix.mindbackup.adapter.Adapter;
import com.valrelix.mindbackup.lib.MyUtils;
import com.valrelix.mindbackup.provider.BaseHelper;
import com.valrelix.mindbackup.provider.NotesContract.Notes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the notes and folders of main/ or trash/ (the argument drawerPos) as cards, keeps the
 * index true to the files and carries out what is done on the list.
 */
public class MainFragment extends Fragment implements FilterListener, BackPressListener,
		Adapter.ViewHolder.ClickListener, OnSwipeDelete {

	/** Request code of the file picker that chooses where the selected notes go */
	static final int MOVE_REQUEST = 7;

	private int drawerPos;
	private Adapter mAdapter;
	private RecyclerView mRecyclerView;
	private String mQuery = "";
	private ActionMode mActionMode;
	/** Row of the note that the FAB made, until its editor is left */
	private long mNewNoteId = -1;
	/** Rows that wait for the folder chosen to move them to */
	private List<Long> mMoveIds = new ArrayList<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The end of the last deletion, run after MyApp.CANCEL_DELAY unless it is undone */
	private Runnable mPendingDelete;

	/** Shows each change of the notes while the list is not rebuilt from disk. */
	private final ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			if (!MyApp.sIsRefreshing) {
				refresh();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawerPos = getArguments().getInt("drawerPos");
		if (savedInstanceState != null) {
			mNewNoteId = savedInstanceState.getLong("newNoteId", -1);
		}
		if (MyApp.sCurNavDir == null) {
			MyApp.sCurNavDir = "NULL";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mAdapter = new Adapter(this, getActivity(),
				(TextView) getActivity().findViewById(R.id.counter), drawerPos);
		mAdapter.setNoteTextViewWidth(getResources().getDisplayMetrics().widthPixels);
		mRecyclerView.setAdapter(mAdapter);
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
				ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
				return MyApp.sIsSwipeDeletingEnabled && mActionMode == null
						? super.getSwipeDirs(recyclerView, holder) : 0;
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
					RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
				swipeDelete(holder.getAdapterPosition());
			}
		}).attachToRecyclerView(mRecyclerView);

		FloatingActionButton fab = ((HasFab) getActivity()).getFab();
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewNoteId = BaseHelper.addEmptyNote(MyApp.sCurNavDir);
				openNote(mNewNoteId);
			}
		});
		if (drawerPos == MyApp.mainPos) {
			fab.show();
		} else {
			fab.hide();
		}
		SearchView searchView = ((Searchable) getActivity()).getInputSearch();
		if (searchView != null) {
			mQuery = searchView.getQuery().toString().trim();
			mAdapter.setQuery(mQuery);
		}
		getActivity().getContentResolver().registerContentObserver(Notes.CONTENT_URI, true, mObserver);
		Bundle args = getArguments();
		// A move of the app dir waits in sOldAppDir until a list has done it.
		if (MyApp.sIsRefreshing || args.getBoolean("isReseting") || args.getBoolean("isMoving")
				|| MyApp.sOldAppDir != null) {
			updateNotes();
		} else {
			refresh();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getArguments().getBoolean("swapAdapter")) {
			getArguments().putBoolean("swapAdapter", false);
			refresh();
		}
		updateTagSpinner();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("newNoteId", mNewNoteId);
	}

	@Override
	public void onPause() {
		super.onPause();
		mAdapter.onFragmentPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	/** Queries the list again for the current folder, tag and query. */
	private void refresh() {
		mAdapter.getFilter().filter(mQuery);
	}

	@Override
	public void filter(String query) {
		mQuery = query;
		mAdapter.setQuery(query);
		refresh();
	}

	@Override
	public void onBackPressed() {
		if (MyApp.sCurNavDir.equals("NULL")) {
			getActivity().finish();
		} else {
			int slash = MyApp.sCurNavDir.lastIndexOf('/');
			MyApp.sCurNavDir = slash < 0 ? "NULL" : MyApp.sCurNavDir.substring(0, slash);
			refresh();
		}
	}

	/** Offers all notes (item 0) or one tag of MyApp.sTagItems (item sTagId) with its count. */
	private void updateTagSpinner() {
		Spinner spinner = (Spinner) getActivity().findViewById(R.id.tagSpinner);
		List<String> items = new ArrayList<>();
		items.add(getString(R.string.allNotes));
		for (TagItem tagItem : MyApp.sTagItems) {
			items.add(tagItem.tag + " - " + tagItem.count);
		}
		spinner.setAdapter(new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, items));
		spinner.setSelection(MyApp.sTagId, false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == MyApp.sTagId && MyApp.sIsTagging == position > 0) {
					return;
				}
				MyApp.sTagId = position;
				MyApp.sIsTagging = position > 0;
				MyApp.sCurTag = position > 0 ? MyApp.sTagItems.get(position - 1).tag : "";
				refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Makes the index true to the files on MyApp.updateNotes, after the notes are moved to a
	 * new app dir when the app dir was changed, then shows the list.
	 */
	private void updateNotes() {
		MyApp.sIsRefreshing = true;
		// Row ids change in a rebuild, so no header may be written back under an old one.
		mAdapter.clearCache();
		final Thread previous = MyApp.updateNotes;
		MyApp.updateNotes = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (previous != null) {
						previous.join();
					}
				} catch (InterruptedException e) {
					return;
				}
				if (MyApp.sOldAppDir != null) {
					moveAppDir();
					MyApp.sOldAppDir = null;
				}
				if (updateBaseFromFiles()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							MyApp.sIsRefreshing = false;
							// The shown list may be another fragment's, after a delete ended here.
							MyApp.getContext().getContentResolver().notifyChange(Notes.CONTENT_URI, null);
							if (isAdded()) {
								updateTagSpinner();
							}
						}
					});
				}
			}
		});
		MyApp.updateNotes.start();
	}

	private void moveAppDir() {
		for (File file : MyUtils.getListOfNotesAndDirs(MyApp.sOldAppDir)) {
			File newFile = new File(MyApp.sAppDir,
					file.getPath().substring(MyApp.sOldAppDir.length() + 1));
			newFile.getParentFile().mkdirs();
			if (file.isDirectory()) {
				newFile.mkdirs();
			} else if (!file.renameTo(newFile)) {
				MyUtils.printError("File moving error: " + file.getPath());
			}
		}
	}

	/**
	 * Adds the files that have no row, gives a changed file its new text, drops the rows whose
	 * file is gone and keeps the revisions of the rest.
	 *
	 * @return false when the thread was interrupted
	 */
	private boolean updateBaseFromFiles() {
		// Short path of each row to its id and date
		Map<String, long[]> rows = new HashMap<>();
		Cursor cursor = BaseHelper.getPosCursor(null, null, null, null);
		while (cursor.moveToNext()) {
			rows.put(MyUtils.getShortPath(cursor),
					new long[] {cursor.getLong(MyApp.id_), cursor.getLong(MyApp.idDate)});
		}
		cursor.close();
		for (File file : MyUtils.getListOfNotesAndDirs(MyApp.sAppDir)) {
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			String shortPath = file.getPath().substring(MyApp.sAppDir.length() + 1);
			long[] row = rows.remove(shortPath);
			try {
				if (row == null) {
					addNoteFromFile(file, shortPath);
				} else if (file.isFile() && file.lastModified() != row[1]) {
					ContentValues values = BaseHelper.getValuesFromFile(file, "");
					values.remove(Notes.C_REVISION);
					values.remove(Notes.C_DELETED);
					values.put(Notes.C_CHANGED_SINCE_REVISION, true);
					BaseHelper.updateNote(values, row[0]);
					BaseHelper.updateTags(new StringBuilder(values.getAsString(Notes.C_NOTE)), row[0]);
				}
			} catch (IOException e) {
				MyUtils.printError("File reading error: " + file.getPath());
			}
		}
		for (Map.Entry<String, long[]> row : rows.entrySet()) {
			// A new note has no file until it is saved.
			if (!row.getKey().endsWith("/")) {
				BaseHelper.deleteNote(row.getValue()[0]);
				BaseHelper.updateTags(new StringBuilder(), row.getValue()[0]);
			}
		}
		MyApp.sStoreMap = null;
		BaseHelper.updateTagsList();
		return true;
	}

	/** After an upgrade of the database, the note gets back the revision it had. */
	private void addNoteFromFile(File file, String shortPath) throws IOException {
		StoreItem stored = MyApp.sStoreMap == null ? null : MyApp.sStoreMap.get(shortPath);
		Uri uri = stored == null ? BaseHelper.addNoteFromFileToBase(file)
				: BaseHelper.addNoteFromFileToBaseWithRev(file, stored.rev);
		if (uri == null) {
			return;
		}
		long id = Long.parseLong(uri.getLastPathSegment());
		if (stored != null && stored.changeSinceRev) {
			ContentValues values = new ContentValues();
			values.put(Notes.C_CHANGED_SINCE_REVISION, true);
			BaseHelper.updateNote(values, id);
		}
		if (file.isFile()) {
			BaseHelper.updateTags(BaseHelper.getNoteFromFile(file), id);
		}
	}

	private void openNote(long id) {
		Intent intent = new Intent(getActivity(), NoteActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("drawerPos", drawerPos);
		intent.putExtra("query", mQuery);
		getActivity().startActivityForResult(intent, NoteActivity.NOTE_REQUEST);
	}

	@Override
	public void onItemClicked(int position) {
		onItemClicked(position, null);
	}

	@Override
	public void onItemClicked(int position, View v) {
		if (mActionMode != null) {
			toggleSelection(position);
			return;
		}
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		if ("1".equals(cursor.getString(cursor.getColumnIndex(Notes.C_IS_DIR)))) {
			String name = cursor.getString(cursor.getColumnIndex(Notes.C_FILE_NAME));
			MyApp.sCurNavDir = MyApp.sCurNavDir.equals("NULL") ? name : MyApp.sCurNavDir + "/" + name;
			refresh();
		} else {
			openNote(getIdAt(position));
		}
	}

	@Override
	public boolean onItemLongClicked(int position) {
		if (mActionMode == null) {
			mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
		}
		toggleSelection(position);
		return true;
	}

	private void toggleSelection(int position) {
		mAdapter.toggleSelection(position);
		int count = mAdapter.getSelectedItemCount();
		if (count == 0) {
			mActionMode.finish();
		} else {
			mActionMode.setTitle(String.valueOf(count));
		}
	}

	/** Row id of the card at position. */
	private long getIdAt(int position) {
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		return cursor.getLong(cursor.getColumnIndex(Notes._ID));
	}

	private List<Long> getSelectedIds() {
		List<Long> ids = new ArrayList<>();
		for (int position : mAdapter.getSelectedItems()) {
			ids.add(getIdAt(position));
		}
		return ids;
	}

	/** Says so and returns true when there are more than max notes. */
	private boolean isTooMany(List<Long> ids, int max) {
		if (ids.size() > max) {
			Toast.makeText(getActivity(), getString(R.string.tooMany, max), Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_selection, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			List<Long> ids = getSelectedIds();
			switch (item.getItemId()) {
			case R.id.action_delete:
				deleteNotes(ids);
				break;
			case R.id.action_share:
				if (isTooMany(ids, MyApp.MAX_SHARE_COUNT)) return true;
				shareNotes(ids);
				break;
			case R.id.action_info:
				if (isTooMany(ids, MyApp.MAX_INFO_COUNT)) return true;
				showInfo(ids);
				break;
			case R.id.action_move:
				if (isTooMany(ids, MyApp.MAX_MOVE_COUNT)) return true;
				mMoveIds = ids;
				Intent intent = new Intent(getActivity(), FilePickerActivity.class);
				intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
				intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
				intent.putExtra(FilePickerActivity.EXTRA_START_PATH,
						MyApp.sAppDir + "/" + MyApp.DIR_NAMES[0]);
				getActivity().startActivityForResult(intent, MOVE_REQUEST);
				break;
			default:
				return false;
			}
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mAdapter.clearSelection();
			mActionMode = null;
		}
	};

	@Override
	public void swipeDelete(int position) {
		deleteNotes(Collections.singletonList(getIdAt(position)));
	}

	/**
	 * Takes the notes off the list at once with an Undo; after MyApp.CANCEL_DELAY they leave
	 * main/ for trash/, or trash/ for good.
	 */
	private void deleteNotes(List<Long> ids) {
		if (mPendingDelete != null) {
			mHandler.removeCallbacks(mPendingDelete);
			mPendingDelete.run();
		}
		ContentValues values = new ContentValues();
		values.put(Notes.C_DELETED, true);
		for (long id : ids) {
			BaseHelper.updateNote(values, id);
			BaseHelper.updateTags(new StringBuilder(), id);
		}
		BaseHelper.updateTagsList();
		updateTagSpinner();
		mPendingDelete = new Runnable() {
			@Override
			public void run() {
				mPendingDelete = null;
				removeDeletedNotes();
			}
		};
		mHandler.postDelayed(mPendingDelete, MyApp.CANCEL_DELAY);
		Snackbar.make(mRecyclerView, getString(R.string.notesDeleted, ids.size()),
				(int) MyApp.CANCEL_DELAY).setAction(R.string.undo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.removeCallbacks(mPendingDelete);
				mPendingDelete = null;
				ContentValues values = new ContentValues();
				values.put(Notes.C_DELETED, false);
				try {
					BaseHelper.updateDeletedNotes(getActivity(), drawerPos, values);
				} catch (Exception e) {
					MyUtils.printError("Undo error: " + e);
				}
				updateTagSpinner();
			}
		}).show();
	}

	private void removeDeletedNotes() {
		List<String> paths = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		Cursor cursor = BaseHelper.getCursorDeleted(drawerPos);
		while (cursor.moveToNext()) {
			paths.add(MyUtils.getShortPath(cursor));
			ids.add(cursor.getLong(MyApp.id_));
		}
		cursor.close();
		if (drawerPos == MyApp.mainPos) {
			addRevs(paths);
		}
		for (int i = 0; i < ids.size(); i++) {
			BaseHelper.deleteNote(ids.get(i));
			MyUtils.deleteOrMoveFileShort(paths.get(i), drawerPos == MyApp.mainPos
					? MyUtils.changePathIfNeeded(MyApp.sAppDir + "/" + MyApp.DIR_NAMES[1]
							+ paths.get(i).substring(MyApp.DIR_NAMES[0].length())) : null);
		}
		updateNotes();
	}

	/**
	 * Leaves the revisions of the main/ rows at paths, those in the folders too, for the next
	 * sync to delete in Dropbox.
	 */
	private void addRevs(List<String> paths) {
		Cursor cursor = BaseHelper.getPosCursor(null, MyApp.mainPos, null, null);
		while (cursor.moveToNext()) {
			String rev = cursor.getString(MyApp.idRevision);
			String path = MyUtils.getShortPath(cursor);
			for (String deleted : paths) {
				if (!TextUtils.isEmpty(rev) && (path.equals(deleted) || path.startsWith(deleted + "/"))) {
					BaseHelper.addRev(rev);
				}
			}
		}
		cursor.close();
	}

	private void shareNotes(List<Long> ids) {
		StringBuilder text = new StringBuilder();
		for (long id : ids) {
			Cursor cursor = BaseHelper.getRow(getActivity(), id);
			if (cursor.moveToFirst()) {
				text.append(text.length() > 0 ? "\n\n" : "").append(cursor.getString(MyApp.idNote));
			}
			cursor.close();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		startActivity(Intent.createChooser(intent, getString(R.string.shareMessage)));
	}

	private void showInfo(List<Long> ids) {
		String[] idStrings = new String[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			idStrings[i] = String.valueOf(ids.get(i));
		}
		InfoFragment fragment = new InfoFragment();
		Bundle args = new Bundle();
		args.putStringArray("ids", idStrings);
		fragment.setArguments(args);
		fragment.show(getFragmentManager(), "info");
	}

	/**
	 * Moves the notes of mMoveIds to dir, a folder of main/; the rows of moved notes keep their
	 * revisions, and those of moved folders leave theirs for the next sync to delete in Dropbox.
	 */
	private void moveNotes(File dir) {
		String mainDir = MyApp.sAppDir + "/" + MyApp.DIR_NAMES[0];
		if (!(dir.getPath() + "/").startsWith(mainDir + "/")) {
			Toast.makeText(getActivity(), R.string.chooseFolderInNotes, Toast.LENGTH_LONG).show();
			return;
		}
		String subfolders = MyUtils.getSubfolders(mainDir, dir.getPath());
		for (long id : mMoveIds) {
			Cursor cursor = BaseHelper.getRow(getActivity(), id);
			// A note that is already in dir stays as it is.
			if (cursor.moveToFirst() && !dir.equals(new File(MyUtils.getFullPath(cursor)).getParentFile())) {
				String newPath = MyUtils.changePathIfNeeded(
						dir.getPath() + "/" + cursor.getString(MyApp.idFileName));
				boolean moved = MyUtils.deleteOrMoveFileShort(MyUtils.getFullPath(cursor), newPath);
				if (moved && new File(newPath).isDirectory()) {
					// The rebuild adds the rows of a moved folder again without revisions.
					addRevs(Collections.singletonList(MyUtils.getShortPath(cursor)));
				} else if (moved) {
					ContentValues values = new ContentValues();
					values.put(Notes.C_FOLDER_NAME, MyApp.DIR_NAMES[0]);
					values.put(Notes.C_SUBFOLDERS, subfolders.isEmpty() ? "NULL" : subfolders);
					values.put(Notes.C_FILE_NAME, new File(newPath).getName());
					values.put(Notes.C_CHANGED_SINCE_REVISION, true);
					BaseHelper.updateNote(values, id);
				}
			}
			cursor.close();
		}
		updateNotes();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NoteActivity.NOTE_REQUEST) {
			// A new note left empty gets no card.
			if (mNewNoteId >= 0 && (data == null || !data.getBooleanExtra("changed", false))) {
				BaseHelper.deleteNote(mNewNoteId);
			}
			mNewNoteId = -1;
		} else if (requestCode == MOVE_REQUEST && resultCode == Activity.RESULT_OK) {
			moveNotes(Utils.getFileForUri(data.getData()));
		}
	}
}
