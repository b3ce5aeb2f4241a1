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
        // One view for the fragment's life, as the map it shows stays the same.
        if (map.view == null)
            map.view = new TextView(getActivity());
        map.render();
        return map.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A map's markers go with its view; the text view itself stays in the host's layout.
        map.markers.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
