// Stand-in for the Maps SDK's Marker: moving it redraws the map's text view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    public final String title;
    public LatLng position;

    public Marker(GoogleMap map, String title, LatLng position) {
        this.map = map;
        this.title = title;
        this.position = position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.render();
    }
}
