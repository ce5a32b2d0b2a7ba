/*
 * Stand-in for Google Play services' MarkerOptions: how GoogleMap.addMarker makes a marker.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng mPosition;
    boolean mDraggable;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }
}
