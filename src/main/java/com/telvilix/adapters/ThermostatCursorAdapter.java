/*
 * Binds thermostat rows from a cursor into view holders and lets the user change their setpoints.
 * The first bind of a holder, while the socket is connected and the adapter online, queues a
 * staggered series of Z-Wave read requests. Binds that get past the change check reset the row and
 * redraw mode, operating state, setpoint(s), air temperature and battery from the row's JSON
 * columns, reading desired-state data before reported state. The plus and minus buttons nudge one
 * setpoint and send it after a 3-second pause, and a two-picker dialog edits heating and cooling
 * together in auto modes. Request flags, pending runnables and the current target live on each
 * holder and are shared by the bind and the click handlers.
 */
package com.telvilix.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.ThermostatViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.ThermostatMode;
import com.telvilix.network.api.enums.ThermostatSetpointType;
import com.telvilix.network.api.enums.ThermostatState;
import com.telvilix.network.api.handlers.ZWave;
import com.telvilix.util.Demo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatCursorAdapter extends HADeviceCursorAdapter<ThermostatViewHolder> {
    /**
     * Localized label from R.string.thermostat, used as the name prefix when a row has no friendly
     * name.
     */
    private String mThermostat;

    public ThermostatCursorAdapter(Context context, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
        super(context, clickListener, longClickListener);
        mThermostat = context.getString(R.string.thermostat);
    }

    @Override
    public void onBindViewHolder(final ThermostatViewHolder holder, Cursor cursor) {
        // Device id and node id are stored on the holder first because every queued request,
        // dialog and command below reads them from there.
        holder.mDeviceId = cursor.getString(cursor.getColumnIndex("device_id_fkey"));
        holder.mNodeId = cursor.getInt(cursor.getColumnIndex("_id"));

        String friendlyName = cursor.getString(cursor.getColumnIndex("friendly_name"));
        String stateData = cursor.getString(cursor.getColumnIndex("state_data"));
        String staticStateData = cursor.getString(cursor.getColumnIndex("static_state_data"));
        String desiredStateData = cursor.getString(cursor.getColumnIndex("desired_state_data"));
        String commandData = cursor.getString(cursor.getColumnIndex("command_data"));

        // The checked state string replaces the raw column. It is parsed as JSON later and also
        // compared with the holder's last state to decide whether to redraw.
        stateData = verifyStateData(stateData, holder, holder.mMode);

        // Empty static or desired columns become an empty JSON object, so the parsing below finds
        // no keys instead of throwing.
        if (TextUtils.isEmpty(staticStateData)) {
            staticStateData = "{}";
        }

        if (TextUtils.isEmpty(desiredStateData)) {
            desiredStateData = "{}";
        }

        // Requests are staggered 250 ms apart
        mMultiplier = 0;

        // mRefreshed is set once per holder, so this batch of reads runs only on the first bind
        // made while connected and online. Each postDelayed uses the next multiple of the spacing
        // interval: the air-temperature read goes at 1× and the operating-state read at 5×.
        if (!holder.mRefreshed && SharedWebSocket.isConnected() && mOnline) {
            holder.mRefreshed = true;

            // The name request is sent at once. Only the requests after it are delayed.
            Api.requestHelixZwaveDeviceName(holder.mDeviceId, holder.mNodeId);
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Api.requestHelixZwaveThermostatCurrentAirTemp(holder.mDeviceId, holder.mNodeId);
                }
            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);

            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The cooling and heating setpoints are read by their literal keys here. That
                    // is why the supported-setpoint loop further down skips keys ending in "ing1".
                    Api.requestHelixZwaveThermostatSetpoint(holder.mDeviceId, holder.mNodeId, "cooling1");
                }
            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);

            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Api.requestHelixZwaveThermostatSetpoint(holder.mDeviceId, holder.mNodeId, "heating1");
                }
            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);

            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Api.requestHelixZwaveThermostatMode(holder.mDeviceId, holder.mNodeId);
                }
            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);

            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Api.requestHelixZwaveThermostatOperatingState(holder.mDeviceId, holder.mNodeId);
                }
            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);

            // The command-class list is fetched only when none is stored yet. When it is stored
            // and mentions "battery", the battery level is read instead. In any other case neither
            // request is sent, and the fan reads take the next delay slots.
            if (TextUtils.isEmpty(commandData)) {
                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveNodeCommandClasses(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            } else if (commandData.contains("battery")) {
                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveBatteryLevel(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            }

            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Api.requestHelixZwaveThermostatFanMode(holder.mDeviceId, holder.mNodeId);
                }
            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);

            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Api.requestHelixZwaveThermostatFanState(holder.mDeviceId, holder.mNodeId);
                }
            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
        }

        // A row without a friendly name shows the thermostat label plus its node id. For node 5
        // that is the label followed by " 5".
        final String name = TextUtils.isEmpty(friendlyName) ? mThermostat + " " + String.valueOf(holder.mNodeId) : friendlyName;
        holder.mName.setText(name);

        // The buttons follow connection and online state on every bind, including binds that
        // return early below.
        holder.mDecrease.setEnabled(SharedWebSocket.isConnected() && mOnline);
        holder.mIncrease.setEnabled(SharedWebSocket.isConnected() && mOnline);

        // On the first bind the state is stored. When a later bind brings an identical state
        // string, the method returns here and skips the redraw, the supported-report checks, the
        // timeout cancel and the error check at the end.
        if (TextUtils.isEmpty(holder.mStateData)) {
            holder.mStateData = stateData;
        } else {
            if (stateData.equals(holder.mStateData)) {
                return;
            }
            holder.mStateData = stateData;
        }
        // Each bind that gets past the check starts from a placeholder row: refreshing text,
        // dashes, hidden buttons with no listeners. Only the paths that call setListeners bring
        // the buttons back.
        holder.mProgress.setVisibility(View.GONE);

        holder.mMode.setText(mRefreshing);
        holder.mState.setText(null);
        holder.mActual.setText("--");
        holder.mSetpoint.setText("--");
        holder.mDecrease.setVisibility(View.INVISIBLE);
        holder.mIncrease.setVisibility(View.INVISIBLE);

        holder.mIncrease.setOnClickListener(null);
        holder.mDecrease.setOnClickListener(null);

        // A parse failure in any of the three JSON strings is only printed. The row keeps the
        // placeholders set just above, and the timeout cancel and error check after the try still
        // run.
        try {
            JSONObject stateJson = new JSONObject(stateData);
            JSONObject staticJson = new JSONObject(staticStateData);
            JSONObject desiredJson = new JSONObject(desiredStateData);

            // The three "supported" requests are each sent at most once per holder, and only while
            // the static data lacks that report. Their delays continue from wherever the counter
            // stopped, so they queue after any initial batch.
            if (!holder.mModesSupportedRequested &&
                    !staticJson.has("thermostatModeSupportedReport") &&
                    SharedWebSocket.isConnected() && mOnline) {

                holder.mModesSupportedRequested = true;

                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveThermostatSupportedModes(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            }

            if (!holder.mFanModesSupportedRequested &&
                    !staticJson.has("thermostatFanModeSupportedReport") &&
                    SharedWebSocket.isConnected() && mOnline) {

                holder.mFanModesSupportedRequested = true;

                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveThermostatSupportedFanModes(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            }

            if (!holder.mSetpointsSupportedRequested &&
                    !staticJson.has("thermostatSetpointSupportedReport") &&
                    SharedWebSocket.isConnected() && mOnline) {

                holder.mSetpointsSupportedRequested = true;

                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZwaveThermostatSupportedSetpoints(holder.mDeviceId, holder.mNodeId);
                    }
                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
            }

            // Individual setpoints are requested once the supported-setpoint report exists. The
            // flag is set only when that report is a JSON object, so other cases try again on a
            // later bind.
            if (!holder.mSetpointsRequested &&
                    staticJson.has("thermostatSetpointSupportedReport") &&
                    SharedWebSocket.isConnected() &&
                    mOnline) {

                JSONObject setpointsSupported = staticJson.optJSONObject("thermostatSetpointSupportedReport");

                if (setpointsSupported != null) {
                    Iterator<String> setpointTypes = setpointsSupported.keys();

                    while (setpointTypes.hasNext()) {
                        final String key = setpointTypes.next();

                        // The "ing1" keys are already read at the start, such as "cooling1" and
                        // "heating1", so they are skipped to avoid duplicate requests.
                        if (key.endsWith("ing1")) {
                            continue;
                        }

                        // Only setpoint types whose supported value is true are requested. Missing
                        // or non-boolean values count as false.
                        if (setpointsSupported.optBoolean(key, false)) {
                            App.sHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Api.requestHelixZwaveThermostatSetpoint(holder.mDeviceId, holder.mNodeId, key);
                                }
                            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                        }
                    }
                    holder.mSetpointsRequested = true;
                }
            }

            // The mode is cleared on every redraw so an earlier bind's mode cannot drive the
            // setpoint logic. An unknown mode string leaves it null and shows the refreshing text.
            holder.mTstatMode = null;
            JSONObject data = null;

            if (desiredJson.has("thermostatModeReport")) {
                data = desiredJson.optJSONObject("thermostatModeReport");
            } else if (stateJson.has("thermostatModeReport")) {
                data = stateJson.optJSONObject("thermostatModeReport");
            }

            if (data != null) {
                String mode = data.optString("mode");

                if (!TextUtils.isEmpty(mode)) {
                    holder.mTstatMode = ThermostatMode.getFromValueString(mode);

                    if (holder.mTstatMode == null) {
                        holder.mMode.setText(mRefreshing);
                    } else {
                        holder.mMode.setText(holder.mTstatMode.getStringResourceId());
                    }
                }
                // Resetting data keeps the mode report from being read again as the
                // operating-state report when neither JSON has an operating-state entry.
                data = null;
            }

            holder.mTstatState = null;

            if (desiredJson.has("thermostatOperatingStateReport")) {
                data = desiredJson.optJSONObject("thermostatOperatingStateReport");
            } else if (stateJson.has("thermostatOperatingStateReport")) {
                data = stateJson.optJSONObject("thermostatOperatingStateReport");
            }

            if (data != null) {
                String operatingState = data.optString("operatingState");
                // This reads the mode label just set above, so the mode block must stay first.
                // While the label still shows refreshing or not-responding text, the operating
                // state stays blank.
                String tempMode = holder.mMode.getText().toString();

                if (TextUtils.isEmpty(operatingState) || mRefreshing.equals(tempMode) || mNotResponding.equals(tempMode)) {
                    holder.mState.setText(null);
                } else {
                    holder.mTstatState = ThermostatState.getFromValueString(operatingState);

                    if (holder.mTstatState == null) {
                        holder.mState.setText(null);
                    } else {
                        holder.mState.setText(holder.mTstatState.getStringResourceId());
                    }
                }
            }

            // When neither JSON has a setpoint report, the holder keeps whatever report object an
            // earlier bind stored.
            if (desiredJson.has("thermostatSetpointReport")) {
                holder.mSetpointReportData = desiredJson.optJSONObject("thermostatSetpointReport");
            } else if (stateJson.has("thermostatSetpointReport")) {
                holder.mSetpointReportData = stateJson.optJSONObject("thermostatSetpointReport");
            }

            if (holder.mSetpointReportData != null) {
                // OFF or an unknown mode shows dashes. The auto modes show two values, and every
                // other mode shows a single setpoint.
                if (holder.mTstatMode == null || holder.mTstatMode == ThermostatMode.OFF) {
                    holder.mSetpoint.setText("--");
                } else if (holder.mTstatMode == ThermostatMode.AUTO || holder.mTstatMode == ThermostatMode.AUTO_CHANGEOVER) {
                    JSONObject heating = holder.mSetpointReportData.optJSONObject(ThermostatSetpointType.HEATING.getValueString());
                    JSONObject cooling = holder.mSetpointReportData.optJSONObject(ThermostatSetpointType.COOLING.getValueString());

                    if (heating == null || cooling == null) {
                        holder.mSetpoint.setVisibility(View.INVISIBLE);
                    } else {
                        // Values are rounded before display, so 71.6 becomes 72. A missing value
                        // defaults to -1, and a pair is drawn only when both sides are positive.
                        double heatValue = Math.round(heating.optDouble("value", -1));
                        double coolValue = Math.round(cooling.optDouble("value", -1));

                        if (heatValue > 0 && coolValue > 0) {
                            // The text holds cooling over heating, for example "76\n68". The
                            // dialog rebuilds it in this same order.
                            holder.mSetpoint.setText(String.valueOf((int) coolValue));
                            holder.mSetpoint.append("\n");
                            holder.mSetpoint.append(String.valueOf((int) heatValue));
                            holder.mSetpoint.setVisibility(View.VISIBLE);

                            setListeners(holder);
                        } else {
                            holder.mSetpoint.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    // The setpoint type comes from the mode, then from the operating state if the
                    // mode gives none. With neither, the buttons are still wired, and a tap only
                    // opens the dialog in an auto mode.
                    holder.mSetpointType = ThermostatSetpointType.getSetpointTypeForMode(holder.mTstatMode);

                    if (holder.mSetpointType == null) {
                        holder.mSetpointType = ThermostatSetpointType.getSetpointTypeForState(holder.mTstatState);
                    }

                    if (holder.mSetpointType == null) {
                        holder.mSetpoint.setVisibility(View.INVISIBLE);
                        setListeners(holder);
                    } else {
                        JSONObject data2 = holder.mSetpointReportData.optJSONObject(holder.mSetpointType.getValueString());

                        // mTstatMode is non-null here because null was handled by the first
                        // branch. Only the listed modes show a single setpoint, and all others
                        // hide it.
                        switch (holder.mTstatMode) {
                            case COOL:
                            case DRY_AIR:
                            case FURNACE:
                            case HEAT:
                            case MOIST_AIR: {
                                holder.mSetpoint.setVisibility(View.VISIBLE);

                                if (data2 != null) {
                                    // For example, 70.4 rounds to 70. That becomes both the
                                    // displayed value and mTarget, the value the plus and minus
                                    // buttons step from, and the report's scale is kept for the
                                    // outgoing command.
                                    double temp = Math.round(data2.optDouble("value", -1));

                                    if (temp > 0) {
                                        holder.mSetpoint.setText(String.valueOf((int) temp));
                                        holder.mScale = data2.optString("scale");
                                        holder.mTarget = (int) temp;

                                        setListeners(holder);
                                    } else {
                                        // A missing or non-positive value shows dashes and asks
                                        // the device for that setpoint again on the next delay
                                        // slot.
                                        holder.mSetpoint.setText("--");

                                        App.sHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Api.requestHelixZwaveThermostatSetpoint(holder.mDeviceId, holder.mNodeId, holder.mSetpointType.getValueString());
                                            }
                                        }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                                    }
                                } else {
                                    holder.mSetpoint.setText("--");

                                    App.sHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Api.requestHelixZwaveThermostatSetpoint(holder.mDeviceId, holder.mNodeId, holder.mSetpointType.getValueString());
                                        }
                                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                                }
                                break;
                            }
                            default: {
                                holder.mSetpoint.setVisibility(View.INVISIBLE);
                                break;
                            }
                        }
                    }
                }
            } else {
                // With no setpoint report at all, the setpoint for the current mode is requested,
                // if the mode maps to one.
                if (holder.mTstatMode != null) {
                    holder.mSetpointType = ThermostatSetpointType.getSetpointTypeForMode(holder.mTstatMode);

                    if (holder.mSetpointType != null) {
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveThermostatSetpoint(holder.mDeviceId, holder.mNodeId, holder.mSetpointType);
                            }
                        }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    }
                }
            }

            // The air temperature comes only from the reported state, never from desired data. The
            // -100 default and the positive check make a missing reading or one that rounds to 0
            // or below show "--".
            if (stateJson.has("sensorMultilevelReport")) {
                JSONObject currentTemp = stateJson.optJSONObject("sensorMultilevelReport").
                        optJSONObject("temperature");

                if (currentTemp != null) {
                    double temp = Math.round(currentTemp.optDouble("sensorValue", -100));

                    if (temp > 0) {
                        holder.mActual.setText(String.valueOf((int) temp));
                    } else {
                        holder.mActual.setText("--");
                    }
                }
            }

            if (stateJson.has("batteryReport")) {
                holder.mBatteryWrapper.setVisibility(View.VISIBLE);

                // The battery level is clamped to 0–100, so 130 becomes 100, and a missing level
                // counts as 50. Below 20 is red, 20–49 is orange, and 50 or more is green.
                int level = Math.max(0, Math.min(stateJson.optJSONObject("batteryReport").optInt("batteryLevel", 50), 100));
                Drawable dr;

                if (level < 20) {
                    dr = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red);
                } else if (level < 50) {
                    dr = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_orange);
                } else {
                    dr = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_green);
                }

                holder.mBatteryLevel.setProgressDrawable(dr);
                holder.mBatteryLevel.setProgress(level);
            } else {
                holder.mBatteryWrapper.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A redraw with new state cancels any pending timeout from an earlier setpoint change.
        if (holder.mSetTimeoutRunner != null) {
            App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
            holder.mSetTimeoutRunner = null;
        }

        verifyNoErrorData(cursor.getString(cursor.getColumnIndex("error_data")), holder, holder.mMode);
    }

    @Override
    public ThermostatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, as a RecyclerView adapter must. The parent supplies the
        // layout params.
        View view = mInflater.inflate(R.layout.list_item_thermostat, parent, false);
        return new ThermostatViewHolder(view, mListener, mLongListener);
    }

    /**
     * Wires both buttons to changeSetpoint and makes them visible. Enabling still depends on
     * connection and online state.
     */
    @Override
    void setListeners(final ThermostatViewHolder holder) {
        holder.mIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetpoint(holder, true);
            }
        });

        holder.mDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetpoint(holder, false);
            }
        });

        holder.mDecrease.setVisibility(View.VISIBLE);
        holder.mIncrease.setVisibility(View.VISIBLE);
        holder.mDecrease.setEnabled(SharedWebSocket.isConnected() && mOnline);
        holder.mIncrease.setEnabled(SharedWebSocket.isConnected() && mOnline);
    }

    /**
     * In an auto mode with no setpoint type, a tap opens the two-setpoint dialog. Otherwise a
     * known type steps mTarget by one, and with no type the tap does nothing.
     */
    private void changeSetpoint(ThermostatViewHolder holder, boolean increase) {
        if ((holder.mTstatMode == ThermostatMode.AUTO || holder.mTstatMode == ThermostatMode.AUTO_CHANGEOVER) && holder.mSetpointType == null) {
            showSetpointsDialog(holder);
        } else if (holder.mSetpointType != null) {
            if (increase) {
                holder.mTarget++;
            } else {
                holder.mTarget--;
            }

            // The new value is shown and stored as desired state right away. The device command is
            // only scheduled.
            holder.mSetpoint.setText(String.valueOf(holder.mTarget));
            setDesiredState(holder);
            scheduleSetpointCommand(holder);
        }
    }

    /**
     * Each tap cancels the pending send and posts a new one 3000 ms out, so quick taps merge into
     * one command. Three taps up from 70 within a second send a single change to 73.
     */
    private void scheduleSetpointCommand(final ThermostatViewHolder holder) {
        if (holder.mPendingRunnable != null) {
            App.sHandler.removeCallbacks(holder.mPendingRunnable);
        }

        holder.mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                // Demo mode updates the demo data and starts no timeout. Otherwise the change is
                // sent and a new timeout replaces any earlier one.
                if (App.sDemoMode) {
                    Demo.updateThermostatSetpoint(mContext, holder.mNodeId,
                            holder.mSetpointType, holder.mTarget, holder.mScale);
                } else {
                    Api.requestHelixZwaveThermostatSetpointChange(holder.mDeviceId, holder.mNodeId,
                            holder.mSetpointType, holder.mTarget, holder.mScale);

                    if (holder.mSetTimeoutRunner != null) {
                        App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
                        holder.mSetTimeoutRunner = null;
                    }

                    // This timeout also hides the progress spinner and clears the state text
                    // before running the base timeout logic.
                    holder.mSetTimeoutRunner = new TimeoutRunner(holder, holder.mMode) {
                        @Override
                        public void run() {
                            holder.mProgress.setVisibility(View.GONE);
                            holder.mState.setText(null);
                            super.run();
                        }
                    };

                    App.sHandler.postDelayed(holder.mSetTimeoutRunner, TIMEOUT_PERIOD);
                }
            }
        };
        App.sHandler.postDelayed(holder.mPendingRunnable, 3000L);
    }

    /**
     * Builds a setpoint-report command whose data maps the setpoint type string to its scale and
     * value, the same type-keyed layout the bind reads from "thermostatSetpointReport".
     * mSetpointType must be set, and every caller sets it first.
     */
    private void setDesiredState(ThermostatViewHolder holder) {
        JSONObject command = new JSONObject();
        JSONObject data = new JSONObject();

        JSONObject setpoint = new JSONObject();

        try {
            setpoint.put("scale", holder.mScale);
            setpoint.put("value", holder.mTarget);

            data.put(holder.mSetpointType.getValueString(), setpoint);

            command.put("commandClass", "thermostatSetpoint");
            command.put("command", "thermostatSetpointReport");
            command.put("data", data);

            // The spinner is shown before the desired state is passed to ZWave. The bind hides it
            // when fresh data arrives.
            holder.mProgress.setVisibility(View.VISIBLE);

            ZWave.processCompoundDesiredState(mContext, holder.mDeviceId, holder.mNodeId, command);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows cooling and heating pickers seeded from the stored setpoint report. On OK it sends a
     * change only for a picker the user moved.
     */
    private void showSetpointsDialog(final ThermostatViewHolder holder) {
        // These defaults are used for any side that has no entry in the stored report.
        String scale = "fahrenheight";
        int heatTemp = 72;
        int coolTemp = 72;

        String scale1 = scale;
        String scale2 = scale;

        if (holder.mSetpointReportData != null) {
            JSONObject heat = holder.mSetpointReportData.optJSONObject("heating1");

            if (heat != null) {
                heatTemp = heat.optInt("value");
                scale1 = heat.optString("scale", scale);
            }

            JSONObject cool = holder.mSetpointReportData.optJSONObject("cooling1");

            if (cool != null) {
                coolTemp = cool.optInt("value");
                scale2 = cool.optString("scale", scale);
            }
        }

        final String heat = String.valueOf(heatTemp);
        final String cool = String.valueOf(coolTemp);
        final String heatingScale = scale1;
        final String coolingScale = scale2;

        View layout = mInflater.inflate(R.layout.dialog_setpoints_input, null, false);
        final NumberPicker coolNP = layout.findViewById(R.id.cooling);
        final NumberPicker heatNP = layout.findViewById(R.id.heating);

        // The pickers list the values 99 down to 30 as 70 strings, so index 0 is "99" and the
        // highest index is 69. A setpoint of 72 sits at index 27.
        ArrayList<String> list = new ArrayList<>();
        for (int i = 99; i >= 30; i--) {
            list.add(String.valueOf(i));
        }
        final String[] displayedValues = list.toArray(new String[]{});

        coolNP.setDisplayedValues(displayedValues);
        coolNP.setMaxValue(displayedValues.length - 1);
        coolNP.setValue(list.indexOf(cool));
        coolNP.setWrapSelectorWheel(false);

        heatNP.setDisplayedValues(displayedValues);
        heatNP.setMaxValue(displayedValues.length - 1);
        heatNP.setValue(list.indexOf(heat));
        heatNP.setWrapSelectorWheel(false);
        // The starting indexes are saved so that OK can tell which pickers changed.
        final int coolStart = coolNP.getValue();
        final int heatStart = heatNP.getValue();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_manage_setpoints_title);
        builder.setView(layout);
        // Not cancelable, so only the OK or Cancel buttons close it.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The heating side is handled first. If both pickers moved, two commands are sent,
                // and the cooling pass then replaces the heating timeout and leaves mTarget,
                // mScale and mSetpointType holding the cooling values.
                if (heatNP.getValue() != heatStart) {
                    holder.mTarget = Integer.parseInt(displayedValues[heatNP.getValue()]);
                    holder.mScale = heatingScale;
                    holder.mSetpointType = ThermostatSetpointType.HEATING;
                    // The cooling line keeps the value read when the dialog opened, because the
                    // cooling picker is handled after this.
                    holder.mSetpoint.setText(String.valueOf(Integer.parseInt(cool)));
                    holder.mSetpoint.append("\n");
                    holder.mSetpoint.append(String.valueOf(holder.mTarget));
                    setDesiredState(holder);
                    if (App.sDemoMode) {
                        Demo.updateThermostatSetpoint(mContext, holder.mNodeId,
                                holder.mSetpointType, holder.mTarget, holder.mScale);
                    } else {
                        Api.requestHelixZwaveThermostatSetpointChange(holder.mDeviceId, holder.mNodeId, holder.mSetpointType, holder.mTarget, holder.mScale);

                        if (holder.mSetTimeoutRunner != null) {
                            App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
                            holder.mSetTimeoutRunner = null;
                        }

                        // The dialog uses the base timeout, without the spinner and state clearing
                        // that the button path adds.
                        holder.mSetTimeoutRunner = new TimeoutRunner(holder, holder.mMode);

                        App.sHandler.postDelayed(holder.mSetTimeoutRunner, TIMEOUT_PERIOD);
                    }
                }

                if (coolNP.getValue() != coolStart) {
                    holder.mTarget = Integer.parseInt(displayedValues[coolNP.getValue()]);
                    holder.mScale = coolingScale;
                    holder.mSetpointType = ThermostatSetpointType.COOLING;
                    holder.mSetpoint.setText(String.valueOf(holder.mTarget));
                    holder.mSetpoint.append("\n");
                    // The heating value is the one just sent, or else the one read when the dialog
                    // opened.
                    holder.mSetpoint.append(heatNP.getValue() != heatStart ? displayedValues[heatNP.getValue()] : heat);
                    setDesiredState(holder);
                    if (App.sDemoMode) {
                        Demo.updateThermostatSetpoint(mContext, holder.mNodeId,
                                holder.mSetpointType, holder.mTarget, holder.mScale);
                    } else {
                        Api.requestHelixZwaveThermostatSetpointChange(holder.mDeviceId, holder.mNodeId, holder.mSetpointType, holder.mTarget, holder.mScale);

                        if (holder.mSetTimeoutRunner != null) {
                            App.sHandler.removeCallbacks(holder.mSetTimeoutRunner);
                            holder.mSetTimeoutRunner = null;
                        }

                        holder.mSetTimeoutRunner = new TimeoutRunner(holder, holder.mMode);

                        App.sHandler.postDelayed(holder.mSetTimeoutRunner, TIMEOUT_PERIOD);
                    }
                }
            }
        });

        builder.show();
    }
}
