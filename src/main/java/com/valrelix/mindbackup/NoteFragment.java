/*
 * Shows one stored note, found by the "id" extra of the activity's intent, either as highlighted,
 * linkified read-only text or in an editor, and the floating button switches between the two.
 * onCreate loads the text into noteBuilder from saved state, the intent's "noteBuilder" extra or
 * the database row. onCreateView builds both views and marks the query words. toggleMode swaps the
 * views and copies the editor text back into noteBuilder. Leaving the editor through done, the
 * home button or goHome calls saveNote, which writes the file and the row on a background thread;
 * goHome then hands a "changed" flag back to the caller.
 */
package com.valrelix.mindbackup;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.valrelix.mindbackup.lib.MyUtils;
import com.valrelix.mindbackup.provider.BaseHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;

public class NoteFragment extends Fragment implements Homable {
    /**
     * Notes longer than this get an editor input type with suggestions turned off.
     */
    private static final int MAX_LENGTH_TO_WRAP_AND_SPELL = 10 * 1000;
    /**
     * Notes longer than this are never put in the editor; setModeEdit shows a toast instead.
     */
    private static final int MAX_LENGTH_TO_EDIT = 100 * 1000;
    /**
     * Database row id from the intent's "id" extra, -1 when the extra is absent.
     */
    private long mId;
    /**
     * Note time in milliseconds shown in dateTextView. saveNote sets it to the current time, then
     * the background save replaces it with the file's lastModified.
     */
    private long date;
    /**
     * Lowercase copy of the note used for query matching; getNoteSpan sets it only when a query
     * exists.
     */
    private String noteLowerCase;

    /**
     * Current note text, used for display, sharing and saving. After loading it is replaced by new
     * builders rather than changed in place, so a save thread can keep reading the older one.
     */
    private StringBuilder noteBuilder;

    private EditText mEditText;
    private PopupMenu mTagsPopup;
    private TextView mNoteTextView;
    private TextView dateTextView;
    private FloatingActionButton mFab;

    private Menu mMenu;
    private String mFileName;
    private String mFolderName;
    private String mSubfolders;
    /**
     * Edit state restored from the bundle; onCreateView reads it to reopen the editor.
     */
    private boolean modeEdit;
    /**
     * Search query from the intent; each of its words is highlighted and the view scrolls to its
     * first word.
     */
    private CharSequence mQuery;
    private NestedScrollView scrollView;
    private NestedScrollView mScrollViewEdit;
    /**
     * True for a note shared from another application, which onCreate saves once.
     */
    private boolean mSharedMode;
    /**
     * Editor text as of entering edit mode or the last save. Undo restores it, and saveNote skips
     * the save when the editor still equals it.
     */
    private StringBuilder oldText = new StringBuilder();
    private boolean isWrapped = true;
    /**
     * Set by each real save, returned to the caller as "changed" and cleared in goHome.
     */
    private boolean mChanged;
    private int drawerPos;
    private View rootView;
    /**
     * True right after edit mode begins, so the setText that fills the editor cannot open the tag
     * popup even if the note starts with '#'.
     */
    private boolean isEditJustBegin;
    /**
     * Offset in noteLowerCase of the first match getNoteSpan marks, -1 until one is found.
     */
    private int firstIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Intent intent = getActivity().getIntent();
        // Only a positive drawer position is passed on to the activity.
        drawerPos = intent.getIntExtra("drawerPos", -1);
        mSharedMode = intent.getBooleanExtra("sharedMode", false);
        mQuery = intent.getStringExtra("query");
        if (drawerPos > 0) {
            ((DrawerSettable) getActivity()).setDrawerPos(drawerPos);
        }
        mId = intent.getLongExtra("id", -1);
        Cursor cursor = BaseHelper.getRow(getActivity().getApplicationContext(), mId);
        // The row is read at its first position; every column below comes from it.
        cursor.moveToFirst();
        // The column indexes kept in MyApp are filled from this cursor the first time, while
        // idDeleted is still -1.
        if (MyApp.idDeleted == -1) BaseHelper.setIds(cursor);
        date = cursor.getLong(MyApp.idDate);

        mFileName = cursor.getString(MyApp.idFileName);
        mFolderName = cursor.getString(MyApp.idFolderName);
        mSubfolders = MyUtils.getNotNullSub(cursor.getString(MyApp.idSubfolders));

