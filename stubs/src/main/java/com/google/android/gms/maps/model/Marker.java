// Stand-in for Google Play services' Marker (not served by any registry here): a marker kept on a
// map; its info window is the view that the map's InfoWindowAdapter makes for it.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> map;
    private final GoogleMap.InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;

    public Marker(MarkerOptions options, List<Marker> map, GoogleMap.InfoWindowAdapter infoWindowAdapter) {
        this.options = options;
        this.map = map;
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        map.remove(this);
    }

    /** The adapter's whole window, or else its contents inside the default frame. */
    public void showInfoWindow() {
        // Without an adapter nothing is built; the library then shows its default window with the
        // title and snippet.
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(this);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(this);
            }
        }
    }
}
