/*
 * Binds Z-Wave light rows from a cursor into on/off or dimmer views. A row gets the dimmer layout
 * when its generic or specific type mentions a multilevel switch. Each bind reads the row's
 * reported, desired and static JSON and shows the desired basicReport value ahead of the reported
 * one. On a holder's first connected bind it also queues staggered refresh requests. A toggle or a
 * slider release records a desired state, then either updates demo data or sends a change command
 * and arms a per-holder timeout, which the next bind with new state cancels.
 */
package com.telvilix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BinarySwitchViewHolder;
import com.telvilix.adapters.viewholders.MultilevelSwitchViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.handlers.ZWave;
import com.telvilix.util.Demo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows use the base BinarySwitchViewHolder, and dimmer rows use MultilevelSwitchViewHolder, which
 * adds the seek bar and level label; most branches below test for it with instanceof.
 */
public class LightsCursorAdapter extends HADeviceCursorAdapter<BinarySwitchViewHolder> {
    /**
     * The localized labels are read once in the constructor, so binds and listeners don't look
     * them up for every row.
     */
    private String mTurningOn;
    private String mTurningOff;
    private String mOn;
    private String mOff;
    private String mLight;
    private String mDimmer;
    /**
     * View type for dimmers; every other row gets 0 and the binary layout.
     */
    private static final int MULTILEVEL_VIEW = 1;

