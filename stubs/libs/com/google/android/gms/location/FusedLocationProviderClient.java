/*
 * Stand-in for Google Play services' FusedLocationProviderClient: the device location is the
 * platform LocationManager's last known location (GPS provider, else network provider). A request
 * for updates delivers that location once on the looper given (the main looper when none is),
 * unless the callback has been removed by then; no fix means no delivery.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class FusedLocationProviderClient {
    // Shared, because callers get a new client for each call.
    private static final Set<LocationCallback> sCallbacks = new HashSet<>();

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context;
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    public Task<Location> getLastLocation() {
        return new Task<>(lastKnownLocation());
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        sCallbacks.add(callback);
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Location location = lastKnownLocation();
                if (location != null && sCallbacks.contains(callback)) {
                    callback.onLocationResult(new LocationResult(location));
                }
            }
        });
    }

    public void removeLocationUpdates(LocationCallback callback) {
        sCallbacks.remove(callback);
    }
}
