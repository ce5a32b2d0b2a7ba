/*
 * Shows one Z-Wave thermostat and lets the user change its setpoint, system mode and fan mode. A
 * cursor loader with id 0 supplies reported, static, desired and command data as JSON text, and
 * onLoadFinished turns it into labels, a battery gauge and up/down buttons, preferring desired
 * values over reported ones. The first load while connected and online sends a burst of status
 * requests, each posted one spacing interval after the previous one through the shared mMultiplier
 * counter. Button taps, dialogs and menu actions first record a desired state through ZWave, then
 * send the command through Api, or through Demo in demo mode, and start a timeout that the next
 * state load cancels.
 */
package com.telvilix.fragments.ha;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.ThermostatFanMode;
import com.telvilix.network.api.enums.ThermostatFanState;
import com.telvilix.network.api.enums.ThermostatMode;
import com.telvilix.network.api.enums.ThermostatSetpointType;
import com.telvilix.network.api.enums.ThermostatState;
import com.telvilix.network.api.handlers.ZWave;
import com.telvilix.util.Demo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are filled in onViewCreated or onLoadFinished; the button and dialog handlers only
 * read and update the setpoint fields that those loads left behind.
 */
public class ThermostatDetailFragment extends HADeviceDetailFragment {

    private ProgressBar mBatteryLevel;
    private TextView mBatteryLevelText;
    private RelativeLayout mBatteryWrapper;
    private ImageButton mDecrease;
    private ImageButton mIncrease;
    private TextView mActual;
    private TextView mSetpoint;
    private TextView mMode;
    private TextView mState;
    private TextView mFanMode;
    private TextView mFanState;
    private TextView mAdjusting;
    /**
     * Index into the mode list of whichever choice dialog is open; -1 means nothing chosen, and
     * the OK handler then does nothing.
     */
    private int mSelectedIndex;
    /**
     * The one debounced setpoint command waiting on App.sHandler, kept so the next tap can cancel
     * it and post a new one.
     */
    private Runnable mPendingRunnable;
    /**
     * Raw static_state_data JSON, set to "{}" when empty; the menu items stay disabled until it
     * holds text.
     */
    private String mStaticStateData;
    /**
     * Whole-degree setpoint being edited; taps move it by one and the pending command sends
     * whatever it holds when it runs.
     */
    private int mTarget;
    /**
     * Setpoint kind that setSetpointDesiredState and the setpoint command use as their key; it
     * must be set before either runs.
     */
    private ThermostatSetpointType mSetpointType;
    /**
     * Scale string copied from the reported setpoint and sent back unchanged with every setpoint
     * change.
     */
    private String mScale;
    /**
     * Localized device word used to build a title when the device has no friendly name.
     */
    private String mThermostat;
    /**
     * These request flags start true, so no supported-mode or setpoint requests go out until
     * reset() clears them; each is set back to true as soon as its request is posted, so it goes
     * out at most once per reset.
     */
    private volatile boolean mFanModesSupportedRequested = true;
    private volatile boolean mModesSupportedRequested = true;
    /**
     * Posted by reset() ten seconds after the refreshing text is shown, so that text does not stay
     * up if no reply arrives.
     */
    private Runnable mRefreshRunner = new Runnable() {
        @Override
        public void run() {
            // Clears the feedback only if it still shows the refreshing text, so a newer message
            // such as the adjusting text is left alone.
            if (mRefreshing.equals(mAdjusting.getText().toString()))
                mAdjusting.setText(null);
        }
    };
    private volatile boolean mSetpointsRequested = true;
    private volatile boolean mSetpointsSupportedRequested = true;

