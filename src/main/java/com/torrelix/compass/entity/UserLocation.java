/*
 * Holds two candidate positions: the newest provider fix and an optional saved place. getLocation
 * prefers the saved place, so UpdateLocation keeps collecting fixes while reporting no change
 * until the saved place is cleared. The provider flags and ProviderStatus are public state that
 * other code sets and reads.
 */
package com.torrelix.compass.entity;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;

import com.torrelix.compass.GeocoderHelper;

/**
 * The user's own position: the latest fix from a provider, or a saved place chosen as the source.
 */
public class UserLocation {

	public boolean GPSProviderEnabled = false;
	public boolean NetworkProviderEnabled = false;
	public boolean CellTowerProviderEnabled = false;
	/** LocationProvider's status; 3 until a provider reports, while the fix is the cached one. */
	public int ProviderStatus = 3;

	private Location mFix = null;
	private TargetLocation mSavedLocation = null;

	public Location getLocation() {
		return mSavedLocation != null ? mSavedLocation : mFix;
	}

	/** A saved place makes the location user-defined; null goes back to the detected fix. */
	public void setLocation(Location location) {
		// Any Location that is not a TargetLocation, a raw provider fix included, clears the saved
		// place instead of being stored.
		mSavedLocation = location instanceof TargetLocation ? (TargetLocation) location : null;
	}

	public boolean isUserDefined() {
		return mSavedLocation != null;
	}

	/**
	 * Holds the newest fix, for when the detected fix is the source again. Returns whether the
	 * shown position changed: never while a saved place is the source.
	 */
	public boolean UpdateLocation(Location fix) {
		if (fix == null) {
			return false;
		}
		// Change is judged on latitude, longitude and altitude only; a fix at the same spot with a
		// new time, speed or provider counts as unchanged, yet still replaces the held fix.
		boolean changed = !isUserDefined() && (mFix == null || mFix.getLatitude() != fix.getLatitude()
				|| mFix.getLongitude() != fix.getLongitude() || mFix.getAltitude() != fix.getAltitude());
		mFix = fix;
		return changed;
	}

	public GeomagneticField GetGeomagneticField() {
		Location location = getLocation();
		// GeomagneticField takes floats, so the source position is narrowed and the field is
		// computed for that position's own timestamp.
		return new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
				(float) location.getAltitude(), location.getTime());
	}

	public String getLocationAddress(Context context) {
		// The address is looked up for whichever position getLocation picks, saved place first.
		return GeocoderHelper.getAddressFromLocation(getLocation(), context);
	}
}
