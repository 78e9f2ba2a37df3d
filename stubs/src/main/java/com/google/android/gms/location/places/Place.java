// Stand-in for Google Play services' Place (not served by any registry here).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * A plain holder of four values; the real Place is an interface.
 */
public class Place {

    private final String id;
    private final CharSequence name;
    private final LatLng latLng;
    private final CharSequence address;

    public Place(String id, CharSequence name, LatLng latLng, CharSequence address) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public CharSequence getAddress() {
        return address;
    }
}
