/*
 * Stand-in for Google Play services' SettingsClient: the device settings are taken to satisfy
 * every request, so the check succeeds.
 */
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;

public class SettingsClient {

    SettingsClient() {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return new Task<>(new LocationSettingsResponse());
    }
}
