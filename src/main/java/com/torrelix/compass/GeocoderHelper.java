package com.torrelix.compass;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.torrelix.compass.listeners.OnDataChangeListner;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderHelper
{
	private static String LastAddress = "";
	private static Location lastLoc = null;
	public static synchronized String getAddressFromLocation(Location loc, Context c) {
		// Geocodes only when the coordinates differ from the last successful lookup. Otherwise it
		// returns the cached address. Both cache fields are static, so all callers share them, one
		// lookup at a time.
		if (lastLoc == null || loc.getLatitude() != lastLoc.getLatitude() || loc.getLongitude() != lastLoc.getLongitude())
		{
		Geocoder geocoder = new Geocoder(c, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    // The cache is updated only on success. A failed or empty lookup is retried on
                    // the next call and returns the previous address, or the empty string before
                    // any success.
                    lastLoc = loc;
                    LastAddress = address.getAddressLine(0) + ", "+ address.getLocality();
            }
        }
        catch (IOException ex) {
        }
        catch (Exception ex) {
        	
        }
		}
        return LastAddress;
	}
	
	public static void getAddressFromLocationAsync(final Location location, final Context context, final OnDataChangeListner dataChangeListner)
	{
	// getFromLocation blocks, so the lookup runs on a new thread. The listener is called on that
	// worker thread, not the UI thread.
	Thread thread = new Thread() {
		@Override public void run() {
			String address = getAddressFromLocation(location, context);
			dataChangeListner.onDataChange(address);
		}
		};
		thread.start();
	}
}
