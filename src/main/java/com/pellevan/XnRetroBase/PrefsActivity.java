/*
 * Builds the settings screen from R.xml.preferences, whose values are kept in the default shared
 * preferences.
 */
package com.pellevan.XnRetroBase;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
