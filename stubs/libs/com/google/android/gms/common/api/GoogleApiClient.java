/*
 * Stand-in for Google Play services' GoogleApiClient: connecting always succeeds, and onConnected
 * is called on the main looper once connect() has returned.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connecting here involves no Play services: connect() only posts a task that marks the client
 * connected and calls the registered onConnected callbacks.
 */
public class GoogleApiClient {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> mCallbacks;
    private boolean mConnecting;
    private boolean mConnected;

    private final Runnable mConnect = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        mCallbacks = callbacks;
    }

    public void connect() {
        mConnecting = true;
        mHandler.post(mConnect);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnect);
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        // Connecting never fails here, so failure listeners are not kept.
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * build() here accepts a builder with no API added, whereas the library's build() throws
         * an IllegalStateException until addApi has been called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks);
        }
    }
}
