/*
 * Lets the user choose and save the location of one device on a map. Loader 0 supplies the stored
 * coordinates and loader 1 the device's online flag. The stored point, a map tap, a marker drag or
 * fused location fixes all write into mPanelLocation, which centerMapOnPanel shows and
 * checkEntries compares against the loaded originals. Save and cancel are enabled only while that
 * point differs from the original, and save also needs a connected socket and an online device.
 * Using the device's own position runs reminder dialog, permission, settings check, client
 * connection, then updates delivered to mCallback; saving writes the point locally, sends it
 * unless in demo mode, and closes the screen.
 */
package com.telvilix.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Property;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.animations.LatLngInterpolator;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;

import java.util.Locale;

public class GpsLocationActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener,
        Animator.AnimatorListener {

    /**
     * The request codes route results back: 1002 reaches onActivityResult after the settings
     * resolution dialog, 1001 reaches onRequestPermissionsResult.
     */
    private static final int CHECK_SETTINGS_REQUEST_CODE = 1002;
    private static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * The device id is also kept in saved state under "device_id"; onCreate prefers the intent
     * extra when both exist.
     */
    public static final String EXTRA_DEVICE_ID = "extra_device_id";
    /**
     * Built once in onCreate and used both for the settings check and for the update request, so
     * the check covers exactly what the updates ask for.
     */
    private LocationRequest mRequest;
    private GoogleApiClient mGoogleApiClient;
    private String mDeviceId;
    private boolean mHasPermission;
    private GoogleMap mMap;
    private LatLngInterpolator mInterpolator = new LatLngInterpolator.Linear();
    /**
     * The running marker animation, reset to null when it ends or is cancelled.
     */
    private Animator mAnimator;
    private Marker mMarker;
    /**
     * The point being edited. Its provider string tags the source: "SERVER" for the stored value,
     * "HIDE" when nothing is stored and no marker should be drawn, "USER" after a map tap, or the
     * provider of a fused fix. It starts without accuracy, so the first fix that has one is taken.
     */
    private Location mPanelLocation = new Location("SERVER");
    /**
     * True only from confirming the reminder dialog until a tap, drag, cancel or failure; while
     * false, incoming fixes no longer move the point.
     */
    private boolean mUseMyLocation;
    private Button mCancel;
    private Button mSaveLocation;
    /**
     * Stored coordinates as six-decimal strings; checkEntries compares text, so differences beyond
     * the sixth decimal don't count as a change.
     */
    private String mLatitudeOriginal;
    private String mLongitudeOriginal;
    private boolean mOnline;
    /**
     * Zoom used by centerMapOnPanel: 18 for a real point, 3.25 for the no-location view, otherwise
     * whatever the user last left the camera at.
     */
    private float mZoom;
    private LocationCallback mCallback = new LocationCallback() {
        @Override
        @SuppressLint("MissingPermission")
        public void onLocationResult(LocationResult result) {
            Location location = result.getLastLocation();
            if (location == null) return;
            if (mUseMyLocation) {
                // A fix less accurate than the current one is ignored
                if (mPanelLocation.hasAccuracy() && location.hasAccuracy()) {
                    // Equal accuracy is still accepted: with a current 10 m, a new 15 m fix is
                    // dropped while 8 m or 10 m replaces it.
                    if (!(location.getAccuracy() <= mPanelLocation.getAccuracy()))
                        return;
                    mPanelLocation = location;
                    mZoom = 18;
                    centerMapOnPanel();
                } else if (location.hasAccuracy() || !mPanelLocation.hasAccuracy() && !location.hasAccuracy()) {
                    mPanelLocation = location;
                    mZoom = 18;
                    centerMapOnPanel();
                }
                // Also reached when neither branch took the fix, so the buttons then reflect the
                // unchanged point.
                boolean entriesChanged = checkEntries();
                mSaveLocation.setEnabled(entriesChanged && SharedWebSocket.isConnected() && mOnline);
                mCancel.setEnabled(entriesChanged);
            }
            // Turns on the map's my-location layer once fixes are arriving and permission is held.
            if (mMap != null && mHasPermission)
                mMap.setMyLocationEnabled(true);
        }
    };

    /**
     * Moves the existing marker to finalPosition over 1500 ms instead of jumping. The Property
     * reaches the marker's position through its getter and setter, and the evaluator hands each
     * fraction to mInterpolator. A running animation is cancelled first so two never drive the
     * marker at once. Because this activity listens, the buttons turn off at start and are
     * re-evaluated at the end. mMarker must be non-null.
     */
    private void animateMarkerTo(LatLng finalPosition) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return mInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        if (mAnimator != null && mAnimator.isRunning())
            mAnimator.cancel();
        mAnimator = ObjectAnimator.ofObject(mMarker, property, typeEvaluator, finalPosition);
        mAnimator.setDuration(1500);
        mAnimator.addListener(this);
        mAnimator.start();
    }

    /**
     * Adds the draggable marker on the first call and animates it on later ones, then moves the
     * camera to the point at mZoom; with provider "HIDE" only the camera moves. Does nothing until
     * the map is ready, which is why onMapReady calls it again.
     */
    private void centerMapOnPanel() {
        if (mPanelLocation != null && mMap != null) {
            mMap.stopAnimation();
            LatLng latLng = new LatLng(mPanelLocation.getLatitude(), mPanelLocation.getLongitude());
            String provider = mPanelLocation.getProvider();
            if (!TextUtils.isEmpty(provider) && !provider.equals("HIDE")) {
                if (mMarker == null)
                    mMarker = mMap.addMarker(new MarkerOptions().position(latLng).draggable(true));
                else
                    animateMarkerTo(latLng);
            }
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mZoom));
        }
    }

    /**
     * Tells whether mPanelLocation is a usable point that differs from the stored one; the result
     * drives the save and cancel buttons. Latitude must lie in -85..85 and longitude in -180..180,
     * and a zero in either coordinate counts as unset and yields false.
     */
    private boolean checkEntries() {
        double latitude = mPanelLocation.getLatitude();
        double longitude = mPanelLocation.getLongitude();
        if (!(latitude != 0 && longitude != 0 && latitude >= -85 && latitude <= 85 && longitude >= -180 && longitude <= 180))
            return false;
        // Example: a stored 40.1234561 formats as "40.123456"; a new 40.1234564 gives the same
        // text and counts as unchanged, while 40.1234570 gives "40.123457" and counts as changed.
        // Both sides use the same locale, so the comparison holds where the decimal separator is a
        // comma.
        String newLatitude = String.format(Locale.getDefault(), "%.6f", latitude);
        String newLongitude = String.format(Locale.getDefault(), "%.6f", longitude);
        if (!newLatitude.equals(mLatitudeOriginal) || !newLongitude.equals(mLongitudeOriginal))
            return true;
        else
            return false;
    }

    /**
     * Builds the client once and connects only if it is neither connecting nor connected, so
     * repeated calls don't start a second connection; onConnected continues the flow.
     */
    private void connectGoogleClient() {
        if (mGoogleApiClient == null)
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
    }

    /**
     * Asks Play Services whether the device's location settings satisfy mRequest. On success it
     * re-reads the permission and connects; when the settings can be changed it shows the system
     * resolution dialog; when they can't, the user is told location is unavailable.
     */
    private void maybeAdjustSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                mHasPermission = ActivityCompat.checkSelfPermission(GpsLocationActivity.this, Manifest.permission
                        .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (mHasPermission)
                    connectGoogleClient();
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        showNotAvailableToast();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException reason = (ResolvableApiException) e;
                            // The user's answer comes back to onActivityResult under
                            // CHECK_SETTINGS_REQUEST_CODE.
                            reason.startResolutionForResult(GpsLocationActivity.this, CHECK_SETTINGS_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException e1) {
                        }
                        break;
                }
            }
        });
    }

    /**
     * Entry of the use-my-location flow: permission first, then settings, then connection.
     */
    private void maybeGetLocation() {
        if (mHasPermission)
            maybeAdjustSettings();
        else
            maybeGetPermission();
    }

    /**
     * When the system says an explanation is due, the rationale dialog comes before the permission
     * prompt; otherwise the prompt appears directly.
     */
    private void maybeGetPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            showRationale();
        else
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHECK_SETTINGS_REQUEST_CODE:
                // Accepting re-runs the settings check, which now succeeds and connects; declining
                // ends the flow and clears mUseMyLocation.
                if (resultCode == RESULT_OK)
                    maybeAdjustSettings();
                else
                    showNotAvailableToast();
                break;
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Only drops the reference; the buttons are handled in onAnimationEnd.
        mAnimator = null;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        mAnimator = null;
        // The marker now rests at its target, so the buttons reflect the final point.
        boolean entriesChanged = checkEntries();
        mSaveLocation.setEnabled(entriesChanged && SharedWebSocket.isConnected() && mOnline);
        mCancel.setEnabled(entriesChanged);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // Buttons stay off while the marker moves so a save can't read a position mid-animation.
        mSaveLocation.setEnabled(false);
        mCancel.setEnabled(false);
    }

    @Override
    public void onCameraIdle() {
        // Keeps the user's zoom so the next centerMapOnPanel doesn't reset it.
        mZoom = mMap.getCameraPosition().zoom;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_location:
                // Using the device's position starts with a confirmation dialog.
                showReminder();
                break;
            case R.id.save_location:
                if (SharedWebSocket.isConnected() && mOnline) {
                    // Updates stop first so a late fix can't move the marker while it is being
                    // saved.
                    stopUpdatingLocation();
                    sendNewLocation();
                }
                break;
            case R.id.cancel_save:
                // Drops the edit and reloads the stored coordinates; loader 0 was destroyed after
                // its first result, so restartLoader creates it again and onLoadFinished puts the
                // marker back on the original point.
                mUseMyLocation = false;
                mSaveLocation.setEnabled(false);
                mCancel.setEnabled(false);
                getSupportLoaderManager().restartLoader(0, null, this);
                break;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle bundle) {
        // The last known location only decides whether to show the my-location layer early; the
        // point itself comes from the continuous updates requested below through mCallback.
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
        Task<Location> task = client.getLastLocation();
        task.addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null && mMap != null && mHasPermission)
                    mMap.setMyLocationEnabled(true);
            }
        });
        client.requestLocationUpdates(mRequest, mCallback, null);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        showNotAvailableToast();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection ends updates and leaves use-my-location mode.
        stopUpdatingLocation();
        showNotAvailableToast();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_location);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_DEVICE_ID))
            mDeviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
        else if (savedInstanceState != null && savedInstanceState.containsKey("device_id"))
            mDeviceId = savedInstanceState.getString("device_id");
        // High accuracy, a fix about every 2 s and never faster than every 1 s.
        mRequest = new LocationRequest();
        mRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mRequest.setInterval(2000);
        mRequest.setFastestInterval(1000);
        // Loader 1 watches the device's online flag and stays active, so each change re-evaluates
        // the buttons; loader 0 loads the stored coordinates once.
        getSupportLoaderManager().initLoader(1, null, this);
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        // Keeps the map fragment across configuration changes.
        fragment.setRetainInstance(true);
        mCancel = findViewById(R.id.cancel_save);
        mSaveLocation = findViewById(R.id.save_location);
        getSupportLoaderManager().initLoader(0, null, this);
        // Whether the map or loader 0 arrives first, both end in centerMapOnPanel, so the map ends
        // up showing the loaded point.
        fragment.getMapAsync(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Loader 0 reads the stored latitude and longitude; any other id reads the online flag.
        // Both address the row by appending mDeviceId to the table URI.
        if (loaderId == 0) {
            return new CursorLoader(this, Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                    new String[] {"latitude", "longitude"}, null, null, null);
        } else {
            return new CursorLoader(this, Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[] {"A.online"}, null, null, null);
        }
    }

    @Override
    public void onDestroy() {
        // Updates end and callbacks are removed so no further connection events reach the
        // destroyed activity.
        stopUpdatingLocation();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // An empty or closed cursor is ignored and the previous state stays.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            if (cursorLoader.getId() == 0) {
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                // A valid stored point becomes both the editing point and the original
                // checkEntries compares with, so the buttons start off.
                if (latitude != 0 && longitude != 0 && (latitude >= -85 && latitude <= 85 && longitude >= -180 && longitude <= 180)) {
                    mZoom = 18;
                    mPanelLocation.setLatitude(latitude);
                    mPanelLocation.setLongitude(longitude);
                    mPanelLocation.setProvider("SERVER");
                    mLatitudeOriginal = String.format(Locale.getDefault(), "%.6f", latitude);
                    mLongitudeOriginal = String.format(Locale.getDefault(), "%.6f", longitude);
                    if (mMarker != null)
                        animateMarkerTo(new LatLng(latitude, longitude));
                } else if (latitude == 0 && longitude == 0) {
                    // No stored location: show the whole map area without a marker
                    mPanelLocation.setLatitude(39.833333);
                    mPanelLocation.setLongitude(-98.585522);
                    mPanelLocation.setProvider("HIDE");
                    mZoom = 3.25f;
                    if (mMarker != null) {
                        mMarker.remove();
                        mMarker = null;
                    }
                }
                // A stored point that fails both tests, such as latitude 86 with longitude 10,
                // leaves mPanelLocation unchanged before recentering.
                centerMapOnPanel();
                // Destroyed after one result so later changes to the row don't pull the marker
                // back; cancel recreates it.
                getSupportLoaderManager().destroyLoader(0);
            } else {
                // Runs on each change of the online flag; without a marker there is nothing to
                // save, so both buttons stay off.
                mOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                boolean entriesChanged = mMarker != null && checkEntries();
                mSaveLocation.setEnabled(entriesChanged && SharedWebSocket.isConnected() && mOnline);
                mCancel.setEnabled(entriesChanged);
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap ends use-my-location mode so later fixes don't override the chosen point.
        mUseMyLocation = false;
        mPanelLocation.setLatitude(latLng.latitude);
        mPanelLocation.setLongitude(latLng.longitude);
        mPanelLocation.setProvider("USER");
        // A new marker appears without animation, so the buttons are set here; a moved marker gets
        // them from onAnimationEnd.
        if (mMarker == null) {
            mMarker = mMap.addMarker(new MarkerOptions().position(latLng).draggable(true));
            boolean entriesChanged = checkEntries();
            mSaveLocation.setEnabled(entriesChanged && SharedWebSocket.isConnected() && mOnline);
            mCancel.setEnabled(entriesChanged);

        } else
            animateMarkerTo(latLng);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {
        // Registers this activity for drags, taps and camera idle, turns off rotation and tilt,
        // then shows whatever point is already known.
        mMap = googleMap;
        mMap.setOnMarkerDragListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnCameraIdleListener(this);
        UiSettings settings = mMap.getUiSettings();
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomControlsEnabled(true);
        settings.setMapToolbarEnabled(false);
        centerMapOnPanel();
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        LatLng position = marker.getPosition();
        // During the drag mPanelLocation still holds the pre-drag point; it is replaced only in
        // onMarkerDragEnd.
        boolean entriesChanged = checkEntries();
        mSaveLocation.setEnabled(entriesChanged && SharedWebSocket.isConnected() && mOnline);
        mCancel.setEnabled(entriesChanged);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onMarkerDragEnd(Marker marker) {
        LatLng position = marker.getPosition();
        // The drop position becomes the editing point; the provider tag keeps its previous value.
        mPanelLocation.setLatitude(position.latitude);
        mPanelLocation.setLongitude(position.longitude);
        boolean entriesChanged = checkEntries();
        mSaveLocation.setEnabled(entriesChanged && SharedWebSocket.isConnected() && mOnline);
        mCancel.setEnabled(entriesChanged);
        // Recentering also animates the marker to its own position, which again turns the buttons
        // off and then re-evaluates them.
        centerMapOnPanel();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onMarkerDragStart(Marker marker) {
        // Dragging ends use-my-location mode and locks the buttons until the drop.
        mUseMyLocation = false;
        mSaveLocation.setEnabled(false);
        mCancel.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An interrupted request can arrive with empty arrays, and then nothing happens.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int result = grantResults[i];
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            mHasPermission = true;
                            maybeAdjustSettings();
                        } else {
                            showNotAvailableToast();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume because the permission can change in system settings while the
        // activity is in the background; the map layer follows it.
        mHasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (mMap != null)
            mMap.setMyLocationEnabled(mHasPermission);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets onCreate restore the device when the intent lacks the extra.
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    private void sendNewLocation() {
        // Buttons lock first so a second tap can't send twice.
        mSaveLocation.setEnabled(false);
        mCancel.setEnabled(false);
        // The position comes from the marker, not mPanelLocation, so a marker must exist here.
        final LatLng latLng = mMarker.getPosition();
        ContentValues values = new ContentValues();
        values.put("latitude", latLng.latitude);
        values.put("longitude", latLng.longitude);
        // The local row is written first, in demo mode as well.
        getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values, null, null);

        // In demo mode, finish the activity right away
        if (App.sDemoMode) {
            Toast.makeText(this, R.string.location_updated, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Without a socket the local row is already updated but nothing is sent, the screen stays
        // open and the buttons stay off.
        if (SharedWebSocket.isConnected()) {
            Api.requestHelixLocationUpdate(mDeviceId, latLng.latitude, latLng.longitude);
            Toast.makeText(this, R.string.location_updated, Toast.LENGTH_LONG).show();
            // Shortly after, ask for the stored location and close
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Api.requestHelixLocation(mDeviceId);
                    finish();
                }
            }, 250);
        } else
            Toast.makeText(this, R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
    }

    /**
     * Failure paths of the location flow call this, which also leaves use-my-location mode.
     */
    private void showNotAvailableToast() {
        Toast.makeText(this, R.string.device_location_unavailable, Toast.LENGTH_LONG).show();
        mUseMyLocation = false;
    }

    /**
     * Not cancelable, so the user must choose: allow repeats the permission request, cancel ends
     * the flow.
     */
    private void showRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.pref_helix_location_title);
        builder.setMessage(R.string.use_device_description);
        builder.setPositiveButton(R.string.use_device_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(GpsLocationActivity.this, new String[] {Manifest
                        .permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNotAvailableToast();
            }
        });
        builder.show();
    }

    /**
     * Confirming turns on use-my-location mode and starts the flow; cancel only closes the dialog.
     */
    private void showReminder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.pref_helix_location_title);
        builder.setMessage(R.string.location_reminder);
        builder.setPositiveButton(R.string.location_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUseMyLocation = true;
                maybeGetLocation();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Does nothing when the client isn't connected, so onDestroy and save can call it
     * unconditionally; after disconnecting, the next use-my-location run reconnects through
     * connectGoogleClient.
     */
    private void stopUpdatingLocation() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
            client.removeLocationUpdates(mCallback);
            mGoogleApiClient.disconnect();
        }
    }
}
