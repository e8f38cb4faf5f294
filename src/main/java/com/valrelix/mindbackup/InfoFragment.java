package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valrelix.mindbackup.lib.MyUtils;
import com.valrelix.mindbackup.provider.BaseHelper;
import com.valrelix.mindbackup.provider.NotesContract;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

/** Shows dialog with information about notes */
public class InfoFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/** Dialog of the fragment */
	private AlertDialog dialog;

	/** Cursor with all notes needed to be shown */
	private Cursor cursor;

	/** Array of ids whose notes info will be presented */
	private String[] mIds;

	/** View for presenting the text */
	private TextView textView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "ids" argument is required and holds the rowids whose notes are described.
		mIds = getArguments().getStringArray("ids");
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		dialog = new AlertDialog.Builder(getActivity())
				.create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getStrRes(android.R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.setTitle(getStrRes(R.string.notesInfo));
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.info_fragment, null);
		textView = (TextView) v.findViewById(R.id.infoTextView);
		dialog.setView(v);
		// The text view stays empty until the loader delivers its cursor to onLoadFinished.
		getLoaderManager().initLoader(2, null, this);
		return dialog;
	}

	/**
	 * Generates information about notes
	 *
	 * @param cursor
	 *            cursor that contains data about needed notes
	 * @return generated message
	 */
	private Spannable genMessage(final Cursor cursor) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		String[] keys = { getStrRes(R.string.fileName),
				getStrRes(R.string.dateOfModification),
				getStrRes(R.string.filePath), getStrRes(R.string.fileSize),
				getStrRes(R.string.noteLines), getStrRes(R.string.noteWords),
				getStrRes(R.string.noteSymbols), getStrRes(R.string.revision) };
		if (cursor.moveToFirst()) {
			do {
				String fullPath = MyUtils.getFullPath(cursor);
				File file = new File(fullPath);
				String note = cursor.getString(MyApp.idNote);
				// Each value pairs with the key at the same index, so the eight entries must match
				// keys in order.
				String[] values = {
						cursor.getString(MyApp.idFileName),
						getDate(cursor.getLong(MyApp.idDate)),
						fullPath,
						String.valueOf(file.length()),
						String.valueOf(getLinesCount(note)),
						String.valueOf(getWordsCount(note)),
						String.valueOf(note.length()),
						cursor.getString(MyApp.idRevision)};
				for (int j = 0; j < keys.length; j++) {
					SpannableString temp = new SpannableString(keys[j] + ": ");
					temp.setSpan(
							new ForegroundColorSpan(MyApp
									.getContext()
									.getResources()
									.getColor(R.color.colorPrimary)),
							0,
							temp.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					result.append(temp).append(String.valueOf(values[j])).append('\n');
				}
				// A blank line separates one note's block from the next.
				result.append('\n');
			} while (cursor.moveToNext());
		}
		return result;
	}

	/**
	 * Returns number of lines of the provided data.
	 *
	 * @param note
	 *            content of a note
	 * @return number of lines of note
	 */
	private long getLinesCount(String note) {
		// split drops trailing empty pieces, so "a\n\n" counts 1 line, while an empty note counts
		// 1 and not 0.
		return note.split(MyApp.LINE_BREAK).length;
	}

	/**
	 * Returns number of words of the provided data.
	 *
	 * @param note
	 *            content of a note
	 * @return number of words of note
	 */
	private long getWordsCount(String note) {
		// Leading whitespace is trimmed first, so " a b" counts 2 words and "" counts 0.
		return note.trim().isEmpty() ? 0 : note.trim().split("\\s+").length;
	}

	/**
	 * Converts long type of date to string and returns it.
	 *
	 * @param date
	 *            long type of date
	 * @return string type of date
	 */
	private String getDate(final long date) {
		// The date is formatted with the device's default locale and time zone.
		DateFormat df = DateFormat.getDateTimeInstance();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		return df.format(calendar.getTime());
	}

	/**
	 * Returns String value of corresponding id
	 *
	 * @param res
	 *            id of string resource
	 * @return value of corresponding id
	 */
	private String getStrRes(int res) {
		return getActivity().getResources().getString(res);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		String selection = "";
		// Only the first 50 ids are queried, so at most 50 notes are shown.
		if (mIds.length > MyApp.MAX_INFO_COUNT) {
			mIds = Arrays.copyOfRange(mIds, 0, MyApp.MAX_INFO_COUNT);
		}
		// Three ids build "rowid =? OR rowid =? OR rowid =?", with one placeholder for each entry
		// of mIds.
		for (int i = 0; i < mIds.length; i++) {
			if (i < mIds.length - 1) {
				selection += "rowid =? OR ";
			} else {
				selection += "rowid =?";
			}
		}
		return new CursorLoader(getActivity(), NotesContract.Notes.CONTENT_URI,
				NotesContract.ALL_PROJECTION, selection, mIds, null);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader,
							   final Cursor cursor) {
		// An idDeleted of -1 means the MyApp column indices are not set yet, so they are taken
		// from this cursor before genMessage reads them.
		if (MyApp.idDeleted == -1) {
			BaseHelper.setIds(cursor);
		}
		textView.setText(genMessage(cursor));
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {

	}
}
