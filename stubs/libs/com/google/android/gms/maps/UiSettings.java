/*
 * Stand-in for Google Play services' UiSettings: the map here draws no gestures, controls or
 * toolbar, so there is nothing to switch on or off.
 */
package com.google.android.gms.maps;

public class UiSettings {

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
