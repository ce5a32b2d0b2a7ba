/*
 * Binds each lock row of a cursor to a LockViewHolder. It reads the node's name, reported state,
 * static, desired and command data columns, then shows a locked, unlocked, jammed or refreshing
 * status with a matching icon and checkbox, and a battery bar when a battery report exists. On a
 * holder's first bind while the socket is connected and online, it queues name, lock-state,
 * capability and battery requests spaced by the shared mMultiplier counter. Toggling the checkbox
 * records a desired state and sends the lock command or a demo update. Outside demo mode it also
 * arms a timeout runner, which the next changed state data cancels.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.LockViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.handlers.ZWave;
import com.telvilix.util.Demo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mMultiplier, mOnline, mRefreshing, mContext, mInflater, the listeners and the timing constants
 * are inherited, not declared in this class.
 */
public class LocksCursorAdapter extends HADeviceCursorAdapter<LockViewHolder> {
    /**
     * These labels are read by onBindViewHolder and the checkbox listener to fill the status line.
     */
    private String mJammed;
    private String mLock;
    private String mLocked;
    private String mLocking;
    private String mUnlocked;
    private String mUnlocking;

    public LocksCursorAdapter(Context context,
                              OnItemClickListener listener,
                              OnItemLongClickListener longListener) {
        super(context, listener, longListener);
        // Cache the strings used as result of the state
        mJammed = context.getString(R.string.jammed);
        mLock = context.getString(R.string.lock);
        mLocked = context.getString(R.string.locked);
        mLocking = context.getString(R.string.locking);
        mUnlocked = context.getString(R.string.unlocked);
        mUnlocking = context.getString(R.string.unlocking);
    }

