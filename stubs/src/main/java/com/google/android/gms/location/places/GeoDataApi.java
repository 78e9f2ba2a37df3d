// Stand-in for Google Play services' Places service (not served by any registry here). It hands
// on to the device's android.location.Geocoder: a prediction is one of the geocoder's matches,
// kept under its place id so that getPlaceById gives the place back.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoDataApi {

    private static final int MAX_PREDICTIONS = 5;

    private final Map<String, Place> places = new HashMap<String, Place>();

    GeoDataApi() {
    }

    /**
     * Runs the Geocoder lookup on the calling thread and ignores the filter, whereas the library
     * asks the Places service; an IOException becomes an ERROR status with no predictions.
     */
    public synchronized PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
        Status status = new Status(Status.SUCCESS);
        Geocoder geocoder = new Geocoder(client.getContext());
        try {
            List<Address> addresses = bounds == null
                    ? geocoder.getFromLocationName(query, MAX_PREDICTIONS)
                    : geocoder.getFromLocationName(query, MAX_PREDICTIONS,
                            bounds.southwest.latitude, bounds.southwest.longitude,
                            bounds.northeast.latitude, bounds.northeast.longitude);
            for (Address address : addresses) {
                Place place = toPlace(address);
                places.put(place.getId(), place);
                predictions.add(new AutocompletePrediction(place.getId()));
            }
        } catch (IOException e) {
            status = new Status(Status.ERROR);
        }
        return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(status, predictions));
    }

    public synchronized PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<Place>();
        for (String placeId : placeIds) {
            Place place = places.get(placeId);
            if (place == null) {
                return new PendingResult<PlaceBuffer>(new PlaceBuffer(new Status(Status.ERROR), new ArrayList<Place>()));
            }
            found.add(place);
        }
        return new PendingResult<PlaceBuffer>(new PlaceBuffer(new Status(Status.SUCCESS), found));
    }

    private static Place toPlace(Address address) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        String name = address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
        LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
        return new Place(name + "@" + latLng.latitude + "," + latLng.longitude, name, latLng, lines.toString());
    }
}
