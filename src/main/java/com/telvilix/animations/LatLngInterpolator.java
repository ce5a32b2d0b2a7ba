package com.telvilix.animations;

import com.google.android.gms.maps.model.LatLng;

/**
 * Computes a position between two map coordinates, for animating a marker.
 */
public interface LatLngInterpolator {

    /**
     * @param fraction 0 gives a, 1 gives b
     */
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Straight-line interpolation of latitude and longitude. It does not wrap across the 180th
     * meridian, which is fine for the short moves it is used for.
     */
    class Linear implements LatLngInterpolator {

        public Linear() { }

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