    public LightsCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(context, listener, longListener);
        mLight = context.getString(R.string.light);
        mDimmer = context.getString(R.string.dimmer);
        mOn = context.getString(R.string.on);
        mOff = context.getString(R.string.off);
        mTurningOff = context.getString(R.string.turning_off);
        mTurningOn = context.getString(R.string.turning_on);
    }

    @Override
    public int getItemViewType(int position) {
        Cursor c = getCursor();
        if (c != null && c.moveToPosition(position)) {
            String genericClass = c.getString(c.getColumnIndex("generic_type"));
            String specificClass = c.getString(c.getColumnIndex("specific_type"));
            // The match ignores case, either column may supply it, and a null or empty column
            // counts as no match, so a row whose only type is generic "SwitchMultilevel" still
            // gets the dimmer view.
            boolean multilevel = (!TextUtils.isEmpty(specificClass) && specificClass.toLowerCase().contains("switchmulti")) || (!TextUtils.isEmpty(genericClass) && genericClass.toLowerCase().contains("switchmulti"));
            return multilevel ? MULTILEVEL_VIEW : 0;
        }
        // A missing cursor, or a position the cursor can't move to, falls back to the binary view.
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(final BinarySwitchViewHolder holder, final Cursor c) {
        holder.mDeviceId = c.getString(c.getColumnIndex("device_id_fkey"));
        holder.mNodeId = c.getInt(c.getColumnIndex("_id"));
        String friendlyName = c.getString(c.getColumnIndex("friendly_name"));
        String state_data = c.getString(c.getColumnIndex("state_data"));
        String desired_state_data = c.getString(c.getColumnIndex("desired_state_data"));
        String static_state_data = c.getString(c.getColumnIndex("static_state_data"));
        String command_data = c.getString(c.getColumnIndex("command_data"));

        state_data = verifyStateData(state_data, holder, holder.mStatus);

        // Empty static and desired data become empty JSON objects so the parsing below doesn't
        // throw; they then simply have no keys.
        if (TextUtils.isEmpty(static_state_data)) {
            static_state_data = "{}";
        }
        if (TextUtils.isEmpty(desired_state_data)) {
            desired_state_data = "{}";
        }

        // Resets the delay counter, so requests queued by this bind go out at 1, 2, 3 and more
        // times COMMAND_SPACING_INTERVAL from now and stay apart on the network.
        mMultiplier = 0;
        // Refresh requests are sent once per holder, and only while the socket is connected and
        // the adapter is online; mRefreshed is set first, so later binds of the same holder skip
        // them.
        if (!holder.mRefreshed && SharedWebSocket.isConnected() && mOnline) {
            holder.mRefreshed = true;
            Api.requestHelixZwaveDeviceName(holder.mDeviceId, holder.mNodeId);
            // The name request goes at once; the state request that matches the view type follows
            // one spacing interval later.
            if (holder instanceof MultilevelSwitchViewHolder) {
                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveSwitchMultiLevelState(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            } else {
                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveSwitchBinaryState(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            }

            // Command classes are requested only when the row has none. When it has them,
            // multichannel support is read from that text, and that flag gates the endpoint
            // requests below.
            if (TextUtils.isEmpty(command_data)) {
                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveNodeCommandClasses(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            } else {
                holder.mSupportsMultiChannel = command_data.contains("multiChannel");
            }
        }
        // With no friendly name, the row shows the dimmer or light string plus the node id; for
        // example, a dimmer with node 7 shows the dimmer text followed by " 7".
        String devName = TextUtils.isEmpty(friendlyName) ? (holder instanceof MultilevelSwitchViewHolder ? mDimmer : mLight) + " " + String.valueOf(holder.mNodeId) : friendlyName;
        holder.mName.setText(devName);

        // Controls are enabled here, before the unchanged-state check below, so they follow
        // connectivity even when the state has not changed.
        holder.mState.setEnabled(SharedWebSocket.isConnected() && mOnline);
        if (holder instanceof MultilevelSwitchViewHolder) {
            ((MultilevelSwitchViewHolder) holder).mSeeker.setEnabled(SharedWebSocket.isConnected() && mOnline);
        }

        // When the state text equals what this holder last showed, the bind stops here. The views,
        // listeners and any pending timeout from the earlier bind stay as they are, and the
        // error-data check at the end is skipped.
        if (TextUtils.isEmpty(holder.mStateData)) {
            holder.mStateData = state_data;
        } else {
            if (state_data.equals(holder.mStateData)) {
                return;
            } else {
                holder.mStateData = state_data;
            }
        }

        // Listeners are detached before the setChecked and setProgress calls below; while
        // attached, those calls would fire the handlers and send a change command for a value that
        // came from the device.
        if (holder instanceof MultilevelSwitchViewHolder) {
            ((MultilevelSwitchViewHolder) holder).mSeeker.setOnSeekBarChangeListener(null);
        }
        holder.mState.setOnCheckedChangeListener(null);

        try {
            JSONObject jsonState = new JSONObject(state_data);
            JSONObject jsonStatic = new JSONObject(static_state_data);
            JSONObject jsonDesired = new JSONObject(desired_state_data);

            // Endpoint details are requested once per holder, and only when the node supports
            // multichannel, the static data lacks "daf" and the link is up. They continue the same
            // delay counter; for example, they go at three and four intervals after two refresh
            // requests were just queued.
            if (holder.mSupportsMultiChannel && !holder.mMultiChannelInfoRequested && !jsonStatic.has("daf") && SharedWebSocket.isConnected() & mOnline) {
                holder.mMultiChannelInfoRequested = true;

                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveMultiChannelEndpointCount(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);

                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveMultiChannelFindAllEndpoints(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            }

            String key = "basicReport";
            JSONObject json = null;
            // The desired state wins over the reported one, so a value the user just set shows
            // until it changes; a key whose value isn't an object leaves json null.
            if (jsonDesired.has(key)) json = jsonDesired.optJSONObject(key);
            else if (jsonState.has(key)) json = jsonState.optJSONObject(key);

            if (json != null) {
                String currentValueKey = "currentValue";
                // currentUnknown defaults to true, so a report without that field shows as
                // refreshing, off and 0%.
                if (json.optBoolean("currentUnknown", true)) {
                    holder.mState.setChecked(false);
                    holder.mStatus.setText(mRefreshing);
                    holder.mIcon.setImageResource(R.drawable.ic_light_off);
                    if (holder instanceof MultilevelSwitchViewHolder) {
                        ((MultilevelSwitchViewHolder) holder).mSeeker.setProgress(0);
                        ((MultilevelSwitchViewHolder) holder).mLevel.setText("0%");
                    }
                } else {
                    // Any value above zero counts as on; a missing currentValue reads as 0 and
                    // shows as off.
                    int progress = json.optInt(currentValueKey, 0);
                    if (progress > 0) {
                        holder.mState.setChecked(true);
                        holder.mStatus.setText(mOn);
                        holder.mIcon.setImageResource(R.drawable.ic_light);
                    } else {
                        holder.mState.setChecked(false);
                        holder.mStatus.setText(mOff);
                        holder.mIcon.setImageResource(R.drawable.ic_light_off);
                    }
                    if (holder instanceof MultilevelSwitchViewHolder) {
                        // Values above 99 are clamped; for example, the 255 sent for "on" shows as
                        // 99, which is 100%.
                        if (progress > 99) progress = 99;
                        // The animated setProgress overload exists only from API 24 (N), which is
                        // why NewApi is suppressed on this method.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ((MultilevelSwitchViewHolder) holder).mSeeker.setProgress(progress, true);
                        } else ((MultilevelSwitchViewHolder) holder).mSeeker.setProgress(progress);
                        // The division is integer division: 99 shows as 100%, 50 as 50%
                        // (5000 / 99 = 50), and 1 as 1%.
                        int percentage = progress * 100 / 99;
                        ((MultilevelSwitchViewHolder) holder).mLevel.setText(percentage + "%");
                    }
                }
            } else {
                // When neither object has a basicReport, the row shows refreshing and off until a
                // report arrives.
                holder.mStatus.setText(mRefreshing);
                holder.mIcon.setImageResource(R.drawable.ic_light_off);
                holder.mState.setChecked(false);
                if (holder instanceof MultilevelSwitchViewHolder) {
                    ((MultilevelSwitchViewHolder) holder).mSeeker.setProgress(0);
                    ((MultilevelSwitchViewHolder) holder).mLevel.setText("0%");
                }
            }
        } catch (JSONException je) {
            // Malformed JSON is only logged; the views keep what they last showed, and the steps
            // below still run.
            je.printStackTrace();
        }

        // New state has arrived, so the pending timeout from an earlier command is cancelled.
        if (holder.mSetTimeoutRunner != null) {
            App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
            holder.mSetTimeoutRunner = null;
        }

        // Listeners are attached only after the views hold the new values.
        setListeners(holder);
        verifyNoErrorData(c.getString(c.getColumnIndex("error_data")), holder, holder.mStatus);
    }

    @NonNull
    @Override
    public BinarySwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type from getItemViewType picks the layout; both holder types take the same
        // click listeners.
        if (viewType == MULTILEVEL_VIEW) {
            View itemView = mInflater.inflate(R.layout.list_item_dimmer_light, parent, false);
            return new MultilevelSwitchViewHolder(itemView, mListener, mLongListener);
        } else {
            View itemView = mInflater.inflate(R.layout.list_item_binary_light, parent, false);
            return new BinarySwitchViewHolder(itemView, mListener, mLongListener);
        }
    }

    /**
     * Builds a basic basicReport command whose data uses the same currentUnknown and currentValue
     * fields that onBindViewHolder reads back, then passes it to ZWave.processCompoundDesiredState
     * with the node's ids. A JSON error is only logged.
     */
    private void setDesiredState(String hashId, int nodeId, int value) {
        JSONObject compoundJson = new JSONObject();
        JSONObject jsonData = new JSONObject();

        try {
            compoundJson.put("commandClass", "basic");
            compoundJson.put("command", "basicReport");
            jsonData.put("currentUnknown", false);
            jsonData.put("currentValue", value);
            compoundJson.put("data", jsonData);
            ZWave.processCompoundDesiredState(mContext, hashId, nodeId, compoundJson);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    void setListeners(final BinarySwitchViewHolder holder) {
        // A dimmer gets a toggle listener and a seek bar listener that share the state views; the
        // toggle listener is kept in a local so the seek bar can reattach it.
        if (holder instanceof MultilevelSwitchViewHolder) {
            final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
                @SuppressLint("NewApi")
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int val;
                    if (isChecked) {
                        ((MultilevelSwitchViewHolder) holder).mStatus.setText(mTurningOn);
                        // Turning on sends 255 rather than a level; turning off also moves the
                        // slider to 0 at once.
                        val = 255;
                    } else {
                        ((MultilevelSwitchViewHolder) holder).mStatus.setText(mTurningOff);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ((MultilevelSwitchViewHolder) holder).mSeeker.setProgress(0, true);
                        } else ((MultilevelSwitchViewHolder) holder).mSeeker.setProgress(0);
                        val = 0;
                    }
                    // The desired state is recorded in both modes, before the demo update or the
                    // network command.
                    setDesiredState(holder.mDeviceId, holder.mNodeId, val);
                    if (App.sDemoMode) {
                        // Demo data gets val & 99: 255 & 99 is 99 and 0 & 99 is 0, matching the
                        // clamped slider range.
                        Demo.updateLightState(mContext, holder.mNodeId, val & 99);
                    } else {
                        Api.requestHelixZwaveSwitchMultiLevelChange(holder.mDeviceId, holder.mNodeId, val);
                        // Any earlier timeout on this holder is cancelled first, so only the
                        // newest command is timed.
                        if (holder.mSetTimeoutRunner != null) {
                            App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
                            holder.mSetTimeoutRunner = null;
                        }
                        holder.mSetTimeoutRunner = new TimeoutRunner(holder, ((MultilevelSwitchViewHolder) holder).mStatus);
                        App.sHandler.postDelayed(holder.mSetTimeoutRunner, TIMEOUT_PERIOD);
                    }
                }
            };
            ((MultilevelSwitchViewHolder) holder).mState.setOnCheckedChangeListener(checkedListener);

            ((MultilevelSwitchViewHolder) holder).mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds the level the user chose in the current drag; onStartTrackingTouch seeds
                // it with the current position, so a release without moving sends that position.
                private int mProgress;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int percentage;
                    // Only user touches update mProgress. Programmatic setProgress calls change the
                    // label but not the level sent when tracking stops.
                    if (fromUser) mProgress = progress;
                    // Uses the same percentage as onBindViewHolder; for example, 33 shows 33%
                    // (3300 / 99 = 33).
                    percentage = progress * 100 / 99;
                    ((MultilevelSwitchViewHolder) holder).mLevel.setText(percentage + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mProgress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    ((MultilevelSwitchViewHolder) holder).mState.setOnCheckedChangeListener(null);
                    ((MultilevelSwitchViewHolder) holder).mState.setChecked(mProgress > 0);
                    ((MultilevelSwitchViewHolder) holder).mState.setOnCheckedChangeListener(checkedListener);
                    // The dragged level is sent as is, unlike the toggle, which sends 255 or 0.
                    // Just before this, the toggle's listener is removed around setChecked, so
                    // matching the switch to the level (a level of 0 unchecks it) doesn't also
                    // send an on or off command.
                    setDesiredState(holder.mDeviceId, holder.mNodeId, mProgress);
                    if (App.sDemoMode) {
                        Demo.updateLightState(mContext, holder.mNodeId, mProgress);
                    } else {
                        Api.requestHelixZwaveSwitchMultiLevelChange(holder.mDeviceId, holder.mNodeId, mProgress);
                        if (holder.mSetTimeoutRunner != null) {
                            App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
                            holder.mSetTimeoutRunner = null;
                        }
                        holder.mSetTimeoutRunner = new TimeoutRunner(holder, ((MultilevelSwitchViewHolder) holder).mStatus);
                        App.sHandler.postDelayed(holder.mSetTimeoutRunner, TIMEOUT_PERIOD);
                    }
                }
            });
        } else {
            // An on/off row sends 1 or 0 as the desired and demo value, and a boolean to the
            // binary change request.
            holder.mState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        holder.mStatus.setText(mTurningOn);
                    } else {
                        holder.mStatus.setText(mTurningOff);
                    }
                    setDesiredState(holder.mDeviceId, holder.mNodeId, isChecked ? 1 : 0);
                    if (App.sDemoMode) {
                        Demo.updateLightState(mContext, holder.mNodeId, isChecked ? 1 : 0);
                    } else {
                        Api.requestHelixZwaveSwitchBinaryStateChange(holder.mDeviceId, holder.mNodeId, isChecked);
                        if (holder.mSetTimeoutRunner != null) {
                            App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
                            holder.mSetTimeoutRunner = null;
                        }
                        holder.mSetTimeoutRunner = new TimeoutRunner(holder, holder.mStatus);
                        App.sHandler.postDelayed(holder.mSetTimeoutRunner, TIMEOUT_PERIOD);
                    }
                }
            });
        }
    }
}
