/*
 * Shows the settings fragment as the activity's whole content.
 */
package com.valrelix.mindbackup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the {@link SettingsFragment}.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, so replacing it again
		// would add a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
