/*
 * Inflates the settings from R.xml.preferences; the edits land in the default SharedPreferences,
 * where Preferences.loadPreferences reads them back.
 */
package com.torrelix.compass.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.torrelix.compass.R;

/**
 * Settings screen over res/xml/preferences; its keys are the fields of Preferences.
 */
public class PrefActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
