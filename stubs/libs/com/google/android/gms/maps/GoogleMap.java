/*
 * Stand-in for Google Play services' GoogleMap: keeps its markers and camera in memory and writes
 * them as text into SupportMapFragment's view. Camera moves take effect at once; the camera-idle
 * listener is then called on the main looper. The marker-drag and map-click listeners are kept for
 * whoever plays the user's gestures, as nothing here draws a map to touch.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom;
    private TextView mView;

    OnMarkerDragListener mOnMarkerDragListener;
    OnMapClickListener mOnMapClickListener;
    OnCameraIdleListener mOnCameraIdleListener;

    private final Runnable mShow = new Runnable() {
        @Override
        public void run() {
            if (mView == null) {
                return;
            }
            StringBuilder text = new StringBuilder(String.format(Locale.US, "Camera %.6f, %.6f zoom %.2f",
                    mTarget.latitude, mTarget.longitude, mZoom));
            for (Marker marker : mMarkers) {
                text.append('\n').append(marker);
            }
            mView.setText(text);
        }
    };

    private final Runnable mCameraIdle = new Runnable() {
        @Override
        public void run() {
            if (mOnCameraIdleListener != null) {
                mOnCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap() {
    }

    void setView(TextView view) {
        mView = view;
        mShow.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mShow);
        mMarkers.add(marker);
        mShow.run();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        mTarget = update.mTarget;
        mZoom = update.mZoom;
        mShow.run();
        mHandler.removeCallbacks(mCameraIdle);
        mHandler.post(mCameraIdle);
    }

    public void stopAnimation() {
        // Camera moves finish at once, so none is ever in progress.
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(mZoom);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // There is no drawn map to put the my-location dot on.
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
