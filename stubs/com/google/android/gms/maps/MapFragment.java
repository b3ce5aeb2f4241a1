// Stand-in for the Maps SDK's MapFragment: its view is a TextView that GoogleMap writes to.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One view for the fragment's life, as the map it shows stays the same. A host that keeps
        // its layout keeps this view without asking for it again, so the markers go whenever the
        // view leaves the window, not with the fragment's view.
        if (map.view == null) {
            map.view = new TextView(getActivity());
            map.view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {}

                @Override
                public void onViewDetachedFromWindow(View view) {
                    map.markers.clear();
                }
            });
        }
        map.render();
        return map.view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
