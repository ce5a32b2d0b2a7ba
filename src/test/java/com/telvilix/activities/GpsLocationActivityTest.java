package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.fragments.panels.Screens;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.HelixPanelState;
import com.telvilix.standin.State;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class GpsLocationActivityTest {

    /** "Use this device's location" moves the marker to the phone's fix, and Save gives it to the panel. */
    @Test
    public void savesThePhonesLocationAsThePanels() {
        Activity main = Screens.open("Home");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7411);
        fix.setLongitude(-74.0018);
        fix.setAccuracy(8);
        // Sets the fix as the last known GPS location on the shadow location manager, so the app
        // can read it without a live provider.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Activity map = openMap(main);
        // The camera first centres on the panel's stored coordinates, not on the phone's fix, and
        // Save stays disabled until a new place is picked.
        Screens.expect(map, "Camera 40.735700, -74.172400");
        assertFalse(map.findViewById(R.id.save_location).isEnabled());

        Finger.tap(map, map.getString(R.string.gps_use_device_location));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        // the user allows the location in the system's dialog
        ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Screens.expect(map, "Camera 40.741100, -74.001800");
        assertTrue(Host.runUntil(() -> map.findViewById(R.id.save_location).isEnabled(), 5000));

        Finger.tap(map, map.getString(R.string.gps_save_location));
        assertEquals("Location updated", ShadowToast.getTextOfLatestToast());
        HelixPanelState panel = CloudServer.state().helix(State.HELIX_ID);
        // The longitude is negative, so adding 74.0018 gives its distance from -74.0018. Both
        // coordinates must match within 1e-6 once the map screen is finishing.
        assertTrue(Host.runUntil(() -> map.isFinishing() && Math.abs(panel.latitude - 40.7411) < 1e-6
                && Math.abs(panel.longitude + 74.0018) < 1e-6, 5000));
        Screens.expect(main, "40.741100, -74.001800");
    }

    /** In demo mode a tap on the map places the panel there, kept on the phone. */
    @Test
    public void theDemoPanelsLocationIsSavedOnThePhone() throws Exception {
        Activity main = Screens.demo();
        Activity map = openMap(main);
        Screens.expect(map, "Camera 39.833333, -98.585522");
        // The map's click listener and the activity's map are private fields, so reflection reads
        // them to fire a click at a chosen point.
        Field click = GoogleMap.class.getDeclaredField("mOnMapClickListener");
        click.setAccessible(true);
        Field mapField = GpsLocationActivity.class.getDeclaredField("mMap");
        mapField.setAccessible(true);
        ((GoogleMap.OnMapClickListener) click.get(mapField.get(map))).onMapClick(new LatLng(38.6270, -90.1994));
        assertTrue(Host.runUntil(() -> map.findViewById(R.id.save_location).isEnabled(), 5000));
        Finger.tap(map, map.getString(R.string.gps_save_location));
        assertEquals("Location updated", ShadowToast.getTextOfLatestToast());
        assertTrue(map.isFinishing());
        Screens.expect(main, "38.627000, -90.199400");
    }

    /**
     * Opens the settings page of the main screen, taps the Panel Location row and returns the
     * activity that the tap starts.
     */
    private static Activity openMap(Activity main) {
        Screens.nav(main, R.id.view_settings);
        Finger.tap(main, "Panel Location");
        return Host.next(main);
    }
}
