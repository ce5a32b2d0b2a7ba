/*
 * Stand-in for Google Play services' LocationSettingsRequest: the location requests whose settings
 * SettingsClient checks. The check always passes, so the requests are not kept.
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
