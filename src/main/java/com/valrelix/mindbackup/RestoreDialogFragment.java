/*
 * Shows a dialog that lists backup files, each with a name and a date, taken from the fragment
 * arguments "namesOfFiles" and "dates". Picking a row opens a RestoreAssureDialogFragment and
 * passes that row's name as "backupName". The Cancel button only dismisses the dialog. onCreate
 * must read the arguments before onCreateDialog builds the adapter from them. dismissFragment
 * tells the host activity, which must implement Fragmentable, to set a new fragment and then
 * closes this dialog.
 */
package com.valrelix.mindbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class RestoreDialogFragment extends DialogFragment implements Dismissable {
	
    private RestoreListAdapter mAdapter;
	private long[] fileDates;
	private String[] fileNames;
    private AlertDialog mainDialog;
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}      	
    };

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two arrays are read by the same index. The adapter counts rows by the names array
		// and looks up each date at that row's position.
		fileNames = getArguments().getStringArray("namesOfFiles");
		fileDates = getArguments().getLongArray("dates");
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mainDialog = new AlertDialog.Builder(getActivity()).create();
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.restore_dialog, null);
		mainDialog.setView(v);
		
		ListView listView = (ListView)v.findViewById(R.id.restoreList);
		mAdapter = new RestoreListAdapter(getActivity(), fileDates, fileNames);
		listView.setAdapter(mAdapter);
		
    	mainDialog.setTitle(R.string.chooseBackupDate);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DialogFragment df = new RestoreAssureDialogFragment();
				Bundle bundle = new Bundle(); 
				// The adapter's items are the file names, so the confirmation dialog receives the
				// name of the chosen backup.
				bundle.putString("backupName", mAdapter.getItem(position));
				df.setArguments(bundle);
				df.show(getFragmentManager(), "tagg");
			}
        	
        });
		
		mainDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getString(android.R.string.cancel), onClickListener);
		
		return mainDialog;
	}


	public Activity getMyActivity() {
		return getActivity();
	}


	@Override
	public void dismissFragment() {
		((Fragmentable)getMyActivity()).setNewFragment();
		// Relies on mainDialog, which is only assigned in onCreateDialog.
		mainDialog.dismiss();
	}

}
