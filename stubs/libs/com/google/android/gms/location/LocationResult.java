/*
 * Stand-in for Google Play services' LocationResult: a delivered fix.
 */
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private final Location mLocation;

    LocationResult(Location location) {
        mLocation = location;
    }

    public Location getLastLocation() {
        return mLocation;
    }
}
