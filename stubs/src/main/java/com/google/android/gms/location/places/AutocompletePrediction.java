// Stand-in for Google Play services' AutocompletePrediction (not served by any registry here).
package com.google.android.gms.location.places;

public class AutocompletePrediction {

    private final String placeId;

    public AutocompletePrediction(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceId() {
        return placeId;
    }
}
