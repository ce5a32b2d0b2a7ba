/*
 * Stand-in for Google Play services' LocationRequest: the wanted accuracy and update intervals.
 */
package com.google.android.gms.location;

/**
 * Setters store values unchecked, while the library rejects, for instance, unknown priorities.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority;
    private long mInterval;
    private long mFastestInterval;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }
}