        noteBuilder = new StringBuilder();
        modeEdit = false;
        // On recreation the text and the undo snapshot come from the bundle written by
        // onSaveInstanceState. If they cannot be read, the activity is closed.
        if (savedInstanceState != null) {
            try {
                noteBuilder = (StringBuilder) savedInstanceState.getSerializable("noteBuilder");
                oldText = (StringBuilder) savedInstanceState.getSerializable("oldText");
            } catch (Exception e) {
                getActivity().finish();
            }
            modeEdit = savedInstanceState.getBoolean("modeEdit");

        }
        // Text passed in the intent wins over the stored note. A restored noteBuilder already
        // holds the text.
        if (savedInstanceState == null) {
            if (intent.getStringExtra("noteBuilder") != null) {
                noteBuilder.append(intent.getStringExtra("noteBuilder"));
            } else {
                noteBuilder.append(cursor.getString(MyApp.idNote));
            }
        }
        if (mSharedMode) {
            /* note shared from another application is saved in the background */
            new Thread(new Runnable() {
                public void run() {
                    saveToFileAndBase();
                }
            }).start();
        }
        // The cursor is closed once every column has been read; the save thread uses fields, not
        // the cursor.
        cursor.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When slot 1 of DrawerActivity.needRefresh asks for a note-view refresh, the font size is
        // reapplied; the slot is then reset, so the request is handled once.
        switch (DrawerActivity.needRefresh[1]) {
            case MyApp.REFRESH_NOTE_VIEW:
                // Size is 12 + 2 × sNoteFontSize in sp, e.g. a setting of 3 gives 18.
                mNoteTextView.setTextSize(12 + MyApp.sNoteFontSize * 2);
                break;
            default:
                break;
        }
        DrawerActivity.needRefresh[1] = MyApp.REFRESH_NONE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_note, container, false);
        // The date view, the floating button and the home button belong to the activity layout,
        // not to rootView.
        dateTextView = (TextView) getActivity().findViewById(R.id.dateTextView);
        updateDate(date);

        scrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);
        mScrollViewEdit = (NestedScrollView) rootView.findViewById(R.id.scrollView1);
        mNoteTextView = (ClickableLinksTextView) rootView.findViewById(R.id.noteTextView);
        mNoteTextView.setTextSize(12 + MyApp.sNoteFontSize * 2);
        // Query highlights are set first; Linkify then adds link spans to the same text.
        mNoteTextView.setText(getNoteSpan());
        Linkify.addLinks(mNoteTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
                | Linkify.PHONE_NUMBERS);
        mNoteTextView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        mNoteTextView.setTextIsSelectable(true);

        /* Floating Action Button */
        mFab = (FloatingActionButton) getActivity().findViewById(R.id.fabNote);
        mFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(MyApp.getContext(),
                R.color.fabAddPrimary)));
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode();
                updateMenu();
            }
        });

        if (mQuery != null && !mQuery.equals("")) {
            // The wait grows with length: 1000 ms plus 1 ms per 50 characters, e.g. 10,000
            // characters give 1200 ms.
            int delay = 1000 + noteBuilder.length() / 50;
            mNoteTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToLineWithFirstQuery(scrollView);
                }
            }, delay);
        }
        mEditText = (EditText) rootView.findViewById(R.id.editNote);
        mEditText.setTextSize(12 + MyApp.sNoteFontSize * 2);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An insertion that replaced nothing and starts with '#' opens the tag popup,
                // unless it is the first change since edit mode began.
                if (start < s.length() && (!isEditJustBegin && s.charAt(start) == '#' && before == 0)) {
                    showTagFilterPopup(rootView);
                } else {
                    // Any other change, including the suppressed first one, clears the just-began
                    // flag.
                    isEditJustBegin = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (noteBuilder != null && noteBuilder.length() > MAX_LENGTH_TO_WRAP_AND_SPELL) {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // An empty note opens straight into the editor; otherwise the restored edit state decides.
        if (noteBuilder == null || noteBuilder.length() == 0) {
            toggleMode();
        } else if (modeEdit) {
            setModeEdit();
        }

        final ImageView homeButton = (ImageView) getActivity().findViewById(R.id.homeButton);
        homeButton.setClickable(true);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In view mode the home button leaves through goHome(-1). In edit mode it saves
                // and returns to view mode instead.
                if (mEditText.getVisibility() == View.GONE) {
                    goHome(-1);
                } else {
                    saveNote();
                    toggleMode();
                    updateMenu();
                }
            }
        });

        return rootView;
    }

    private void showTagFilterPopup(View v) {
        mTagsPopup = new PopupMenu(getActivity(), v);
        // Item ids are positions in sTagItems, so a clicked id indexes back into the same list.
        // Each title reads "tag - count".
        for (int i = 0; i < MyApp.sTagItems.size(); i++) {
            mTagsPopup.getMenu().add(Menu.NONE, i, Menu.NONE,
                    MyApp.sTagItems.get(i).tag + " - " + MyApp.sTagItems.get(i).count);
        }
        mTagsPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The chosen index is kept in MyApp.sTagId before the tag and a space are
                // inserted.
                MyApp.sTagId = item.getItemId();
                insertText(MyApp.sTagItems.get(MyApp.sTagId).tag + " ");
                return true;
            }
        });
        mTagsPopup.show();

    }

    private void insertText(String textToInsert) {
        // A selection of -1 (no cursor) is clamped to 0, and min/max order a backward selection.
        // Selected text is replaced, or the text is inserted at the cursor when the selection is
        // empty.
        int start = Math.max(mEditText.getSelectionStart(), 0);
        int end = Math.max(mEditText.getSelectionEnd(), 0);
        mEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                textToInsert, 0, textToInsert.length());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTagsPopup != null) {
            mTagsPopup.dismiss();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenu();
    }

    /**
     * Share shows in view mode and undo in edit mode; before the views exist, edit mode is
     * assumed. mMenu must already be set by onCreateOptionsMenu.
     */
    private void updateMenu() {
        final boolean vis;
        if (mNoteTextView == null) vis = false;
        else vis = mNoteTextView.getVisibility() == View.VISIBLE;
        mMenu.findItem(R.id.action_share).setVisible(vis);
        mMenu.findItem(R.id.action_undo).setVisible(!vis);
    }

    private void updateDate(long date) {
        this.date = date;

        String dates = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).
                format(date);

        // The short date-time text is split at its first whitespace. The date goes on one line and
        // the time, with any AM/PM, on the next.
        String arr[] = dates.split("\\s+", 2);
        dateTextView.setText(arr[0] + "\n" + arr[1]);
    }

    /**
     * Scrolls to the top of the first layout line whose lowercase text contains the query's first
     * word.
     * noteLowerCase is set by getNoteSpan, which runs when a query exists.
     */
    private void scrollToLineWithFirstQuery(NestedScrollView scrollView) {
        int y;
        int countLines = mNoteTextView.getLineCount();
        int start, end;
        // The first word is lowercased and trimmed to match noteLowerCase.
        String firstWord = mQuery.toString().toLowerCase().trim().split("\\s+")[0];

        for (int i = 0; i < countLines; i++) {
            start = mNoteTextView.getLayout().getLineStart(i);
            end = mNoteTextView.getLayout().getLineEnd(i);
            // Layout line offsets index into the lowercase copy; the scroll stops at the first
            // line that contains the word.
            if (noteLowerCase.substring(start, end).contains(firstWord)) {
                y = mNoteTextView.getLayout().getLineTop(i);
                scrollView.scrollTo(0, y);
                break;
            }
        }
    }

    private Spannable getNoteSpan() {
        Spannable noteSpan = new SpannableString(noteBuilder);
        BackgroundColorSpan[] backgroundSpans = noteSpan.getSpans(0, noteSpan.length(),
                BackgroundColorSpan.class);
        for (BackgroundColorSpan span : backgroundSpans) {
            noteSpan.removeSpan(span);
        }

        // Without a query the text is returned unmarked and noteLowerCase is not set.
        if (mQuery == null || mQuery.equals("")) return noteSpan;
        // Each whitespace-separated word is matched case-insensitively at every occurrence, e.g.
        // "ab" in "Abab" marks offsets 0 and 2.
        String[] words = mQuery.toString().split("\\s+");
        noteLowerCase = noteBuilder.toString().toLowerCase();

        for (String word : words) {
            // an empty word would match at the same index forever
            if (word.isEmpty()) continue;
            int wordLength = word.length();
            int start = TextUtils.indexOf(noteLowerCase, word.toLowerCase());
            while (start >= 0) {
                // Words are searched one after another, so this holds the first match of the first
                // word found, not necessarily the earliest in the text.
                if (firstIndex < 0) firstIndex = start;
                int fgColor = ContextCompat.getColor(MyApp.getContext(), R.color.selectFgColor);
                noteSpan.setSpan(new ForegroundColorSpan(fgColor), start, start + wordLength,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int bgColor = ContextCompat.getColor(MyApp.getContext(), R.color.selectBgColor);
                noteSpan.setSpan(new BackgroundColorSpan(bgColor), start, start + wordLength,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the match, so matches never overlap: "aa" in "aaa"
                // marks only offsets 0 to 2.
                start = TextUtils.indexOf(noteLowerCase, word.toLowerCase(), start + wordLength);
            }
        }
        return noteSpan;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_note, menu);
        // Kept for updateMenu, which needs the share and undo items.
        mMenu = menu;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Editor text goes into noteBuilder first, so unsaved edits survive recreation.
        updateNoteBuilder();
        outState.putSerializable("noteBuilder", noteBuilder);
        outState.putSerializable("oldText", oldText);
        outState.putBoolean("modeEdit", mEditText.getVisibility() == View.VISIBLE);
    }

    /**
     * Respond to Action point menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_done:
                // Done saves, then returns to view mode.
                saveNote();
                toggleMode();
                updateMenu();
                break;
            case R.id.action_undo:
                // Undo puts the snapshot back in the editor; toggleMode then copies it into
                // noteBuilder and leaves the editor without saving.
                undoChanges();
                toggleMode();
                updateMenu();
                break;
            case R.id.action_share:
                shareNote();
                break;
            case R.id.action_wrap_text:
                wrapToggle();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void shareNote() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Sends noteBuilder, which in view mode matches the displayed text.
        i.putExtra(Intent.EXTRA_TEXT, noteBuilder.toString());
        startActivity(Intent.createChooser(i,
                getActivity().getResources().getString(R.string.shareMessage)));
    }

    private void undoChanges() {
        mEditText.setText(oldText);
    }


    private void wrapToggle() {
        // isWrapped starts true, so the first call turns horizontal scrolling on and stops
        // wrapping in both views; the flag flips afterwards.
        mEditText.setHorizontallyScrolling(isWrapped);
        mNoteTextView.setHorizontallyScrolling(isWrapped);
        isWrapped = !isWrapped;
    }

    private void saveNote() {
        // An unchanged editor means no save: date and mChanged stay as they are.
        if (oldText.toString().equals(mEditText.getText().toString())) {
            return;
        }
        if (mEditText != null) {
            // The saved text becomes the new baseline, so a later undo returns to it.
            oldText = new StringBuilder(mEditText.getText());
        }
        updateNoteBuilder();
        // The current time is shown at once; the save thread later stores the file's time in the
        // field without refreshing the view.
        updateDate(Calendar.getInstance().getTimeInMillis());
        mChanged = true;
        // Each save starts its own thread; saveToFileAndBase is synchronized, so the writes run
        // one after another.
        new Thread(new Runnable() {
            public void run() {
                saveToFileAndBase();
            }
        }).start();
    }

    private void setHeadersNull() {
        ContentValues values = new ContentValues();
        values.put("HEADER", "");
        values.put("LAND_HEADER", "");
        BaseHelper.updateNote(values, mId);
    }

    private void updateBase() {
        // Stores file name, text, first word and date for the row and empties both header columns.
        ContentValues values = new ContentValues();
        values.put("FILE_NAME", mFileName);
        values.put("NOTE", noteBuilder.toString());
        values.put("WORD_FIRST", MyUtils.getWordFromNote(noteBuilder).toString());
        values.put("DATE", date);
        values.put("CHANGED_SINCE_REVISION", true);
        values.put("HEADER", "");
        values.put("LAND_HEADER", "");
        BaseHelper.updateNote(values, mId);
        // The note's tags are updated, then the shared tag list is rebuilt from them.
        BaseHelper.updateTags(noteBuilder, mId);
        BaseHelper.updateTagsList();
    }

    /**
     * Runs off the main thread, one save at a time. If the name generated from the text differs
     * from the current file name, the text goes to a new file and the old one is removed. Otherwise
     * the file is overwritten in place. The database is updated last, so it gets the final name
     * and date.
     */
    private synchronized void saveToFileAndBase() {
        File file;
        // The stored name is compared with the name generated from the text plus ".txt".
        if (!mFileName.equals(MyUtils.genNoteName(noteBuilder.toString()) + ".txt")) {
            String oldFileName = mFileName;
            String dirPath = MyUtils.getFullDirPath(MyApp.sAppDir, mFolderName, mSubfolders);
            String fullNotePath = MyUtils.genNotePath(dirPath, noteBuilder.toString());
            file = MyUtils.saveTextToPath(noteBuilder.toString(), fullNotePath, null);
            // The row gets the file's own modification time rather than the time set by saveNote.
            date = file.lastModified();
            mFileName = file.getName();
            // The old file is deleted only when its name is non-empty and differs from the new
            // file's name.
            if (oldFileName.length() > 0 && !oldFileName.equals(mFileName)) {
                deleteFileWithName(oldFileName);
            }
        } else {
            String dirPath = MyUtils.getFullDirPath(MyApp.sAppDir, mFolderName, mSubfolders);
            String fullNotePath = dirPath + "/" + mFileName;
            file = MyUtils.saveTextToPath(noteBuilder.toString(), fullNotePath, null);
            date = file.lastModified();
        }
        updateBase();
    }

    private void deleteFileWithName(String oldFileName) {
        // The path is app directory, then folder, subfolders and file name; a failed delete is
        // only logged.
        String fullPath = MyApp.sAppDir + "/" + MyUtils.getShortPath(mFolderName, mSubfolders,
                oldFileName);
        File file = new File(fullPath);
        if (!file.delete()) MyUtils.printError("File deleting error: " + fullPath);
    }

    private void toggleMode() {
        // A hidden editor means view mode, so this enters edit mode and snapshots the text for
        // undo.
        if (mEditText.getVisibility() == View.GONE) {
            setModeEdit();
            oldText = new StringBuilder(mEditText.getText());
        } else {
            MyApp.sEditMode = false;
            // The floating button is given the same toggle-and-update listener again.
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMode();
                    updateMenu();
                }
            });

            // Made whole before it is set: the thread of saveNote may be reading noteBuilder.
            noteBuilder = new StringBuilder(mEditText.getText());
            mNoteTextView.setText(noteBuilder);
            hideKeyboard();
            mEditText.setVisibility(View.GONE);
            mNoteTextView.setVisibility(View.VISIBLE);
            mFab.show();
        }
    }

    private void hideKeyboard() {
        // Focus is cleared before the keyboard is hidden with the editor's window token.
        mEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void setModeEdit() {
        MyApp.sEditMode = true;
        // Edit mode is marked in MyApp even when the note proves too long to edit.
        isEditJustBegin = true;
        if (noteBuilder.length() > MAX_LENGTH_TO_EDIT) {
            Toast.makeText(getActivity(), R.string.bigTextForEdit, Toast.LENGTH_LONG).show();
        } else {
            mEditText.setText(noteBuilder);
            mEditText.setVisibility(View.VISIBLE);
            // The cursor is placed at the start after setText has been processed.
            mEditText.post(new Runnable() {
                public void run() {
                    mEditText.setSelection(0);
                }
            });
            mNoteTextView.setVisibility(View.GONE);
            if (mFab != null) mFab.setVisibility(View.GONE);
            mEditText.setFocusableInTouchMode(true);
            mEditText.setFocusable(true);
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void updateNoteBuilder() {
        // Only edit mode changes noteBuilder; in view mode it is already current.
        if (mEditText.getVisibility() == View.VISIBLE) {
            noteBuilder = new StringBuilder(mEditText.getText());
        }
    }

    @Override
    public void goHome(int pos) {
        // In edit mode the note is saved first. With pos -1 the fragment stays and returns to view
        // mode instead of closing.
        if (mEditText.getVisibility() == View.VISIBLE) {
            saveNote();
            if (pos == -1) {
                toggleMode();
                updateMenu();

                return;
            }
        }
        Intent dataIntent = new Intent();
        dataIntent.putExtra("changed", mChanged);
        dataIntent.putExtra("position", pos);
        // The flag is cleared once it has been put in the result.
        mChanged = false;
        getActivity().setResult(Activity.RESULT_OK, dataIntent);
        getActivity().finish();
    }
}
