/*
 * Settings screen loaded from R.xml.settings. Its values are mirrored into static fields of MyApp
 * that the rest of the app reads. Button preferences open a reset confirmation, a flow for moving
 * the app directory, and a picker for the inbox folder; picker results return through
 * onActivityResult and are saved to the default shared preferences. The fragment listens for
 * preference changes from onResume until onDestroy. On a change it updates summaries and static
 * values, clears stored headers in the background for some keys, and sets flags in
 * DrawerActivity.needRefresh so the list or note view is redrawn.
 */
package com.valrelix.mindbackup;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.valrelix.mindbackup.provider.BaseHelper;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        InfoFragmentDismissListener {

    /**
     * Request code for choosing a new app directory. That picker is started from
     * onInfoFragmentDismiss, after the info dialog closes.
     */
    static final int REQUEST_DIRECTORY = 5;
    private Preference chooseDirButton;
    /**
     * Request code for choosing the inbox folder inside the first app directory.
     */
    private static final int REQUEST_INBOX_DIR_CHANGE = 59;
    private Preference chooseInboxDirButton;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        Preference button = findPreference(getString(R.string.resetButton));
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ResetAssureDialogFragment().show(getFragmentManager(), "fragmentReset");
                return true;
            }
        });

        chooseDirButton = findPreference(getString(R.string.chooseDirButton));
        // The summary shows the value held in MyApp, not one read from this preference.
        chooseDirButton.setSummary(MyApp.sAppDir);
        chooseDirButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogFragment fragment = new DirMoveInfoFragment();
                // The info dialog gets this fragment as its target. onInfoFragmentDismiss below
                // starts the directory picker for REQUEST_DIRECTORY.
                fragment.setTargetFragment(SettingsFragment.this, 0);
                fragment.show(getActivity().getFragmentManager(), "DirMoveInfo");

                return true;
            }
        });
        
        chooseInboxDirButton = findPreference(getString(R.string.chooseInboxDirButton));
        chooseInboxDirButton.setSummary(MyApp.sInboxDir);
        chooseInboxDirButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDirChooser();
                return true;
            }
		});
        
        SwitchPreference listAnimation = (SwitchPreference) findPreference(
				getActivity().getResources().getString(R.string.listAnimationPref));
		// Each switch is set from MyApp's value. onSharedPreferenceChanged keeps that value in
		// step and also saves it under MyApp's own preference names.
		listAnimation.setChecked(MyApp.sIsListAnimationEnabled);
		
		SwitchPreference swipeDeleting = (SwitchPreference) findPreference(
				getActivity().getResources().getString(R.string.swipeDeletingPref));
		swipeDeleting.setChecked(MyApp.sIsSwipeDeletingEnabled);
		
		SwitchPreference dateShow = (SwitchPreference) findPreference(
				getActivity().getResources().getString(R.string.dateShowPref));
		dateShow.setChecked(MyApp.sDateShow);

    }

	/**
	 * Opens a picker for a single directory, with folder creation turned off, starting in
	 * sAppDir/DIR_NAMES[0]. The choice comes back as REQUEST_INBOX_DIR_CHANGE.
	 */
	private void showDirChooser() {
		Intent i = new Intent(getActivity(), FilePickerActivity.class);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);

        // Pick directories only
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);

        // Start inside the first app directory
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, 
        		 MyApp.sAppDir + "/" + MyApp.DIR_NAMES[0]);

        startActivityForResult(i, REQUEST_INBOX_DIR_CHANGE);
		
	}

    @Override
    public void onResume() {
        super.onResume();
	    // The listener is not removed on pause, only in onDestroy, so changes made while the
	    // fragment is paused still reach it.
	    getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // Walks one level of groups so that each top-level or grouped preference gets its summary
        // and MyApp value refreshed. Preferences nested deeper are not visited.
        for (int i= 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int j = 0; j < pGrp.getPreferenceCount(); j++) {
                    updatePreference(pGrp.getPreference(j));
                }
            }
            else {
                updatePreference(p);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // The summary and MyApp value for the changed key are refreshed first, before the
        // key-specific handling below.
        Preference preference = findPreference(key);
        updatePreference(preference);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// A change to the lines count or the preview font (PREF_STRINGS[0] and [1]) clears the
    	// stored headers on a background thread.
    	if (key.equals(MyApp.PREF_STRINGS[0]) || key.equals(MyApp.PREF_STRINGS[1])) {
    		new SetHeadersNull().execute();
    	}
    	else {
			if (key.equals(getActivity().getResources().getString(R.string.listAnimationPref))) {
				// Copies the value into MyApp, defaulting to true, and stores it again under
				// LIST_ANTIMATION_PREF_NAME. That key is separate from the switch's own key.
				MyApp.sIsListAnimationEnabled = sharedPreferences.getBoolean(getActivity().getResources().getString(R.string.listAnimationPref), true);
				SharedPreferences.Editor e = sharedPref.edit();
				e.putBoolean(MyApp.LIST_ANTIMATION_PREF_NAME, MyApp.sIsListAnimationEnabled);
				e.apply();
			}
			else if (key.equals(getActivity().getResources().getString(R.string.swipeDeletingPref))) {
				MyApp.sIsSwipeDeletingEnabled = sharedPreferences.getBoolean(getActivity().getResources().getString(R.string.swipeDeletingPref), true);
				SharedPreferences.Editor e = sharedPref.edit();
				e.putBoolean(MyApp.SWIPE_DELETING_PREF_NAME, MyApp.sIsSwipeDeletingEnabled);
				e.apply();
			}
			else if (key.equals(getActivity().getResources().getString(R.string.dateShowPref))) {
				// Toggling date display also clears the headers in the background and flags the
				// list view for a refresh.
				new SetHeadersNull().execute();
				MyApp.sDateShow = sharedPreferences.getBoolean(getActivity().getResources().getString(R.string.dateShowPref), true);
				SharedPreferences.Editor e = sharedPref.edit();
				e.putBoolean(MyApp.DATE_SHOW_PREF_NAME, MyApp.sDateShow);
				e.apply();
				DrawerActivity.needRefresh[0] = MyApp.REFRESH_LIST_VIEW;
			}
    	}
    	// Position of the changed key in PREF_STRINGS: 0 lines count, 1 preview font, 2 note font
        int pos = 0;
    	// A linear search. If the key is not in PREF_STRINGS, pos ends at the array length and
    	// falls to the default case. For example, a key equal to PREF_STRINGS[2] gives pos 2,
    	// which flags the note view.
    	while (pos < MyApp.PREF_STRINGS.length) {
    		if (MyApp.PREF_STRINGS[pos].equals(key)) {
    			break;
    		}
    		pos++;
    	}
        // Slot 0 of needRefresh marks the list view and slot 1 marks the note view.
        switch (pos) {
        case 0:
        case 1:
    		DrawerActivity.needRefresh[0] = MyApp.REFRESH_LIST_VIEW;
        	break;

        case 2:
    		DrawerActivity.needRefresh[1] = MyApp.REFRESH_NOTE_VIEW;
        	break;
        	
        default:
    		break;
        }
    }

    private void updatePreference(Preference preference) {
        // Font values are stored as strings holding an index into MyApp.fontSizes. For example,
        // the value "2" sets the summary to fontSizes[2] and sets the size field to 2.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
           	if (listPreference.getKey().equals(MyApp.PREF_STRINGS[1])) {
           		listPreference.setSummary(MyApp.fontSizes[Integer.parseInt(listPreference.getValue())]);
           		MyApp.sPreviewFontSize = Integer.parseInt(listPreference.getValue());
           	}
           	else if (listPreference.getKey().equals(MyApp.PREF_STRINGS[2])) {
           		listPreference.setSummary(MyApp.fontSizes[Integer.parseInt(listPreference.getValue())]);
           		MyApp.sNoteFontSize = Integer.parseInt(listPreference.getValue());
           	}
            else
            	listPreference.setSummary(listPreference.getEntry());
        }
        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) preference;
           	if (editTextPref.getKey().equals(MyApp.PREF_STRINGS[0])) {
           		// Input that is not a positive number, such as "", "0" or "abc", resets the count
           		// to DEFAULT_CARD_LINES_COUNT. That default is written back with setText, which
           		// fires onSharedPreferenceChanged again and is then parsed.
           		int num;
           		try {
           			num = Integer.parseInt(editTextPref.getText());
           		} catch (NumberFormatException ex) {
           			// Empty or non-numeric input falls back to the default
           			num = 0;
           		}
           		if (num > 0) {
           			MyApp.sCardLinesCount = num;
           		}
           		else {
           			MyApp.sCardLinesCount = MyApp.DEFAULT_CARD_LINES_COUNT;
           			editTextPref.setText(String.valueOf(MyApp.DEFAULT_CARD_LINES_COUNT));
           		}
           	}
            // The summary shows the text after any reset above.
            preference.setSummary(editTextPref.getText());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DIRECTORY:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the URI of the selected file
                    final Uri uri = Uri.fromFile(Utils.getFileForUri(data.getData()));
                    // Only a folder that is different and writable is accepted. Choosing the
                    // current folder changes nothing. Choosing an unwritable folder shows
                    // writeDirError and changes nothing.
                    if (!MyApp.sAppDir.equals(uri.getPath()) && isWritable(uri)) {
                    	//if user choose different dir, message will be shown.
                    	Toast.makeText(getActivity(), R.string.dirChangedWarning, 
                    			Toast.LENGTH_LONG).show();
            			// The previous directory is kept in sOldAppDir, and AFTER_CHANGE_APP_DIR
            			// is saved as true to record that the app directory was just changed.
            			MyApp.sOldAppDir = MyApp.sAppDir;
            			MyApp.sAppDir = uri.getPath();
                        chooseDirButton.setSummary(MyApp.sAppDir);
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        				SharedPreferences.Editor e = sharedPref.edit();
        				e.putString(MyApp.APP_DIR_PREF_NAME, MyApp.sAppDir);
        				e.putBoolean(MyApp.AFTER_CHANGE_APP_DIR, true);
        				e.apply();
                	}
                }
                break;
            case REQUEST_INBOX_DIR_CHANGE:
            	if (resultCode == Activity.RESULT_OK) {
            		String path = Utils.getFileForUri(data.getData()).getPath();
            		// Stores the inbox as a path relative to sAppDir/DIR_NAMES[0]. For example,
            		// with "/sdcard/A" and "N", choosing "/sdcard/A/N/Work" gives "Work". Because
            		// the prefix ends in "/", choosing the base folder itself keeps the full path.
            		String subDirs = path.replace(MyApp.sAppDir + "/" 
                    		+ MyApp.DIR_NAMES[0] + "/", "");
            		MyApp.sInboxDir = subDirs;
            		chooseInboxDirButton.setSummary(MyApp.sInboxDir);
            		savePref(MyApp.INBOX_DIR_PREF_NAME, MyApp.sInboxDir);
            	}
            	break;
        }
    }

	/**
	 * Saves one string to the default shared preferences in the background via apply.
	 */
	private void savePref(String prefName, String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor e = sharedPref.edit();
		e.putString(prefName, value);
		e.apply();
	}

	/**
	 * Tests whether the folder is writable by creating and then deleting an empty file named with
	 * the current time. Any IOException shows writeDirError and returns false.
	 */
	private boolean isWritable(Uri uri) {
		final File dir = new File(uri.getPath());
        File testFile = new File(dir, "test" + Calendar.getInstance().getTimeInMillis());
        try {
        	FileOutputStream fos = new FileOutputStream(testFile);
        	OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write("");
			osw.close();
			fos.close();
			testFile.delete();
        	return true;
        } catch (IOException e) {
			Toast.makeText(getActivity(), R.string.writeDirError, Toast.LENGTH_LONG).show();
		}
		return false;
		
	}
	
    /**
     * Runs BaseHelper.setHeadersNull off the main thread. Nothing is reported back.
     */
    private class SetHeadersNull extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			BaseHelper.setHeadersNull();
			return null;
		}
    	
    }

	@Override
	public void onInfoFragmentDismiss() {
		// Runs once the directory-move info dialog is dismissed. Opens a directory picker at the
		// root of external storage, with folder creation allowed, and returns the choice as
		// REQUEST_DIRECTORY.
		Intent i = new Intent(getActivity(), FilePickerActivity.class);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);

        // Pick directories only
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);

        // Start at the external storage root
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, 
        		 Environment.getExternalStorageDirectory().getPath());

        startActivityForResult(i, REQUEST_DIRECTORY);
	}

	
}
