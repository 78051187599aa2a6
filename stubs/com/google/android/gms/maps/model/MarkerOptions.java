// Stand-in for Play Services Maps' MarkerOptions (not served): the title, snippet and position of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public String title;
    public String snippet;
    public LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
