/*
 * Holds a thermostat row's views (name, up and down buttons, actual and setpoint text, mode,
 * state, progress bar, battery and icon) and its per-row state: the last setpoint report, scale,
 * target, current mode, state and setpoint type. It also keeps flags for which capability requests
 * were sent. A pending runnable is tracked next to the base get and set timeouts:
 * hasPendingUpdates counts it, and reset removes it from App.sHandler, clears the four request
 * flags and hides the progress bar.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.api.enums.ThermostatMode;
import com.telvilix.network.api.enums.ThermostatSetpointType;
import com.telvilix.network.api.enums.ThermostatState;

import org.json.JSONObject;

public final class ThermostatViewHolder extends BaseHAViewHolder {
    public final TextView mName;
    public final ImageButton mIncrease;
    public final ImageButton mDecrease;
    public final TextView mActual;
    public final TextView mSetpoint;
    public final TextView mMode;
    public final TextView mState;
    public final ProgressBar mProgress;
    public final ProgressBar mBatteryLevel;
    public final RelativeLayout mBatteryWrapper;
    public final ImageView mIcon;
    public JSONObject mSetpointReportData;
    public String mScale;
    /**
     * Posted on App.sHandler, which is the handler reset removes it from.
     */
    public Runnable mPendingRunnable;
    public int mTarget;
    public ThermostatState mTstatState;
    public ThermostatSetpointType mSetpointType;
    public ThermostatMode mTstatMode;
    /**
     * Volatile for cross-thread visibility. reset sets all four back to false, so a reused holder
     * starts with no capability request marked as sent.
     */
    public volatile boolean mFanModesSupportedRequested;
    public volatile boolean mModesSupportedRequested;
    public volatile boolean mSetpointsRequested;
    public volatile boolean mSetpointsSupportedRequested;

    public ThermostatViewHolder(View item, OnItemClickListener listener,
                                OnItemLongClickListener longListener) {
        super(item, listener, longListener);

        mBatteryLevel = item.findViewById(R.id.battery_level);
        mBatteryWrapper = item.findViewById(R.id.battery_wrapper);
        mIcon = item.findViewById(R.id.thermostat_icon);
        mName = item.findViewById(R.id.name);
        mIncrease = item.findViewById(R.id.buttonUp);
        mDecrease = item.findViewById(R.id.buttonDown);
        mActual = item.findViewById(R.id.actual);
        mSetpoint = item.findViewById(R.id.setpoint);
        mMode = item.findViewById(R.id.mode);
        mState = item.findViewById(R.id.state);
        mProgress = item.findViewById(R.id.progressBar);
    }

    @Override
    public boolean hasPendingUpdates() {
        // True if the base get or set timeout, or the thermostat's pending runnable, is still set.
        return super.hasPendingUpdates() || mPendingRunnable != null;
    }

    @Override
    public void reset() {
        super.reset();
        mFanModesSupportedRequested = false;
        mModesSupportedRequested = false;
        mSetpointsRequested = false;
        mSetpointsSupportedRequested = false;
        // Hides the progress bar so a reused row does not keep the previous binding's progress
        // indicator. mTarget, mScale and the mode, state and setpoint fields are not cleared.
        mProgress.setVisibility(View.GONE);
        // The runnable is removed, then nulled, so hasPendingUpdates returns false after reset.
        if (mPendingRunnable != null) {
            App.sHandler.removeCallbacks(mPendingRunnable);
            mPendingRunnable = null;
        }
    }
}
