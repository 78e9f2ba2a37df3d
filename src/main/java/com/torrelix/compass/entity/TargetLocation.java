/*
 * A Location subclass whose provider string serves as the display name, plus a database id, a type
 * and a description. The type's position in LOCATION_TYPES picks the drawer icon from TYPE_ICONS
 * and the map marker from TYPE_MAP_ICONS, while system entries are matched by name. Names in
 * FIXED_LOCATIONS always become system locations, and only Qibla gets coordinates, which is why it
 * is the one system entry isPhysicalLocation accepts.
 */
package com.torrelix.compass.entity;

import android.location.Location;

import com.google.android.gms.location.places.Place;
import com.torrelix.compass.R;

import java.util.Arrays;
import java.util.List;

/**
 * A place the compass can point to. Its name is the location's provider. The fixed entries
 * (North, Magnetic North, Qibla) and the drawer's menu entries are system locations.
 */
public class TargetLocation extends Location {

	/** The add_location spinner's entries, in the same order as the icons below. */
	static final List<String> LOCATION_TYPES = Arrays.asList("Home", "Work", "Mosque", "Other");
	/**
	 * Both icon arrays are indexed by position in LOCATION_TYPES, so they must keep that list's
	 * length and order.
	 */
	static final int[] TYPE_ICONS = { R.drawable.ic_dir_home, R.drawable.ic_dir_work, R.drawable.ic_dir_mosque, R.drawable.ic_dir_other };
	static final int[] TYPE_MAP_ICONS = { R.drawable.ic_map_home, R.drawable.ic_map_work, R.drawable.ic_map_mosque, R.drawable.ic_map_other };

	static final List<String> FIXED_LOCATIONS = Arrays.asList("North", "Magnetic North", "Qibla");

	private long mDatabaseID = 0;
	private String mLocationType;
	private String mDescription;
	private final boolean mSystemLocation;

	public TargetLocation(String name) {
		super(name);
		// contains compares with equals, so a name read back from storage as a new String still
		// matches.
		mSystemLocation = FIXED_LOCATIONS.contains(name);
		if ("Qibla".equals(name)) {
			// The Kaaba in Mecca.
			setLatitude(21.4225);
			setLongitude(39.8262);
		}
	}

	/** A menu entry of the drawer, such as "Add New" or "Manage". */
	public TargetLocation(String name, boolean systemLocation) {
		super(name);
		mSystemLocation = systemLocation;
	}

	public TargetLocation(Place place) {
		// The place's name becomes the provider, so a place named like a fixed entry turns into a
		// system location, and for Qibla the fixed coordinates are then overwritten by the
		// place's.
		this(place.getName().toString());
		setLatitude(place.getLatLng().latitude);
		setLongitude(place.getLatLng().longitude);
		setTime(System.currentTimeMillis());
		// A new place starts as the first type, Home.
		mLocationType = LOCATION_TYPES.get(0);
		// A place without an address gets an empty description rather than null.
		mDescription = place.getAddress() == null ? "" : place.getAddress().toString();
	}

	public String getLocationName() {
		return getProvider();
	}

	public boolean isSystemLocation() {
		return mSystemLocation;
	}

	/** False for the entries that have no position: North, Magnetic North and the menu entries. */
	public boolean isPhysicalLocation() {
		return !mSystemLocation || "Qibla".equals(getProvider());
	}

	public long getDatabaseID() {
		return mDatabaseID;
	}

	public void setDatabaseID(long databaseID) {
		mDatabaseID = databaseID;
	}

	public String getLocationType() {
		return mLocationType;
	}

	public void setLocationType(String locationType) {
		mLocationType = locationType;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public int getIconResource() {
		String name = getProvider();
		// Known system names get their fixed icons; a system entry with any other name falls
		// through to the type lookup.
		if (mSystemLocation) {
			if ("North".equals(name)) return R.drawable.ic_dir_north;
			if ("Magnetic North".equals(name)) return R.drawable.ic_dir_magnetic;
			if ("Qibla".equals(name)) return R.drawable.ic_dir_qibla;
			if ("Manage".equals(name)) return R.drawable.ic_dir_manage;
			if ("Add New".equals(name)) return R.drawable.ic_dir_add;
		}
		int type = LOCATION_TYPES.indexOf(mLocationType);
		// An unknown or null type gives index -1 and the default icon; "Work" gives 1 and
		// ic_dir_work.
		return type < 0 ? R.drawable.ic_dir_default : TYPE_ICONS[type];
	}

	public int getMapIconResource() {
		int type = LOCATION_TYPES.indexOf(mLocationType);
		// 0 is never a valid resource id, so it marks a type with no map marker.
		return type < 0 ? 0 : TYPE_MAP_ICONS[type];
	}
}
