package com.telvilix.fragments.ha;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.handlers.ZWave;
import com.telvilix.util.Demo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the detail screen for lights.
 *
 */
public class LightDetailFragment extends HADeviceDetailFragment implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Both controls are driven from the cursor data in onLoadFinished() and by the user, so every
     * programmatic change below is made with the listeners detached.
     */
    private SeekBar mSeeker;
    private TextView mLevel;

    private RelativeLayout mSeekerWrapper;

    private String mOn;
    private String mOff;
    private String mTurningOff;
    private String mTurningOn;
    private String mLight;
    private String mDimmer;

    /**
     * Set from the generic or specific type in onLoadFinished(); it decides between the
     * multi-level and binary request paths and whether the seek bar is shown.
     */
    private boolean mIsMultiLevel;

    /**
     * Only user drags write this, and onStopTrackingTouch() sends it as the new level.
     */
    private int mProgress;

    /**
     * Configures the main on/off button and the level seeker element.
     *
     * @param clickable
     */
    @Override
    void configureButtons(boolean clickable) {
        // The switch and seek bar are always enabled or disabled together, so neither can send a
        // request on its own while the other is locked.
        mSeeker.setEnabled(clickable);
        mState.setEnabled(clickable);
    }

    /**
     * Button listener to turn the light on and off.
     * Calls various functions with appropriate parameters for demo vs. cloud mode.
     *
     * @param buttonView - The control.
     * @param isChecked - Whether or not the control is checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Prepare for requests by setting spinners, etc.
        int state;
        if (isChecked) {
            mStatus.setText(mTurningOn);
            // 255 is sent to both the binary and the multi-level API path; only the demo path
            // narrows it.
            state = 255;
        } else  {
            mStatus.setText(mTurningOff);
            state = 0;
        }

        // Send the requests.
        setDesiredState(mDeviceId, mNodeId, state);
        if (mIsMultiLevel) {
            if (App.sDemoMode) {
                // The mask maps on to 99 and off to 0 (255 & 0x63 = 99), which the level display
                // below treats as 100%.
                Demo.updateLightState(getActivity(), mNodeId, state & 0x63);
            } else {
                Api.requestHelixZwaveSwitchMultiLevelChange(mDeviceId, mNodeId, state);
            }
        } else {
            if (App.sDemoMode) {
                // The binary demo state is stored as 1 or 0, not as a level.
                Demo.updateLightState(getActivity(), mNodeId, isChecked ? 1 : 0);
            } else {
                Api.requestHelixZwaveSwitchBinaryStateChange(mDeviceId, mNodeId, isChecked);
            }
        }

        // But if in demo mode end here, otherwise start up the error timer.
        if (App.sDemoMode) {
            // Demo updates apply locally, so no feedback timeout is armed.
            return;
        }
        // Cancel any pending timer first so only one timeout is ever queued; a new command
        // restarts the 20 second wait.
        if (null != mSetTimeoutRunner) {
            App.sHandler.removeCallbacks(mSetTimeoutRunner);
            mSetTimeoutRunner = null;
        }
        mSetTimeoutRunner = new TimeoutRunner(mStatus);
        App.sHandler.postDelayed(mSetTimeoutRunner, TIMEOUT_PERIOD);
    }
    
    /**
     * Required by the dashboard.
     *
     * @param inflater - Inflates layout.
     * @param container - The ViewParent into which the controls will be inflated.
     * @param savedInstanceState - Any saved instance of this fragment.
     * @return The inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_light_detail, container, false);
    }

    /**
     * This is called when our Uri loader completes its query
     * on a background thread.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Get the device state, command data, and error data - but don't assume any succeeded.
        int loaderId = loader.getId();
        if (null != data && !data.isClosed() && data.moveToFirst()) {
            if (0 == loaderId) {

                // Does this light support multi-level?
                String genericType = data.getString(data.getColumnIndex("generic_type"));
                String specificType = data.getString(data.getColumnIndex("specific_type"));

                // Get the command data.
                String commandData = data.getString(data.getColumnIndex("command_data"));

                // Was an error returned on the last command?
                String errorData = data.getString(data.getColumnIndex("error_data"));
                // Only a "nodeOutOfRange" error marks the last command as failed; any other error
                // text leaves mFailed false.
                mFailed = !TextUtils.isEmpty(errorData) && errorData.contains("nodeOutOfRange");

                // Enable /disable the level seek bar.
                mIsMultiLevel = (!TextUtils.isEmpty(specificType) && specificType.toLowerCase().contains("switchmulti")) ||
                                (!TextUtils.isEmpty(genericType) && genericType.toLowerCase().contains("switchmulti"));

                // If it's multi-level then add the seek element.
                if (mIsMultiLevel) {
                    // The seek bar is shown only when either type name contains "switchmulti",
                    // case-insensitively.
                    mSeekerWrapper.setVisibility(View.VISIBLE);
                } else {
                    mSeekerWrapper.setVisibility(View.GONE);
                }

                // Get the name and the state data.
                String friendlyName = data.getString(data.getColumnIndex("friendly_name"));
                String stateData = data.getString(data.getColumnIndex("state_data"));
                String desiredStateData = data.getString(data.getColumnIndex("desired_state_data"));

                // Make sure we have the most correct set of state data possible.
                stateData = verifyStateData(stateData, mStatus);

                // Default to empty desired state data.
                if (TextUtils.isEmpty(desiredStateData)) {
                    // An empty object makes the parse below fall back to the current state's
                    // basicReport instead of failing.
                    desiredStateData = "{}";
                }

                // For requesting updated state values.
                mMultiplier = 0;

                // Request an initial state update and the name, also request the command classes but ONLY if we don't have the command data already.
                if (!mRefreshed && SharedWebSocket.isConnected()) {
                    // Runs at most once per fragment instance, and only while the socket is
                    // connected; if it is not, the next load tries again.
                    mRefreshed = true;
                    Api.requestHelixZwaveDeviceName(mDeviceId, mNodeId);

                    // Request the current state after a short delay.
                    if (mIsMultiLevel) {
                        // Requests are spaced 250 ms apart by mMultiplier, which starts from 0.
                        // The state request goes out at 250 ms and the command classes request at
                        // 500 ms.
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveSwitchMultiLevelState(mDeviceId, mNodeId);
                            }
                        }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                    } else {
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveSwitchBinaryState(mDeviceId, mNodeId);
                            }
                        }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                    }

                    Api.requestHelixZwaveDeviceName(mDeviceId, mNodeId);

                    // If we don't have any command data, request it.
                    if (TextUtils.isEmpty(commandData)) {
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveNodeCommandClasses(mDeviceId, mNodeId);
                            }
                        }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                    }
                }

                // Fall back to a default name built from the node id.
                mDeviceName = friendlyName;
                // mDeviceName keeps the stored name even when it is empty; the fallback, such as
                // the dimmer label plus " 5" for node 5, is only used for the title.
                if (TextUtils.isEmpty(friendlyName)) {
                    if (mIsMultiLevel) {
                        friendlyName = mDimmer + " " + String.valueOf(mNodeId);
                    } else {
                        friendlyName = mLight + " " + String.valueOf(mNodeId);
                    }
                }

                // Show the friendly name as the title.
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(friendlyName);
                getActivity().invalidateOptionsMenu();

                // Enable or disable the button.
                configureButtons(SharedWebSocket.isConnected() && mOnline);

                // Nothing more to do if the state data hasn't changed.
                if (TextUtils.isEmpty(mStateData)) {
                    // If stateData equals the last value shown, the return below also skips the
                    // timeout cancel and the superclass call at the end.
                    mStateData = stateData;
                } else {
                    if (stateData.equals(mStateData)) {
                        return;
                    } else {
                        mStateData = stateData;
                    }
                }

                // Temporarily remove the listeners before changing the control state.
                mState.setOnCheckedChangeListener(null);
                // Without detaching, setChecked() and setProgress() would call back into this
                // fragment and send a change request for a value that came from the device.
                mSeeker.setOnSeekBarChangeListener(null);

                // Get the current state value and update UI appropriately.
                try {
                    JSONObject obj = new JSONObject(stateData);
                    JSONObject objDesired = new JSONObject(desiredStateData);

                    // Check to see if we have desired state data
                    JSONObject data1 = null;
                    // The desired state written by setDesiredState() wins over the reported state,
                    // so the requested level shows until a newer report arrives.
                    if (objDesired.has("basicReport")) {
                        data1 = objDesired.optJSONObject("basicReport");
                    } else if (obj.has("basicReport")) {
                        data1 = obj.optJSONObject("basicReport");
                    }

                    if (null != data1) {
                        // If the current state is unknown, show it as off and refreshing.
                        if (data1.optBoolean("currentUnknown", true)) {
                            // A report with no currentUnknown flag counts as unknown, because the
                            // default is true.
                            mState.setChecked(false);
                            mStatus.setText(mRefreshing);
                            mIcon.setImageResource(R.drawable.ic_light_off);
                            mSeeker.setProgress(0);
                            mLevel.setText("0%");
                        } else {
                            // Get the current level, this will also determine whether the icon is on or off.
                            int currentValue = data1.optInt("currentValue", 0);
                            if (currentValue > 0) {
                                mState.setChecked(true);
                                mStatus.setText(mOn);
                                mIcon.setImageResource(R.drawable.ic_light);
                            } else {
                                mState.setChecked(false);
                                mStatus.setText(mOff);
                                mIcon.setImageResource(R.drawable.ic_light_off);
                            }

                            // If this is a multi-level switch then update
                            // the seekbar and percentage level.
                            if (mIsMultiLevel) {
                                if (currentValue > 99) currentValue = 99;
                                // API level 24 only!
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    // The animated overload exists only from API 24.
                                    mSeeker.setProgress(currentValue, true);
                                } else {
                                    mSeeker.setProgress(currentValue);
                                }
                                // The division is integer division: 99 shows 100%, 50 shows 50%
                                // (5000 / 99 = 50), 1 shows 1%.
                                int percentage = (currentValue * 100) / 99;
                                mLevel.setText(percentage + "%");
                            }
                        }
                    } else {
                        // Neither object has a basicReport, so the light is shown as off while
                        // refreshing.
                        mStatus.setText(mRefreshing);
                        mIcon.setImageResource(R.drawable.ic_light_off);
                        mState.setChecked(false);
                        mSeeker.setProgress(0);
                        mLevel.setText("0%");
                    }
                } catch (JSONException e) {
                    // On a parse failure the controls keep their previous values, and the
                    // listeners are still reattached below.
                    e.printStackTrace();
                }

                // Reattach the listeners.
                mState.setOnCheckedChangeListener(this);
                mSeeker.setOnSeekBarChangeListener(this);

                // Remove the local timeout callback, we have data.
                if (null != mSetTimeoutRunner) {
                    // A fresh state arrived, so the pending "no response" timeout is no longer
                    // needed.
                    App.sHandler.removeCallbacks(mSetTimeoutRunner);
                    mSetTimeoutRunner = null;
                }

                // The 'current' state data was successfully retrieved, just verify that there's no error data.
                verifyNoErrorData(data.getString(data.getColumnIndex("error_data")), mStatus);

            } else if (1 == loaderId) {
                // Get the online state and enable or disable the controls.
                mOnline = data.getInt(data.getColumnIndex("online")) == 1;
                // Token 1 carries only the online flag. Controls stay disabled unless the socket
                // is connected and the device is online.
                configureButtons(SharedWebSocket.isConnected() && mOnline);
            }
        }

        // Call through to the superclass.
        super.onLoadFinished(loader,  data);
    }

    /**
     * Called when the seek bar changes; it assumes the user is changing
     * the value because it's explicitly updating the UI here.
     *
     * @param seekBar
     * @param progress
     * @param fromUser - Whether or not the user is changing the progress.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic progress changes must not overwrite the value the user is about to release;
        // the label still updates for every change.
        if (fromUser) {
            mProgress = progress;
        }
        int percentage = (progress * 100) / 99;
        mLevel.setText(percentage + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mProgress = seekBar.getProgress();
    }

    /**
     * Issues a multi-level change when the seek bar stops tracking touch,
     * which is as reliable as we can be.  Not perfect, so we also set a
     * timeout for feedback if nothing arrives in 20 seconds.  And then
     * if the value gets changed externally,
     * onLoadFinished() will have the latest value anyway.
     *
     * @param seekBar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Update the light status.
        mState.setOnCheckedChangeListener(null);
        mState.setChecked(mProgress > 0);
        mState.setOnCheckedChangeListener(this);

        // Prepare for feedback.
        setDesiredState(mDeviceId, mNodeId, mProgress);

        // Demo updates apply locally, so no request or feedback timeout is needed.
        if (App.sDemoMode) {
            Demo.updateLightState(getActivity(), mNodeId, mProgress);
            return;
        }

        // Send the change request.
        Api.requestHelixZwaveSwitchMultiLevelChange(mDeviceId, mNodeId, mProgress);

        // Start up the error timer.
        if (null != mSetTimeoutRunner) {
            App.sHandler.removeCallbacks(mSetTimeoutRunner);
            mSetTimeoutRunner = null;
        }
        // The timer starts when the user releases the seek bar, not on every progress step.
        mSetTimeoutRunner = new TimeoutRunner(mStatus);
        App.sHandler.postDelayed(mSetTimeoutRunner, TIMEOUT_PERIOD);
    }

    /**
     * Loads up the strings, controls, etc.
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Strings
        mLight = getString(R.string.light);
        mDimmer = getString(R.string.dimmer);

        mOn = getString(R.string.on);
        mOff = getString(R.string.off);

        mTurningOff = getString(R.string.turning_off);
        mTurningOn = getString(R.string.turning_on);

        // Set up our controls.
        mIcon = view.findViewById(R.id.light_icon);
        mState = view.findViewById(R.id.state);
        mStatus = view.findViewById(R.id.status);

        // Seeker for multi-level switches and its level text.
        mSeeker = view.findViewById(R.id.seeker);
        mSeekerWrapper = view.findViewById(R.id.seeker_wrapper);
        mLevel = view.findViewById(R.id.level);

        // The controls are looked up before calling through, so they are already assigned when the
        // superclass runs.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Assembles the desired state data and stores it.
     * 
     * @param deviceId
     * @param nodeId
     * @param currentValue
     */
    private void setDesiredState(String deviceId, int nodeId, int currentValue) {

        // Build a basic report holding the new value.
        JSONObject cmd = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // This is the same commandClass/command/data shape that onLoadFinished() reads back
            // from the desired_state_data basicReport.
            cmd.put("commandClass", "basic");
            cmd.put("command", "basicReport");

            // currentUnknown is false, so the screen shows the requested value instead of the
            // refreshing state.
            data.put("currentUnknown", false);

            data.put("currentValue", currentValue);
            cmd.put("data", data);

            // Update the desired state value.
            ZWave.processCompoundDesiredState(getActivity(), deviceId, nodeId, cmd);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