    /**
     * Buttons are enabled only when both the websocket and the device are online; every caller
     * passes exactly that condition.
     */
    @Override
    void configureButtons(boolean enabled) {
        mDecrease.setEnabled(enabled);
        mIncrease.setEnabled(enabled);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.thermostat_action_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thermostat_detail, container, false);
    }

    /**
     * Handles two loaders: id 0 carries device state and redraws the screen, id 1 carries only the
     * online flag. A null, closed or empty cursor skips both branches and goes straight to the
     * superclass.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            if (id == 0) {
                // Marks the node as failed only when error_data names "nodeOutOfRange"; any other
                // error text leaves mFailed false.
                String errorData = cursor.getString(cursor.getColumnIndex("error_data"));
                mFailed = !TextUtils.isEmpty(errorData) && errorData.contains("nodeOutOfRange");
                final String friendlyName = cursor.getString(cursor.getColumnIndex("friendly_name"));
                final String stateData = cursor.getString(cursor.getColumnIndex("state_data"));
                mStaticStateData = cursor.getString(cursor.getColumnIndex("static_state_data"));
                String desiredStateData = cursor.getString(cursor.getColumnIndex("desired_state_data"));
                String commandData = cursor.getString(cursor.getColumnIndex("command_data"));
                // The verified text is used from here on in place of the raw state_data, both to
                // compare with the last state and to parse.
                final String verifiedStateData = verifyStateData(stateData, mAdjusting);
                // Empty columns become "{}" so the JSONObject constructors below get valid JSON
                // instead of throwing.
                if (TextUtils.isEmpty(mStaticStateData))
                    mStaticStateData = "{}";
                if (TextUtils.isEmpty(desiredStateData))
                    desiredStateData = "{}";
                // Resets the staggering counter for this load. Every request posted later in the
                // same load, including the ones in the parse below, continues from this count, so
                // none of them fire at the same moment.
                mMultiplier = 0;
                // Runs only while mRefreshed is false, and sets it first so later loads do not
                // repeat the burst. The name request goes out at once; the rest wait one to eight
                // spacing intervals.
                if (!mRefreshed && SharedWebSocket.isConnected() && mOnline) {
                    mRefreshed = true;
                    Api.requestHelixZwaveDeviceName(mDeviceId, mNodeId);
                    // Requests are staggered 250 ms apart
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Api.requestHelixZwaveThermostatCurrentAirTemp(mDeviceId, mNodeId);
                        }
                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Api.requestHelixZwaveThermostatSetpoint(mDeviceId, mNodeId, "cooling1");
                        }
                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Api.requestHelixZwaveThermostatSetpoint(mDeviceId, mNodeId, "heating1");
                        }
                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Api.requestHelixZwaveThermostatMode(mDeviceId, mNodeId);
                        }
                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Api.requestHelixZwaveThermostatOperatingState(mDeviceId, mNodeId);
                        }
                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    // With no command data yet, the node's command classes are requested instead
                    // of a battery level. The battery level is requested only once command_data
                    // mentions "battery", so a mains-powered unit never gets that request.
                    if (TextUtils.isEmpty(commandData)) {
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveNodeCommandClasses(mDeviceId, mNodeId);
                            }
                        }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    } else if (commandData.contains("battery")) {
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveBatteryLevel(mDeviceId, mNodeId);
                            }
                        }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    }
                    // Example delays: when command_data contains "battery", the battery request is
                    // the sixth post, fan mode the seventh and fan state the eighth, at 6, 7 and 8
                    // intervals after the name request.
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Api.requestHelixZwaveThermostatFanMode(mDeviceId, mNodeId);
                        }
                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Api.requestHelixZwaveThermostatFanState(mDeviceId, mNodeId);
                        }
                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                }
                // The title falls back to the device word plus the node id; for node 5 with no
                // friendly name it is mThermostat + " 5".
                mDeviceName = friendlyName;
                final String title = TextUtils.isEmpty(friendlyName)
                        ? mThermostat + " " + String.valueOf(mNodeId) : friendlyName;
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                // Rebuilds the menu so onPrepareOptionsMenu sees the static data read just above.
                getActivity().invalidateOptionsMenu();
                configureButtons(SharedWebSocket.isConnected() && mOnline);
                // An unchanged state returns right here, before the redraw, before
                // super.onLoadFinished, before the timeout is cancelled and before the error
                // check. Only the first load or a changed state goes on.
                if (TextUtils.isEmpty(mStateData)) {
                    mStateData = verifiedStateData;
                } else if (verifiedStateData.equals(mStateData)) {
                    return;
                } else {
                    mStateData = verifiedStateData;
                }
                // Clears every label and removes both click listeners before parsing, so a state
                // with no usable setpoint leaves the buttons hidden and inert; setListeners puts
                // them back only when a setpoint can be edited.
                mMode.setText(null);
                mState.setText(null);
                mAdjusting.setText(null);
                mActual.setText("--");
                mSetpoint.setText("--");
                mDecrease.setVisibility(View.GONE);
                mIncrease.setVisibility(View.GONE);
                mIncrease.setOnClickListener(null);
                mDecrease.setOnClickListener(null);
                try {
                    final JSONObject data = new JSONObject(verifiedStateData);
                    final JSONObject staticData = new JSONObject(mStaticStateData);
                    final JSONObject desiredData = new JSONObject(desiredStateData);
                    // Asks for the supported modes only after reset() has cleared the flag, only
                    // when the static data still lacks the report and only while connected and
                    // online. The two checks that follow use the same pattern for fan modes and
                    // setpoint types.
                    if (!mModesSupportedRequested && !staticData.has("thermostatModeSupportedReport")
                            && (SharedWebSocket.isConnected() && mOnline)) {
                        mModesSupportedRequested = true;
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveThermostatSupportedModes(mDeviceId, mNodeId);
                            }
                        }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    }
                    if (!mFanModesSupportedRequested && !staticData.has("thermostatFanModeSupportedReport")
                            && (SharedWebSocket.isConnected() && mOnline)) {
                        mFanModesSupportedRequested = true;
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveThermostatSupportedFanModes(mDeviceId, mNodeId);
                            }
                        }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    }
                    if (!mSetpointsSupportedRequested && !staticData.has("thermostatSetpointSupportedReport")
                            && (SharedWebSocket.isConnected() && mOnline)) {
                        mSetpointsSupportedRequested = true;
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveThermostatSupportedSetpoints(mDeviceId, mNodeId);
                            }
                        }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                    }
                    // Once the supported-setpoints report exists, asks for the value of every
                    // setpoint type it marks true. The flag is set only when the report parses as
                    // an object, so the request is tried again on the next load if it does not.
                    if (!mSetpointsRequested && staticData.has("thermostatSetpointSupportedReport")
                            && (SharedWebSocket.isConnected() && mOnline)) {
                        JSONObject supported = staticData.optJSONObject("thermostatSetpointSupportedReport");
                        if (supported != null) {
                            Iterator<String> keys = supported.keys();
                            while (keys.hasNext()) {
                                final String key = keys.next();
                                final boolean isSupported = supported.optBoolean(key, false);
                                // heating1 and cooling1 are already requested on refresh
                                if (!key.endsWith("ing1") && isSupported) {
                                    App.sHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Api.requestHelixZwaveThermostatSetpoint(mDeviceId, mNodeId, key);
                                        }
                                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                                }
                            }
                            mSetpointsRequested = true;
                        }
                    }
                    // Each of the four values below is taken from desired_state_data when it holds
                    // that report, and from the reported state otherwise, so a pending change
                    // shows at once instead of the device's old value.
                    JSONObject modeObj = null;
                    if (desiredData.has("thermostatModeReport"))
                        modeObj = desiredData.optJSONObject("thermostatModeReport");
                    else if (data.has("thermostatModeReport"))
                        modeObj = data.optJSONObject("thermostatModeReport");
                    ThermostatMode tMode = null;
                    if (modeObj != null) {
                        // An empty mode string leaves tMode null and the label as cleared above,
                        // and an unknown string also leaves it blank. Either way, later code
                        // treats the mode as unknown.
                        String modeStr = modeObj.optString("mode");
                        if (!TextUtils.isEmpty(modeStr)) {
                            tMode = ThermostatMode.getFromValueString(modeStr);
                            if (tMode == null) {
                                mMode.setText(null);
                            } else {
                                mMode.setText(tMode.getStringResourceId());
                            }
                        }
                    } else {
                        mMode.setText(null);
                    }
                    JSONObject fanModeObj = null;
                    if (desiredData.has("thermostatFanModeReport"))
                        fanModeObj = desiredData.optJSONObject("thermostatFanModeReport");
                    else if (data.has("thermostatFanModeReport"))
                        fanModeObj = data.optJSONObject("thermostatFanModeReport");
                    ThermostatFanMode tFanMode = null;
                    if (fanModeObj != null) {
                        String f = fanModeObj.optString("fanMode");
                        if (!TextUtils.isEmpty(f)) {
                            tFanMode = ThermostatFanMode.getFromValueString(f);
                            if (tFanMode == null) {
                                mFanMode.setText(null);
                            } else {
                                mFanMode.setText(tFanMode.getStringResourceId());
                            }
                        }
                    } else {
                        mFanMode.setText(null);
                    }
                    JSONObject stateObj = null;
                    if (desiredData.has("thermostatOperatingStateReport"))
                        stateObj = desiredData.optJSONObject("thermostatOperatingStateReport");
                    else if (data.has("thermostatOperatingStateReport"))
                        stateObj = data.optJSONObject("thermostatOperatingStateReport");
                    ThermostatState tState = null;
                    if (stateObj != null) {
                        // Unlike mode and fan mode, an empty operating state clears the label
                        // explicitly. A null tState also turns off the state-based fallbacks used
                        // further down.
                        String s = stateObj.optString("operatingState");
                        if (TextUtils.isEmpty(s)) {
                            mState.setText(null);
                        } else {
                            tState = ThermostatState.getFromValueString(s);
                            if (tState == null) {
                                mState.setText(null);
                            } else {
                                mState.setText(tState.getStringResourceId());
                            }
                        }
                    } else {
                        mState.setText(null);
                    }
                    JSONObject setpointObj = null;
                    if (desiredData.has("thermostatSetpointReport"))
                        setpointObj = desiredData.optJSONObject("thermostatSetpointReport");
                    else if (data.has("thermostatSetpointReport"))
                        setpointObj = data.optJSONObject("thermostatSetpointReport");
                    // Picks the setpoint display from the mode. OFF or an unknown mode shows "--".
                    // AUTO or AUTO_CHANGEOVER shows cooling above heating. Any other mode shows a
                    // single setpoint chosen from the mode, or from the operating state when the
                    // mode alone gives no type.
                    if (setpointObj != null) {
                        if (tMode != null && tMode != ThermostatMode.OFF) {
                            if (tMode == ThermostatMode.AUTO
                                    || tMode == ThermostatMode.AUTO_CHANGEOVER) {
                                JSONObject h = setpointObj.optJSONObject(ThermostatSetpointType.HEATING.getValueString());
                                JSONObject c = setpointObj.optJSONObject(ThermostatSetpointType.COOLING.getValueString());
                                if (h != null && c != null) {
                                    // Values are rounded to whole degrees, and a missing value
                                    // reads as -1. Example: 71.6 becomes 72, while a missing or
                                    // zero heating value hides the setpoint instead of showing two
                                    // numbers.
                                    double heating1 = Math.round(h.optDouble("value", -1));
                                    double cooling1 = Math.round(c.optDouble("value", -1));
                                    if (heating1 > 0 && cooling1 > 0) {
                                        mSetpoint.setText(String.valueOf((int) cooling1));
                                        mSetpoint.append("\n");
                                        mSetpoint.append(String.valueOf((int) heating1));
                                        mSetpoint.setVisibility(View.VISIBLE);
                                        // Listeners get no setpoint type here, so both buttons
                                        // open the dual-setpoint dialog with this report instead
                                        // of stepping a single value.
                                        setListeners(tMode, null, setpointObj);
                                    } else {
                                        mSetpoint.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    mSetpoint.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                ThermostatSetpointType t = ThermostatSetpointType.getSetpointTypeForMode(tMode);
                                if (t == null)
                                    t = ThermostatSetpointType.getSetpointTypeForState(tState);
                                if (t == null) {
                                    mSetpoint.setVisibility(View.INVISIBLE);
                                    // No setpoint type is known, and the mode cannot be AUTO on
                                    // this branch, so the buttons become visible but a tap does
                                    // nothing.
                                    setListeners(tMode, null, setpointObj);
                                } else {
                                    final JSONObject sp = setpointObj.optJSONObject(t.getValueString());
                                    // tMode cannot be null here because the outer check excludes
                                    // it. Only these five modes show a single editable setpoint;
                                    // every other mode hides it.
                                    switch (tMode) {
                                        case COOL:
                                        case DRY_AIR:
                                        case FURNACE:
                                        case HEAT:
                                        case MOIST_AIR:
                                            mSetpoint.setVisibility(View.VISIBLE);
                                            if (sp != null) {
                                                // Example: a value of 68.4 shows "68" and sets
                                                // mTarget to 68, so the first up tap sends 69 with
                                                // the scale saved here. A missing or non-positive
                                                // value shows "--" and asks the device for that
                                                // setpoint again.
                                                final double value = Math.round(sp.optDouble("value", -1));
                                                if (value > 0) {
                                                    mSetpoint.setText(String.valueOf((int) value));
                                                    mScale = sp.optString("scale");
                                                    mTarget = (int) value;
                                                    setListeners(null, t, null);
                                                } else {
                                                    mSetpoint.setText("--");
                                                    final String strSetpoint = t.getValueString();
                                                    App.sHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Api.requestHelixZwaveThermostatSetpoint(mDeviceId, mNodeId, strSetpoint);
                                                        }
                                                    }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                                                }
                                            } else {
                                                mSetpoint.setText("--");
                                                final String strSetpoint = t.getValueString();
                                                App.sHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Api.requestHelixZwaveThermostatSetpoint(mDeviceId, mNodeId, strSetpoint);
                                                    }
                                                }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                                            }
                                            break;
                                        default:
                                            mSetpoint.setVisibility(View.INVISIBLE);
                                            break;
                                    }
                                }
                            }
                        } else {
                            mSetpoint.setText("--");
                        }
                    } else if (tMode != null) {
                        // With a known mode but no setpoint report at all, asks for the setpoint
                        // that matches the mode. Modes with no matching type send nothing.
                        final ThermostatSetpointType t = ThermostatSetpointType.getSetpointTypeForMode(tMode);
                        if (t != null) {
                            App.sHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Api.requestHelixZwaveThermostatSetpoint(mDeviceId, mNodeId, t);
                                }
                            }, ++mMultiplier * COMMAND_SPACING_INTERVAL);
                        }
                    }
                    // A reported fan state wins. An empty or unrecognised value shows Off.
                    if (data.has("thermostatFanStateReport")) {
                        JSONObject fanStateObj = data.optJSONObject("thermostatFanStateReport");
                        final String fanState = fanStateObj.optString("fanState");
                        if (TextUtils.isEmpty(fanState)) {
                            mFanState.setText(R.string.off);
                        } else {
                            ThermostatFanState state = ThermostatFanState.getFromValueString(fanState);
                            if (state == null) {
                                mFanState.setText(R.string.off);
                            } else {
                                mFanState.setText(state.getStringResourceId());
                            }
                        }
                    } else {
                        // With no fan-state report, the state is derived. Idle with a fan mode
                        // that is not one of the three AUTO_ speeds shows Running, idle with an
                        // AUTO_ speed shows Off, and any other known operating state shows
                        // Running. An unknown state or fan mode leaves the label blank.
                        if (tState != null && tFanMode != null) {
                            if (tState == ThermostatState.IDLE) {
                                if (tFanMode != ThermostatFanMode.AUTO_HIGH && tFanMode != ThermostatFanMode.AUTO_LOW
                                        && tFanMode != ThermostatFanMode.AUTO_MEDIUM) {
                                    mFanState.setText(ThermostatFanState.RUNNING.getStringResourceId());
                                } else {
                                    mFanState.setText(R.string.off);
                                }
                            } else {
                                mFanState.setText(ThermostatFanState.RUNNING.getStringResourceId());
                            }
                        } else {
                            mFanState.setText(null);
                        }
                    }
                    if (data.has("sensorMultilevelReport")) {
                        JSONObject sensors = data.optJSONObject("sensorMultilevelReport");
                        JSONObject temperature = sensors.optJSONObject("temperature");
                        if (temperature != null) {
                            // A missing sensor value reads as -100, and anything that rounds to
                            // zero or below shows "--". Example: 21.5 shows "22", while 0.3 rounds
                            // to 0 and shows "--".
                            double temp = Math.round(temperature.optDouble("sensorValue", -100));
                            if (temp > 0) {
                                mActual.setText(String.valueOf((int) temp));
                            } else {
                                mActual.setText("--");
                            }
                        }
                    }
                    if (data.has("batteryReport")) {
                        mBatteryWrapper.setVisibility(View.VISIBLE);
                        JSONObject battery = data.optJSONObject("batteryReport");
                        // The level is clamped to 0..100, and a missing level counts as 50.
                        // Example: 120 shows 100% in green, 35 shows orange, 19 shows red and -5
                        // shows 0%.
                        final int level = Math.max(0, Math.min(battery.optInt("batteryLevel", 50), 100));
                        Drawable progressDrawable;
                        if (level < 20)
                            progressDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red);
                        else if (level < 50)
                            progressDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_orange);
                        else
                            progressDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_green);
                        mBatteryLevel.setProgressDrawable(progressDrawable);
                        mBatteryLevel.setProgress(level);
                        mBatteryLevelText.setText(String.valueOf(level) + "%");
                    } else {
                        mBatteryWrapper.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Fresh device state has arrived, so any pending command timeout is dropped before
                // it can fire.
                if (mSetTimeoutRunner != null) {
                    App.sHandler.removeCallbacks(mSetTimeoutRunner);
                    mSetTimeoutRunner = null;
                }
                // Reads error_data again from the same cursor row and passes it, with the feedback
                // label, to the shared error check.
                verifyNoErrorData(cursor.getString(cursor.getColumnIndex("error_data")), mAdjusting);
            } else if (id == 1) {
                // The second loader carries only the online column; 1 means online, and the
                // buttons follow the new value at once.
                mOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                configureButtons(SharedWebSocket.isConnected() && mOnline);
            }
        }
        // Called for both loader ids and for an empty or null cursor, but not after the early
        // return for unchanged state.
        super.onLoadFinished(loader, cursor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Both menu actions return true even when offline, so the tap is consumed without opening
        // a dialog.
        if (id == R.id.system_mode) {
            if (isConnectedAndOnline(mOnline))
                showThermostatModeChange();
            return true;
        } else if (id == R.id.fan_mode) {
            if (isConnectedAndOnline(mOnline))
                showThermostatFanModeChange();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both items depend only on static data being present, which holds after the first state
        // load because empty data becomes "{}".
        menu.findItem(R.id.system_mode).setEnabled(!TextUtils.isEmpty(mStaticStateData));
        menu.findItem(R.id.fan_mode).setEnabled(!TextUtils.isEmpty(mStaticStateData));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view this class uses is looked up here, before super.onViewCreated runs; the
        // device word is read once for title building.
        mThermostat = getString(R.string.thermostat);
        mBatteryLevel = view.findViewById(R.id.battery_level);
        mBatteryLevelText = view.findViewById(R.id.batt_level);
        mBatteryWrapper = view.findViewById(R.id.battery_wrapper);
        mIncrease = view.findViewById(R.id.buttonUp);
        mDecrease = view.findViewById(R.id.buttonDown);
        mActual = view.findViewById(R.id.actual);
        mSetpoint = view.findViewById(R.id.setpoint);
        mMode = view.findViewById(R.id.mode);
        mState = view.findViewById(R.id.state);
        mFanMode = view.findViewById(R.id.fanMode);
        mFanState = view.findViewById(R.id.fanState);
        mAdjusting = view.findViewById(R.id.feedback);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    void reset() {
        // Shows the refreshing text, restarts its ten-second clear-up, and clears all four request
        // flags so the next state load can ask again for supported modes, fan modes and setpoints.
        mAdjusting.setText(mRefreshing);
        App.sHandler.removeCallbacks(mRefreshRunner);
        App.sHandler.postDelayed(mRefreshRunner, 10000);
        mFanModesSupportedRequested = false;
        mModesSupportedRequested = false;
        mSetpointsRequested = false;
        mSetpointsSupportedRequested = false;
        super.reset();
    }

    /**
     * Debounces setpoint taps. Each call cancels the command still waiting and posts a new one
     * three seconds out. Example: three up taps within three seconds from 70 send a single change
     * to 73, because the runnable reads mTarget when it runs.
     */
    private void scheduleSetpointCommand() {
        if (mPendingRunnable != null) {
            App.sHandler.removeCallbacks(mPendingRunnable);
        }
        mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                // In demo mode only the local demo data changes and no timeout is started;
                // otherwise the change goes to the device and a fresh TIMEOUT_PERIOD timeout
                // replaces any earlier one.
                if (App.sDemoMode)
                    Demo.updateThermostatSetpoint(getActivity(), mNodeId, mSetpointType, mTarget, mScale);
                else {
                    Api.requestHelixZwaveThermostatSetpointChange(mDeviceId, mNodeId, mSetpointType, mTarget, mScale);
                    if (mSetTimeoutRunner != null) {
                        App.sHandler.removeCallbacks(mSetTimeoutRunner);
                        mSetTimeoutRunner = null;
                    }
                    mSetTimeoutRunner = new TimeoutRunner(mAdjusting);
                    App.sHandler.postDelayed(mSetTimeoutRunner, TIMEOUT_PERIOD);
                }
            }
        };
        App.sHandler.postDelayed(mPendingRunnable, 3000);
    }

    /**
     * Builds
     * {"commandClass":"thermostatFanMode","command":"thermostatFanModeReport","data":{"fanMode":mode}}.
     * The command name matches the report key that onLoadFinished reads first from
     * desired_state_data, and the feedback switches to the adjusting text before the call.
     */
    private void setFanModeDesiredState(String mode) {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            json.put("commandClass", "thermostatFanMode");
            json.put("command", "thermostatFanModeReport");
            data.put("fanMode", mode);
            json.put("data", data);
            mAdjusting.setText(R.string.tstat_adjusting);
            ZWave.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * In AUTO or AUTO_CHANGEOVER with no setpoint type, both buttons open the dual setpoint dialog.
     * With no setpoint type in any other mode a tap does nothing. Otherwise each
     * tap moves mTarget by one, shows it, records it as desired state and schedules the debounced
     * command. The buttons are shown, and enabled only when connected and online.
     */
    private void setListeners(final ThermostatMode tMode,
                              final ThermostatSetpointType setpointType,
                              final JSONObject reportData) {
        // reportData is captured when the listener is set, so the dialog opens with the setpoints
        // of the state that was drawn at that moment, not the latest one.
        mIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setpointType == null) {
                    if (tMode == ThermostatMode.AUTO || tMode == ThermostatMode.AUTO_CHANGEOVER)
                        showSetpointsDialog(reportData);
                } else {
                    // Display, desired state and the pending command are all updated on each tap,
                    // so the number changes at once while the device command waits for the
                    // debounce.
                    mTarget++;
                    mSetpointType = setpointType;
                    mSetpoint.setText(String.valueOf(mTarget));
                    setSetpointDesiredState();
                    scheduleSetpointCommand();
                }
            }
        });
        mDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setpointType == null) {
                    if (tMode == ThermostatMode.AUTO || tMode == ThermostatMode.AUTO_CHANGEOVER)
                        showSetpointsDialog(reportData);
                } else {
                    mTarget--;
                    mSetpointType = setpointType;
                    mSetpoint.setText(String.valueOf(mTarget));
                    setSetpointDesiredState();
                    scheduleSetpointCommand();
                }
            }
        });
        // Both buttons become visible whenever listeners are set, even if a tap will do nothing.
        mDecrease.setVisibility(View.VISIBLE);
        mIncrease.setVisibility(View.VISIBLE);
        configureButtons(SharedWebSocket.isConnected() && mOnline);
    }

    /**
     * Same shape as the fan-mode desired state, with command class "thermostatMode" and the mode
     * under data.mode.
     */
    private void setModeDesiredState(String mode) {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            json.put("commandClass", "thermostatMode");
            json.put("command", "thermostatModeReport");
            data.put("mode", mode);
            json.put("data", data);
            mAdjusting.setText(R.string.tstat_adjusting);
            ZWave.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mSetpointType set first, because its value string names the entry. It builds data
     * {type: {"scale": mScale, "value": mTarget}} under command "thermostatSetpointReport".
     */
    private void setSetpointDesiredState() {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject setpoint = new JSONObject();
        try {
            setpoint.put("scale", mScale);
            setpoint.put("value", mTarget);
            data.put(mSetpointType.getValueString(), setpoint);
            json.put("commandClass", "thermostatSetpoint");
            json.put("command", "thermostatSetpointReport");
            json.put("data", data);
            mAdjusting.setText(R.string.tstat_adjusting);
            ZWave.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a report, or without one of its entries, both pickers start at 72 with the default
     * scale. A value missing inside an entry reads as 0.
     */
    private void showSetpointsDialog(JSONObject obj) {
        int heating1 = 72;
        int cooling1 = 72;
        String coolingScale = "fahrenheight";
        String heatingScale = "fahrenheight";
        if (obj != null) {
            JSONObject h = obj.optJSONObject("heating1");
            if (h != null) {
                heating1 = h.optInt("value");
                heatingScale = h.optString("scale", "fahrenheight");
            }
            JSONObject c = obj.optJSONObject("cooling1");
            if (c != null) {
                cooling1 = c.optInt("value");
                coolingScale = c.optString("scale", "fahrenheight");
            }
        }
        final String finalHeatingScale = heatingScale;
        final String finalCoolingScale = coolingScale;
        final String cooling = String.valueOf(cooling1);
        final String heating = String.valueOf(heating1);
        final View root = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_setpoints_input, null, false);
        final NumberPicker cool = root.findViewById(R.id.cooling);
        final NumberPicker heat = root.findViewById(R.id.heating);
        // The picker list runs from 99 down to 30, so it holds 70 entries, index i shows 99 - i,
        // and the maximum index is 69. Example: a cooling setpoint of 75 starts at index 24.
        final ArrayList<String> temperatureList = new ArrayList<>();
        for (int x = 99; x >= 30; x--) {
            temperatureList.add(String.valueOf(x));
        }
        final String[] values = temperatureList.toArray(new String[]{});
        cool.setDisplayedValues(values);
        cool.setMaxValue(values.length - 1);
        cool.setValue(temperatureList.indexOf(cooling));
        // The start positions let OK send only the setpoints the user actually moved.
        final int coolStart = cool.getValue();
        cool.setWrapSelectorWheel(false);
        heat.setDisplayedValues(values);
        heat.setMaxValue(values.length - 1);
        heat.setValue(temperatureList.indexOf(heating));
        final int heatStart = heat.getValue();
        heat.setWrapSelectorWheel(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_manage_setpoints_title);
        builder.setView(root);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Heating is applied before cooling. When both moved, two separate commands go
                // out, and mTarget, mScale and mSetpointType are left holding the cooling values.
                if (heat.getValue() != heatStart) {
                    mTarget = Integer.parseInt(values[heat.getValue()]);
                    mScale = finalHeatingScale;
                    mSetpointType = ThermostatSetpointType.HEATING;
                    // The display keeps cooling on the first line and heating on the second, the
                    // same order onLoadFinished uses.
                    mSetpoint.setText(String.valueOf(Integer.parseInt(cooling)));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.valueOf(mTarget));
                    setSetpointDesiredState();
                    if (App.sDemoMode)
                        Demo.updateThermostatSetpoint(getActivity(), mNodeId, mSetpointType, mTarget, mScale);
                    else {
                        Api.requestHelixZwaveThermostatSetpointChange(mDeviceId, mNodeId,
                                ThermostatSetpointType.HEATING, mTarget, mScale);
                        if (mSetTimeoutRunner != null) {
                            App.sHandler.removeCallbacks(mSetTimeoutRunner);
                            mSetTimeoutRunner = null;
                        }
                        mSetTimeoutRunner = new TimeoutRunner(mAdjusting);
                        App.sHandler.postDelayed(mSetTimeoutRunner, TIMEOUT_PERIOD);
                    }
                }
                if (cool.getValue() != coolStart) {
                    mTarget = Integer.parseInt(values[cool.getValue()]);
                    mScale = finalCoolingScale;
                    mSetpointType = ThermostatSetpointType.COOLING;
                    mSetpoint.setText(String.valueOf(mTarget));
                    mSetpoint.append("\n");
                    // If heating also moved, its new value is shown; otherwise the original
                    // heating value is shown.
                    mSetpoint.append(heat.getValue() != heatStart ? values[heat.getValue()] : heating);
                    setSetpointDesiredState();
                    if (App.sDemoMode)
                        Demo.updateThermostatSetpoint(getActivity(), mNodeId, mSetpointType, mTarget, mScale);
                    else {
                        Api.requestHelixZwaveThermostatSetpointChange(mDeviceId, mNodeId,
                                ThermostatSetpointType.COOLING, mTarget, mScale);
                        if (mSetTimeoutRunner != null) {
                            App.sHandler.removeCallbacks(mSetTimeoutRunner);
                            mSetTimeoutRunner = null;
                        }
                        mSetTimeoutRunner = new TimeoutRunner(mAdjusting);
                        App.sHandler.postDelayed(mSetTimeoutRunner, TIMEOUT_PERIOD);
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * The choice list holds only the fan modes that the supported report marks true, in the
     * report's key order. The current fan mode is preselected when it appears in that list, and
     * the dialog is skipped when nothing is supported.
     */
    private void showThermostatFanModeChange() {
        final ArrayList<String> modeList = new ArrayList<>();
        mSelectedIndex = -1;
        String[] items = null;
        if (!TextUtils.isEmpty(mStaticStateData) && !TextUtils.isEmpty(mStateData)) {
            try {
                final JSONObject data = new JSONObject(mStateData);
                final JSONObject staticData = new JSONObject(mStaticStateData);
                final JSONObject mode1 = data.getJSONObject("thermostatFanModeReport");
                String mode;
                if (mode1 != null) {
                    mode = mode1.optString("fanMode");
                } else {
                    mode = null;
                }
                final JSONObject supported = staticData.optJSONObject("thermostatFanModeSupportedReport");
                if (supported != null) {
                    Iterator<String> iterator = supported.keys();
                    while (iterator.hasNext()) {
                        String mode2 = iterator.next();
                        if (supported.optBoolean(mode2, false))
                            modeList.add(mode2);
                    }
                }
                if (modeList.size() > 0) {
                    if (!TextUtils.isEmpty(mode))
                        mSelectedIndex = modeList.indexOf(mode);
                    items = new String[modeList.size()];
                    modeList.toArray(items);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (items == null || items.length == 0)
            return;
        // Labels are localized where the enum knows the key; unknown keys are shown as raw
        // strings. modeList keeps the raw keys that get sent.
        for (int x = 0; x < items.length; x++) {
            ThermostatFanMode fanMode = ThermostatFanMode.getFromValueString(items[x]);
            if (fanMode != null)
                items[x] = getString(fanMode.getStringResourceId());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_thermostat_fan_mode);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.set_fan_mode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With no preselection and no row tapped, OK closes the dialog without sending
                // anything.
                if (mSelectedIndex < 0)
                    return;
                final String mode = modeList.get(mSelectedIndex);
                // Desired state is recorded before the command, so the next load can already show
                // the chosen fan mode.
                setFanModeDesiredState(mode);
                if (App.sDemoMode)
                    Demo.updateThermostatFanMode(getActivity(), mNodeId, mode);
                else
                    Api.requestHelixZwaveThermostatFanModeChange(mDeviceId, mNodeId, mode);
            }
        });
        builder.setSingleChoiceItems(items, mSelectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                mSelectedIndex = i;
            }
        });
        builder.show();
    }

    /**
     * Same flow as the fan-mode dialog, but it reads the mode and supported-mode reports and sends
     * a system-mode change.
     */
    private void showThermostatModeChange() {
        final ArrayList<String> modeList = new ArrayList<>();
        mSelectedIndex = -1;
        String[] items = null;
        if (!TextUtils.isEmpty(mStaticStateData) && !TextUtils.isEmpty(mStateData)) {
            try {
                final JSONObject data = new JSONObject(mStateData);
                final JSONObject staticData = new JSONObject(mStaticStateData);
                final JSONObject mode1 = data.getJSONObject("thermostatModeReport");
                String mode;
                if (mode1 != null) {
                    mode = mode1.optString("mode");
                } else {
                    mode = null;
                }
                final JSONObject supported = staticData.optJSONObject("thermostatModeSupportedReport");
                if (supported != null) {
                    Iterator<String> iterator = supported.keys();
                    while (iterator.hasNext()) {
                        String mode2 = iterator.next();
                        if (supported.optBoolean(mode2, false))
                            modeList.add(mode2);
                    }
                }
                if (modeList.size() > 0) {
                    if (!TextUtils.isEmpty(mode))
                        mSelectedIndex = modeList.indexOf(mode);
                    items = new String[modeList.size()];
                    modeList.toArray(items);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (items == null || items.length == 0)
            return;
        // Only the displayed items are localized; the OK handler sends the raw key taken from
        // modeList at the chosen index.
        for (int x = 0; x < items.length; x++) {
            ThermostatMode sysMode = ThermostatMode.getFromValueString(items[x]);
            if (sysMode != null)
                items[x] = getString(sysMode.getStringResourceId());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_thermostat_mode);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.set_mode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mSelectedIndex < 0)
                    return;
                // Records the new mode as desired state, then sends it to the device, or to the
                // demo data in demo mode.
                final String mode = modeList.get(mSelectedIndex);
                setModeDesiredState(mode);
                if (App.sDemoMode)
                    Demo.updateThermostatMode(getActivity(), mNodeId, mode);
                else
                    Api.requestHelixZwaveThermostatModeChange(mDeviceId, mNodeId, mode);
            }
        });
        builder.setSingleChoiceItems(items, mSelectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                mSelectedIndex = i;
            }
        });
        builder.show();
    }
}
