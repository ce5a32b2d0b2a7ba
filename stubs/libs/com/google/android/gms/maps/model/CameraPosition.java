/*
 * Stand-in for Google Play services' CameraPosition: the map camera's zoom level.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final float zoom;

    public CameraPosition(float zoom) {
        this.zoom = zoom;
    }
}
