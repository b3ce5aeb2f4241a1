// Stand-in for the Maps SDK's map, not a renderer: its view lists each marker's title and
// position, and the camera's target and zoom, as plain text.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {
    final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera;
    TextView view;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getTitle(), options.getPosition());
        markers.add(marker);
        render();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        render();
    }

    public float getMinZoomLevel() {
        return 2.0f;
    }

    /** Called by the markers when they move. */
    public void render() {
        if (view == null)
            return;
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers)
            text.append(String.format(Locale.US, "%s: %.6f, %.6f\n", marker.title, marker.position.latitude, marker.position.longitude));
        if (camera != null)
            text.append(String.format(Locale.US, "zoom %.0f", camera.zoom));
        view.setText(text.toString());
    }
}
