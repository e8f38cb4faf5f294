/*
 * Builds an About dialog whose message lists the app version and two links, each behind a label
 * tinted with the primary colour. onCreateDialog creates the dialog and fills its message from
 * genMessage, which reads the version name from the package manager and turns the two URL strings
 * into HTML anchors. onStart then makes those anchors respond to taps.
 */
package com.valrelix.mindbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.valrelix.mindbackup.lib.MyUtils;

/**
 * This class responds for showing About fragment(all data about the app)
 */
public class AboutFragment extends DialogFragment {

	// Here we have to ensure that link is clickable
	@Override
	public void onStart() {
		super.onStart();
		// AlertDialog puts its message in the view with id android.R.id.message, and by onStart
		// the dialog has been created, so the lookup finds it.
		TextView textView = (TextView) getDialog().findViewById(
				android.R.id.message);
		// Without LinkMovementMethod the anchors from Html.fromHtml are drawn as links but taps on
		// them do nothing.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getStrRes(android.R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.setTitle(getStrRes(R.string.about));
		// If the package lookup throws, the stack trace is printed and the dialog shows only its
		// title and OK button.
		try {
			dialog.setMessage(genMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/**
	 * Generates message which will be shown in this fragment.
	 *
	 * @return generated message
	 * @throws PackageManager.NameNotFoundException
	 */
	@SuppressWarnings("deprecation")
	private Spannable genMessage() throws PackageManager.NameNotFoundException {
		SpannableStringBuilder result = new SpannableStringBuilder();
		String[] keys = { getStrRes(R.string.programVersion),
				getStrRes(R.string.appHomepage), getStrRes(R.string.appVkGroup) };
		Spanned[] values = {
				new SpannedString(getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0).versionName),
				Html.fromHtml("<a href=\"" + getStrRes(R.string.homePageUrl)
						+ "\">" + MyUtils.getApplicationName() + "</a>"),
				Html.fromHtml("<a href=\"" + getStrRes(R.string.vkGroupUrl)
						+ "\">" + MyUtils.getApplicationName() + "</a>") };
		// keys and values are parallel arrays, so index j pairs each label with its value; both
		// must keep the same length and order.
		for (int j = 0; j < keys.length; j++) {
			SpannableString temp = new SpannableString(keys[j] + ": ");
			// The span covers only the label and ": ", so for a label "Version" the 9 characters
			// "Version: " are tinted and the value after them is not.
			temp.setSpan(
					new ForegroundColorSpan(MyApp
							.getContext()
							.getResources()
							.getColor(R.color.colorPrimary)),
					0,
					temp.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			result.append(temp).append(values[j]).append('\n');

		}
		return result;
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
}
