// Stand-in for Google's maps SDK (play-services-maps is served, but its map runs only through Google Play
// services, which nothing here has): the fragment that holds the map, whose view is a plain panel.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.createPanel(inflater.getContext());
    }

    /** Calls back on the main thread once the map's panel has been laid out. */
    public void getMapAsync(OnMapReadyCallback callback) {
        map.getMapAsync(callback);
    }
}
