/*
 * Shows a warning about moving a directory and, when OK is tapped, calls back the target fragment
 * through InfoFragmentDismissListener.
 */
package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.valrelix.mindbackup.lib.MyUtils;

/** Shows dialog with the info */
public class DirMoveInfoFragment extends DialogFragment {

	/** Dialog of the fragment */
	private AlertDialog dialog;
	/** View for presenting the text */
	private TextView textView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new AlertDialog.Builder(getActivity())
				.create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, MyUtils
				.getStrRes(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					// The target fragment must be set and must implement
					// InfoFragmentDismissListener, or the cast fails when OK is tapped.
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						((InfoFragmentDismissListener) getTargetFragment())
								.onInfoFragmentDismiss();
					}
				});
		dialog.setTitle(MyUtils.getStrRes(R.string.warning));
		dialog.setMessage(MyUtils.getStrRes(R.string.moveInfo));
		return dialog;
	}
}
