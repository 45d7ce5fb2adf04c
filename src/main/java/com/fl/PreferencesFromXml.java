/*
 * Builds the settings screen from the preferences XML resource, and the platform stores the values
 * the user chooses.
 */
package com.fl;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; its values land in the default shared preferences.
 */
public class PreferencesFromXml extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
