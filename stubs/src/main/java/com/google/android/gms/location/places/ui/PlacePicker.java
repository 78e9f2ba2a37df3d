// Stand-in for Google Play services' place picker (not served by any registry here). Its screen
// is not rebuilt: build() gives the picker's intent where some activity on the device answers it,
// and getPlace() reads the picked place from the result intent's extras "id", "name", "address"
// (strings), "latitude" and "longitude" (doubles).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static Place getPlace(Intent intent, Context context) {
        if (intent == null || !intent.hasExtra("name")) {
            return null;
        }
        LatLng latLng = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        return new Place(intent.getStringExtra("id"), intent.getStringExtra("name"), latLng,
                intent.getStringExtra("address"));
    }

    public static class IntentBuilder {

        public Intent build(Activity activity) {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                // Nothing answering the action gives ActivityNotFoundException here; the library's
                // build throws its Play services availability exceptions instead.
                throw new ActivityNotFoundException("Google Play services' place picker is not installed");
            }
            return intent;
        }
    }
}
