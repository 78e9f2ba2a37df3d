/*
 * Holds the app's settings as public string fields in one shared instance. getInstance binds that
 * instance to the application context. loadPreferences fills the fields from the default
 * SharedPreferences, with first-run defaults for missing keys, and savePreferences writes all six
 * back. The fields stay null until loadPreferences has run.
 */
package com.torrelix.compass.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The app's settings, kept in the default SharedPreferences that PrefActivity edits.
 */
public class Preferences {

	private static Preferences instance = null;

	public String sourceLocation;
	/** Stored under the key "destinationLocaiton", kept as spelt so that saved targets still load. */
	public String destinationLocation;
	public String distanceUnit;
	public String searchType;
	public String mapIconsType;
	public String importFilePath;

	private final Context mContext;

	private Preferences(Context context) {
		mContext = context;
	}

	public static synchronized Preferences getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// The instance is rebuilt only when the application context differs from the one it holds;
		// keeping the application context rather than the caller's avoids holding on to an
		// activity.
		if (instance == null || instance.mContext != appContext) {
			instance = new Preferences(appContext);
		}
		return instance;
	}

	public void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		sourceLocation = prefs.getString("sourceLocation", "Auto Detect");
		destinationLocation = prefs.getString("destinationLocaiton", "Magnetic North");
		distanceUnit = prefs.getString("distanceUnit", "Kilometers");
		searchType = prefs.getString("searchType", "Best Match");
		mapIconsType = prefs.getString("mapIconsType", "Default");
		// When getExternalFilesDir returns null, the File has no parent and the default path is
		// just locations.csv.
		importFilePath = prefs.getString("importFilePath",
				new File(mContext.getExternalFilesDir(null), "locations.csv").getPath());
	}

	public void savePreferences() {
		// All six keys go in one edit; apply updates the in-memory values at once and writes to
		// disk in the background.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("sourceLocation", sourceLocation)
				.putString("destinationLocaiton", destinationLocation)
				.putString("distanceUnit", distanceUnit)
				.putString("searchType", searchType)
				.putString("mapIconsType", mapIconsType)
				.putString("importFilePath", importFilePath)
				.apply();
	}
}
