/*
 * Shows a dialog titled as a backup success, with a message taken from the "text" argument and one
 * OK button, and logs each lifecycle step. The text is read in onCreate, before onCreateDialog
 * uses it, so the argument bundle must be set before the fragment is shown.
 */
package com.valrelix.mindbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelix.mindbackup.lib.MyUtils;

/**
 * This class responds for showing dialog fragment.
 */

public class BackupDialogFragment extends DialogFragment {

	/** Text to show in this fragment */
	private String text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyUtils.myLog("oncreate");
		// getArguments() is null when no bundle was set, so callers must supply one holding
		// "text".
		text = getArguments().getString("text");
	}

	@Override
	public void onAttach(Activity activity) {
		MyUtils.myLog("onattach");
		super.onAttach(activity);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyUtils.myLog("oncreateview");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MyUtils.myLog("oncreatedialog");
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(getActivity())
				.create();
		dialog.setTitle(R.string.backupSuccess);
		dialog.setMessage(text);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The back stack count is logged before and after the dismiss so the two
						// values can be compared.
						MyUtils.myLog("fragments: "
								+ getActivity().getFragmentManager()
										.getBackStackEntryCount());
						dialog.dismiss();
						MyUtils.myLog("fragments: "
								+ getActivity().getFragmentManager()
										.getBackStackEntryCount());

					}
				});
		return dialog;
	}

	@Override
	public void onDetach() {
		MyUtils.myLog("ondetach");
		super.onDetach();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		MyUtils.myLog("dissmissed");
	}

	@Override
	public void onDestroyView() {
		MyUtils.myLog("ondestroyview");
		// For a retained instance the dismiss message is cleared before the view is destroyed, so
		// tearing down the view on a configuration change does not also dismiss the fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		MyUtils.myLog("dissmiss");
	}
}
