/*
 * Turns the serving CDMA base station's reported coordinates into a Location with provider
 * "CellTower", stamped with the current time. It returns null for a null manager, a non-CDMA or
 * absent cell, an unknown position or a refused permission.
 */
package com.torrelix.compass;

import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

/**
 * Position of the serving cell tower, where the cell reports one.
 */
public class TelephonyHelper {

	/** CDMA base stations give their position in quarter seconds of arc. */
	private static final double QUARTER_SECONDS_PER_DEGREE = 14400.0;

	public static Location GetNearestCellLocation(TelephonyManager telephonyManager) {
		if (telephonyManager == null) {
			return null;
		}
		try {
			CellLocation cellLocation = telephonyManager.getCellLocation();
			if (cellLocation instanceof CdmaCellLocation) {
				CdmaCellLocation cdmaCell = (CdmaCellLocation) cellLocation;
				int latitude = cdmaCell.getBaseStationLatitude();
				int longitude = cdmaCell.getBaseStationLongitude();
				// Integer.MAX_VALUE is what CdmaCellLocation reports for an unknown coordinate;
				// either one being unknown discards the whole position.
				if (latitude != Integer.MAX_VALUE && longitude != Integer.MAX_VALUE) {
					Location location = new Location("CellTower");
					// Quarter seconds to degrees, for example 691200 / 14400 = 48.0.
					location.setLatitude(latitude / QUARTER_SECONDS_PER_DEGREE);
					location.setLongitude(longitude / QUARTER_SECONDS_PER_DEGREE);
					location.setTime(System.currentTimeMillis());
					return location;
				}
			}
		} catch (SecurityException ex) {
			// The cell location needs a permission the user has not granted.
		}
		return null;
	}
}
