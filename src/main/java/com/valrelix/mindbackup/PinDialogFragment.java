package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the PIN before the notes are shown, or, with the argument "set", stores a new one
 * (an empty one removes it).
 */
public class PinDialogFragment extends DialogFragment {

	private EditText mPinEdit;

	private boolean mSetMode;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mSetMode = getArguments() != null && getArguments().getBoolean("set");
		mPinEdit = new EditText(getActivity());
		mPinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		// Without the right PIN the dialog can't be left.
		setCancelable(mSetMode);
		return new AlertDialog.Builder(getActivity())
				.setTitle(mSetMode ? R.string.setPin : R.string.enterPin)
				.setView(mPinEdit)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set here so that a wrong PIN does not close the dialog.
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onOk(mPinEdit.getText().toString());
					}
				});
	}

	private void onOk(String pin) {
		if (mSetMode) {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(getActivity()).edit();
			if (pin.isEmpty()) {
				editor.remove(MyApp.ACCESS_PIN_NAME);
				MyApp.sPin = null;
			} else {
				editor.putString(MyApp.ACCESS_PIN_NAME, pin);
				MyApp.sPin = pin;
			}
			editor.apply();
			Toast.makeText(getActivity(), pin.isEmpty() ? R.string.pinRemoved : R.string.pinSaved,
					Toast.LENGTH_SHORT).show();
			dismiss();
		} else if (pin.equals(MyApp.sPin)) {
			MyApp.unlocked = true;
			dismiss();
			((PinListener) getActivity()).startMainFragment();
		} else {
			mPinEdit.setText("");
			Toast.makeText(getActivity(), R.string.wrongPin, Toast.LENGTH_SHORT).show();
		}
	}
}
