// Stand-in for Google Play services' SupportMapFragment, written for this project.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment showing a plain placeholder where the map would be. Each view it creates gets a new
 * GoogleMap, available from getMap() once onCreateView has run (so in onActivityCreated).
 */
public class SupportMapFragment extends Fragment {
    private static final int PLACEHOLDER_COLOR = 0xFFE8E4DA;

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(PLACEHOLDER_COLOR);
        mMap = new GoogleMap(view);
        return view;
    }

    /**
     * Null until the fragment's view exists.
     */
    public final GoogleMap getMap() {
        return mMap;
    }
}