    @Override
    public void onBindViewHolder(final LockViewHolder holder, Cursor cursor) {
        holder.mDeviceId = cursor.getString(cursor.getColumnIndex("device_id_fkey"));
        holder.mNodeId = cursor.getInt(cursor.getColumnIndex("_id"));
        final String friendlyName = cursor.getString(cursor.getColumnIndex("friendly_name"));
        final String stateData = cursor.getString(cursor.getColumnIndex("state_data"));
        final String staticStateData = cursor.getString(cursor.getColumnIndex("static_state_data"));
        final String desiredStateData = cursor.getString(cursor.getColumnIndex("desired_state_data"));
        final String commandData = cursor.getString(cursor.getColumnIndex("command_data"));
        // The string returned by verifyStateData is what gets parsed as JSON below and compared
        // with the holder's cached copy; empty static and desired columns become "{}" so
        // constructing a JSONObject from them does not throw.
        final String data = verifyStateData(stateData, holder, holder.mStatus);
        final String staticData = TextUtils.isEmpty(staticStateData) ? "{}" : staticStateData;
        final String desiredData = TextUtils.isEmpty(desiredStateData) ? "{}" : desiredStateData;
        // The counter is reset on each bind, and each queued request takes the next multiple of
        // COMMAND_SPACING_INTERVAL, e.g. lock state at 1x and command classes or battery at 2x, so
        // one node's requests go out one after another rather than together.
        mMultiplier = 0;
        // Setting mRefreshed first means later binds of this holder do not queue the same requests
        // again.
        if (!holder.mRefreshed && SharedWebSocket.isConnected() && mOnline) {
            holder.mRefreshed = true;
            // Request the node name
            Api.requestHelixZwaveDeviceName(holder.mDeviceId, holder.mNodeId);
            // Request the lock state
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Api.requestHelixZwaveDoorLockState(holder.mDeviceId, holder.mNodeId);
                }
            }, (++mMultiplier * COMMAND_SPACING_INTERVAL));
            // If the node's capabilities are unknown, request them
            if (TextUtils.isEmpty(commandData)) {
                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveNodeCommandClasses(holder.mDeviceId, holder.mNodeId);
                    }
                }, (++mMultiplier * COMMAND_SPACING_INTERVAL));
            }
            // Check our capabilities for battery support
            else if (commandData.contains("battery")) {
                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveBatteryLevel(holder.mDeviceId, holder.mNodeId);
                    }
                }, (++mMultiplier * COMMAND_SPACING_INTERVAL));
            }
        }
        // With no friendly name and node id 7, the title becomes the lock label followed by " 7".
        String title = TextUtils.isEmpty(friendlyName)
                ? mLock + " " + String.valueOf(holder.mNodeId)
                : friendlyName;
        holder.mName.setText(title);
        // The checkbox's enabled state is set before the unchanged-data check, so it follows
        // connection changes even when the bind stops early.
        holder.mState.setEnabled(SharedWebSocket.isConnected() && mOnline);
        // Skip the rebind if the state data has not changed
        if (TextUtils.isEmpty(holder.mStateData)) {
            holder.mStateData = data;
        } else if (data.equals(holder.mStateData)) {
            return;
        } else {
            holder.mStateData = data;
        }
        // The listener is detached so the setChecked calls below do not fire onCheckedChanged and
        // send a lock command; setListeners reattaches it afterwards.
        holder.mState.setOnCheckedChangeListener(null);
        // Parse the state data as JSON to handle several different flavors of responses
        try {
            JSONObject jObjectData = new JSONObject(data);
            JSONObject jObjectStaticData = new JSONObject(staticData);
            // Capabilities are found by substring checks on the raw command data text, not by
            // parsing it.
            if (!TextUtils.isEmpty(commandData)) {
                if (commandData.contains("doorLockLogging")) {
                    holder.mSupportsLogs = true;
                    // lets ask for it once!
                    if (!holder.mDoorLockLoggingSupportedRequested
                            && !jObjectStaticData.has("doorLockLoggingRecordsSupportedReport")
                            && SharedWebSocket.isConnected() && mOnline) {
                        // The counter continues from the refresh block: if the refresh block
                        // queued two requests, this one waits 3x the interval, and if that block
                        // was skipped it waits 1x.
                        holder.mDoorLockLoggingSupportedRequested = true;
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveDoorLockLogMaxCount(holder.mDeviceId, holder.mNodeId);
                            }
                        }, (++mMultiplier * COMMAND_SPACING_INTERVAL));
                    }
                } else {
                    holder.mSupportsLogs = false;
                }

                if (commandData.contains("userCode")) {
                    holder.mSupportsUsers = true;
                    // lets ask for it once!
                    if (!holder.mUserCodesSupportedRequested
                            && !jObjectStaticData.has("usersNumberReport")
                            && SharedWebSocket.isConnected() && mOnline) {
                        holder.mUserCodesSupportedRequested = true;
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveDeviceUsersCount(holder.mDeviceId, holder.mNodeId);
                            }
                        }, (++mMultiplier * COMMAND_SPACING_INTERVAL));
                    }
                } else {
                    holder.mSupportsUsers = false;
                }
            }
            // Set the default status
            holder.mStatus.setText(mRefreshing);
            holder.mStatus.setTextColor(holder.mStatusColors);
            holder.mIcon.setImageResource(R.drawable.ic_lock_unlocked);
            holder.mState.setChecked(false);
            // If there is a desired lock operation report, use that instead of
            // the node's state
            JSONObject jObjectDesiredData = new JSONObject(desiredData);
            JSONObject jObjValue = null;
            if (jObjectDesiredData.has("doorLockOperationReport")) {
                jObjValue = jObjectDesiredData.optJSONObject("doorLockOperationReport");
            } else if (jObjectData.has("doorLockOperationReport")) {
                jObjValue = jObjectData.optJSONObject("doorLockOperationReport");
            }
            if (jObjValue != null) {
                // optString yields an empty string when the key is missing, which leads to the
                // refreshing branch.
                String lockState = jObjValue.optString("currentDoorLockMode");
                // Without a lock mode the state is still unknown
                if (TextUtils.isEmpty(lockState)) {
                    holder.mStatus.setText(mRefreshing);
                    holder.mIcon.setImageResource(R.drawable.ic_lock_unlocked);
                    holder.mState.setChecked(false);
                } else {
                    holder.mState.setEnabled(SharedWebSocket.isConnected() && mOnline);
                    // Modes are compared case-insensitively; any value other than the three
                    // checked keeps the defaults. For "jammed" only the text and its colour
                    // change, so the icon stays unlocked and the box unchecked.
                    if (lockState.equalsIgnoreCase("secured")) {
                        holder.mStatus.setText(mLocked);
                        holder.mIcon.setImageResource(R.drawable.ic_lock_locked);
                        holder.mState.setChecked(true);
                    } else if (lockState.equalsIgnoreCase("unsecured")) {
                        holder.mStatus.setText(mUnlocked);
                        holder.mIcon.setImageResource(R.drawable.ic_lock_unlocked);
                        holder.mState.setChecked(false);
                    } else if (lockState.equalsIgnoreCase("jammed")) {
                        holder.mStatus.setText(mJammed);
                        holder.mStatus.setTextColor(
                                ContextCompat.getColor(mContext, android.R.color.holo_red_light)
                        );
                    }
                }
            }
            // Get lock battery stats
            if (jObjectData.has("batteryReport")) {
                holder.mBatteryWrapper.setVisibility(View.VISIBLE);
                JSONObject jObjBattery = jObjectData.optJSONObject("batteryReport");
                // The level is clamped to 0..100, and a missing level counts as 50: 120 becomes
                // 100, -5 becomes 0, and no batteryLevel key shows 50 with the green bar.
                int value = Math.max(0, Math.min(jObjBattery.optInt("batteryLevel", 50), 100));
                Drawable progressDrawable;
                // Thresholds: 19 is red, 35 is orange, 50 and above is green.
                if (value < 20) {
                    progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red);
                } else if (value < 50) {
                    progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_orange);
                } else {
                    progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_green);
                }
                holder.mBatteryLevel.setProgressDrawable(progressDrawable);
                holder.mBatteryLevel.setProgress(value);
            } else {
                holder.mBatteryWrapper.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A parse error skips the rest of rendering, but the timeout cancel, listener setup
            // and error check below still run.
            e.printStackTrace();
        }
        // Cancel any pending set-state timeout now that new state data has arrived
        if (holder.mSetTimeoutRunner != null) {
            App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
            holder.mSetTimeoutRunner = null;
        }
        // Listeners are attached only after every programmatic setChecked above, so those calls
        // did not trigger commands.
        setListeners(holder);
        // Check for error data
        String errorData = cursor.getString(cursor.getColumnIndex("error_data"));
        // The error check runs last, after the status text has been set.
        verifyNoErrorData(errorData, holder, holder.mStatus);
    }

    @Override
    public LockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_lock, parent, false);
        return new LockViewHolder(v, mListener, mLongListener);
    }

    /**
     * The payload has the same shape the bind reads back from desired data, e.g.
     * {"commandClass":"doorLock","command":"doorLockOperationReport","data":{"currentDoorLockMode":"secured"}}
     * for a lock request.
     */
    private void setDesiredState(String deviceId, int nodeId, boolean lockState) {
        JSONObject jObj = new JSONObject();
        JSONObject jObjData = new JSONObject();
        try {
            jObj.put("commandClass", "doorLock");
            jObj.put("command", "doorLockOperationReport");
            jObjData.put("currentDoorLockMode", lockState ? "secured" : "unsecured");
            jObj.put("data", jObjData);
            ZWave.processCompoundDesiredState(mContext, deviceId, nodeId, jObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners(final LockViewHolder holder) {
        // This fires only on user toggles, because the bind clears the listener before setting the
        // checkbox.
        holder.mState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If the check box is on, the state can only be locked
                if (isChecked) {
                    holder.mStatus.setText(mLocking);
                } else {
                    holder.mStatus.setText(mUnlocking);
                }
                // Update our desired state (tells ha that we intend to do this)
                setDesiredState(holder.mDeviceId, holder.mNodeId, isChecked);
                // In demo mode no network request is sent and no timeout is armed.
                if (App.sDemoMode) {
                    // Send updates for demo mode
                    Demo.updateLockState(mContext, holder.mNodeId, isChecked);
                } else {
                    // Send the actual state change message
                    Api.requestHelixZwaveDoorLockStateChange(holder.mDeviceId,
                            holder.mNodeId, isChecked);
                    // Fire the timer that will abort the request after a moderate amount of time
                    if (holder.mSetTimeoutRunner != null) {
                        // An earlier timer is removed first, so only the timeout of the latest
                        // toggle can fire.
                        App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
                        holder.mSetTimeoutRunner = null;
                    }
                    holder.mSetTimeoutRunner = new TimeoutRunner(holder, holder.mStatus);
                    // The runner is kept on the holder so a bind with changed state data can
                    // cancel it.
                    App.sHandler.postDelayed(holder.mSetTimeoutRunner, TIMEOUT_PERIOD);
                }
            }
        });
    }
}
