/*
 * Asks the user for a Dropbox folder name and prefills the field with MyApp.DROPBOX_DEFAULT_DIR.
 * On OK, a non-empty entry is wrapped in slashes and stored in the shared static
 * MyApp.DROPBOX_DIR. That field is then saved to the default shared preferences under
 * DROPBOX_DIR_PREF_NAME and shown in a long toast.
 */
package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SetDropboxDirDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(getActivity().getResources().getString(R.string.settingDropboxDir));
		alertDialog.setMessage(getActivity().getResources().getString(R.string.setDropboxDir));
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dropbox_path_set_dialog, null);
		alertDialog.setView(v);
		
		final EditText dropboxPath = (EditText) v.findViewById(R.id.editText);
		dropboxPath.setText(MyApp.DROPBOX_DEFAULT_DIR);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, 
				getActivity().getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String path = dropboxPath.getText().toString();
						// An empty entry keeps the current MyApp.DROPBOX_DIR, which is still saved
						// and shown. For example, the entry "Notes" becomes "/Notes/".
						if(path.length() > 0) {
							MyApp.DROPBOX_DIR = "/"+path+"/";
						}
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor e = sharedPref.edit();
						e.putString(MyApp.DROPBOX_DIR_PREF_NAME, MyApp.DROPBOX_DIR);
						// apply writes in the background. The static field already holds the new
						// value for the rest of the app.
						e.apply();
						showPathMessage();
					}
				});
		return alertDialog;
	}
	
	private void showPathMessage() {
		String message = getActivity().getResources().getString(R.string.dropboxPath) + 
				": " + MyApp.DROPBOX_DIR;
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();		
	}
}
