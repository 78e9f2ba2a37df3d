// Stand-in for the device's geocoding service under Robolectric, which on SDK 35 does not answer
// Geocoder's synchronous calls. It knows the addresses that a test or run gives it; given null,
// the service is unavailable and every call fails with an IOException, as a device offline.
package com.torrelix.compass.shadows;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    private static List<Address> addresses = new ArrayList<Address>();

    /** The thread of the latest lookup by name. */
    public static Thread lookupThread;

    public static synchronized void setAddresses(List<Address> known) {
        addresses = known == null ? null : new ArrayList<Address>(known);
    }

    @Resetter
    public static synchronized void reset() {
        addresses = new ArrayList<Address>();
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        return getFromLocationName(name, maxResults, -90, -180, 90, 180);
    }

    @Implementation
    protected synchronized List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) throws IOException {
        if (name == null) {
            throw new IllegalArgumentException("locationName == null");
        }
        lookupThread = Thread.currentThread();
        String query = name.toLowerCase(Locale.ROOT);
        checkAvailable();
        List<Address> found = new ArrayList<Address>();
        // Matches a case-insensitive substring of the feature name and address lines within the
        // bounds, whereas the real Geocoder asks a service and throws IllegalArgumentException on
        // out-of-range bounds, which this skips.
        for (Address address : addresses) {
            StringBuilder text = new StringBuilder(String.valueOf(address.getFeatureName()));
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                text.append('\n').append(address.getAddressLine(i));
            }
            if (found.size() < maxResults && text.toString().toLowerCase(Locale.ROOT).contains(query)
                    && address.getLatitude() >= lowerLeftLatitude && address.getLatitude() <= upperRightLatitude
                    && address.getLongitude() >= lowerLeftLongitude && address.getLongitude() <= upperRightLongitude) {
                found.add(address);
            }
        }
        return found;
    }

    @Implementation
    protected synchronized List<Address> getFromLocation(final double latitude, final double longitude, int maxResults)
            throws IOException {
        checkAvailable();
        // Sorts by plain distance in degrees and skips the real Geocoder's range check on latitude
        // and longitude.
        List<Address> nearest = new ArrayList<Address>(addresses);
        Collections.sort(nearest, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                return Double.compare(distance(a), distance(b));
            }

            private double distance(Address address) {
                return Math.hypot(address.getLatitude() - latitude, address.getLongitude() - longitude);
            }
        });
        return nearest.subList(0, Math.min(maxResults, nearest.size()));
    }

    private static void checkAvailable() throws IOException {
        if (addresses == null) {
            throw new IOException("Service not Available");
        }
    }
}
