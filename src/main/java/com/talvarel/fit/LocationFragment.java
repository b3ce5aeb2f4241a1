/*
 * Shows the user's location as a marker on a Google map and keeps it current while the fragment is
 * resumed. onResume starts two repeating handler loops. One runs a TraccarTask every 30 seconds
 * with a shared task object. The other moves the marker to Global.location every 10 seconds, and
 * onPause removes both loops. The marker exists only after onMapReady, so every position update
 * before then is skipped by its null check. A location of exactly (0, 0) is treated as having no
 * fix: it shows a GPS-offline toast and a zoomed-out camera.
 */
package com.talvarel.fit;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.TraccarTask;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavonix.jam.kesehatan.R;

public class LocationFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Kept across onCreateView calls, so a recreated view reuses the same inflated layout and its
     * map child.
     */
    View rootView = null;
    Marker marker = null;

    /**
     * One task object is reused by every periodic TraccarTask run.
     */
    APITaskObject taskObj = new APITaskObject(0);
    Handler readHandler = null;

    Handler showHandler = null;

    private static final int READ_INTERVAL = 30000;
    private static final int SHOW_INTERVAL = 10000;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_location, container, false);
        }

        MapFragment mapFragment = null;
        // getChildFragmentManager exists only from API 17. On older devices the map is never
        // looked up and onMapReady is never requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mapFragment = ((MapFragment) getChildFragmentManager().findFragmentById(R.id.map));
        }

        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        if (marker != null) {
            marker.setPosition(Global.location);
        }

        // A (0, 0) position counts as no GPS fix.
        if ((Global.location.latitude == 0) && (Global.location.longitude == 0)) {
            Toast.makeText(getActivity(), getActivity().getText(R.string.message_gps_offline), Toast.LENGTH_LONG).show();
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Lets callers refresh on demand. It repeats the offline check and moves the marker once the
     * map has created it.
     */
    public void syncState() {
        if ((Global.location.latitude == 0) && (Global.location.longitude == 0)) {
            Toast.makeText(getActivity(), getActivity().getText(R.string.message_gps_offline), Toast.LENGTH_LONG).show();
        }
        if ((marker != null) && (Global.location != null)) {
            marker.setPosition(Global.location);
        }
    }

    /**
     * Each loop is created only while its handler is null, so a second call does not schedule a
     * duplicate. Called from onResume on the main thread, both handlers post to that thread.
     */
    void setHandler() {

        if (readHandler == null) {
            readHandler = new Handler();
            readHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new TraccarTask(taskObj).go();
                    // Reposting after each run keeps a 30 s gap, and the first run also waits a
                    // full interval.
                    readHandler.postDelayed(this, READ_INTERVAL);
                }
            }, READ_INTERVAL);
        }

        if (showHandler == null) {
            showHandler = new Handler();
            showHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((marker != null) && (Global.location != null)) {
                                    marker.setPosition(Global.location);
                                }
                            }
                        });
                        // Rescheduled only while an activity is attached, so the loop ends once
                        // the fragment is detached.
                        showHandler.postDelayed(this, SHOW_INTERVAL);
                    }
                }
            }, SHOW_INTERVAL);
        }
    }

    void unsetHandler() {
        if (readHandler != null) {
            // A null token removes every pending runnable. Clearing the field lets the next
            // setHandler start a fresh loop.
            readHandler.removeCallbacksAndMessages(null);
            readHandler = null;
        }
        if (showHandler != null) {
            showHandler.removeCallbacksAndMessages(null);
            showHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setHandler();
    }

    @Override
    public void onPause() {
        unsetHandler();
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Add a marker at the current location and move the camera
        marker = googleMap.addMarker(new MarkerOptions().position(Global.location).title(Global.nama));
        // Zoom 17 frames a real fix closely. With no fix the map's minimum zoom is used instead.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(Global.location).zoom((Global.location.latitude == 0.0) && (Global.location.longitude == 0.0) ?
                        googleMap.getMinZoomLevel() :
                        17)
                .build()));
    }
}
