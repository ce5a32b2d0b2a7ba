/*
 * Stand-in for Google Play services' Marker: a marker held in its map's marker list; each change
 * runs the map's refresh so the map's view shows it.
 */
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.Locale;

public class Marker {
    private final List<Marker> mMarkers;
    private final Runnable mOnChange;
    private final boolean mDraggable;
    private LatLng mPosition;

    public Marker(MarkerOptions options, List<Marker> markers, Runnable onChange) {
        mPosition = options.mPosition;
        mDraggable = options.mDraggable;
        mMarkers = markers;
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public void remove() {
        mMarkers.remove(this);
        mOnChange.run();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Marker %.6f, %.6f%s", mPosition.latitude, mPosition.longitude,
                mDraggable ? " (draggable)" : "");
    }
}
