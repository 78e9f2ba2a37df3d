// Stand-in for Google Play services' MarkerOptions (not served by any registry here).
package com.google.android.gms.maps.model;

/**
 * Chained setters record six marker settings, each returning this; alpha starts fully opaque.
 */
public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    boolean draggable;
    float alpha = 1.0f;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
