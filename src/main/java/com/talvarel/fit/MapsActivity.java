/*
 * Shows one team member's reported position as a titled marker on a map. onCreate asks for the map
 * asynchronously, and onMapReady places the marker and moves the camera once the map is available.
 */
package com.talvarel.fit;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavonix.jam.kesehatan.R;

/**
 * The team member at Global.listViewPosition on a map.
 */
public class MapsActivity extends Activity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Precondition: listViewPosition must index an existing member; at its unset value of -1
        // the list lookup throws.
        Global.TeamUser member = Global.teamMembers.get(Global.listViewPosition);
        LatLng location = member.location;
        // The marker title is the member's name, and a member without a fix still gets a marker at
        // 0,0.
        googleMap.addMarker(new MarkerOptions().position(location).title(member.name));
        // Zoom 17 on a fix; at 0,0 the map's minimum zoom, as LocationFragment does.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(location).zoom((location.latitude == 0.0) && (location.longitude == 0.0) ?
                        googleMap.getMinZoomLevel() :
                        17)
                .build()));
    }
}
