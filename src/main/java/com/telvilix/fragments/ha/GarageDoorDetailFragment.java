/*
 * Shows one Z-Wave garage door and lets the user open or close it with a switch. A toggle first
 * records the requested state locally through setDesiredState. It then either updates demo data or
 * sends an API request and arms a timeout runner. Loader results drive the rest: loader 0 carries
 * the device row (name, state, desired state, errors) and redraws the title, switch, status text
 * and icon, while loader 1 carries the online flag that enables the switch. The first load while
 * connected and online also queues spaced refresh requests.
 */
package com.telvilix.fragments.ha;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.handlers.ZWave;
import com.telvilix.util.Demo;

import org.json.JSONException;
import org.json.JSONObject;

public class GarageDoorDetailFragment extends HADeviceDetailFragment implements CompoundButton.OnCheckedChangeListener {
    private String mController;
    private String mOpen;
    private String mOpening;
    private String mClosing;
    private String mClosed;
    private String mStopped;

    @Override
    void configureButtons(boolean state) {
        // Only the switch is enabled or disabled; the status text and icon stay as they are.
        mState.setEnabled(state);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The desired state is stored before the command is sent, so the next load can show the
        // requested position, since onLoadFinished reads it before the reported state.
        setDesiredState(mDeviceId, mNodeId, isChecked);
        if(App.sDemoMode) {
            Demo.updateGarageDoorState(getActivity(), mNodeId, isChecked);
        } else {
            Api.requestHelixZwaveGarageDoorStateChange(mDeviceId, mNodeId, isChecked);
            // Any pending timeout is cancelled first, so only one runner is ever queued and each
            // toggle restarts the countdown.
            if(mSetTimeoutRunner != null) {
                App.sHandler.removeCallbacks(mSetTimeoutRunner);
                mSetTimeoutRunner = null;
            }
            mSetTimeoutRunner = new TimeoutRunner(mStatus);
            App.sHandler.postDelayed(mSetTimeoutRunner, TIMEOUT_PERIOD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_door_detail, container, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();

        // An empty or closed cursor skips all UI updates but still reaches the super call at the
        // end.
        if (data != null && !data.isClosed() && data.moveToFirst()) {
            if (id == 0) {
                String error = data.getString(data.getColumnIndex("error_data"));
                // mFailed is true only when the error text contains "nodeOutOfRange"; an empty or
                // null error clears it.
                mFailed = !TextUtils.isEmpty(error) && error.contains("nodeOutOfRange");

                String deviceName = data.getString(data.getColumnIndex("friendly_name"));
                String state = data.getString(data.getColumnIndex("state_data"));
                String desiredState = data.getString(data.getColumnIndex("desired_state_data"));
                String newState = verifyStateData(state, mStatus);

                // Falling back to "{}" lets the JSONObject parse below succeed with no keys
                // instead of failing on an empty string.
                if(TextUtils.isEmpty(desiredState)) desiredState = "{}";

                // The delays grow as 1x and then 2x COMMAND_SPACING_INTERVAL, so the name, state
                // and command-class requests go out one after another rather than together.
                mMultiplier = 0;
                // mRefreshed limits this refresh to the first load that finds the socket connected
                // and the device online.
                if (!mRefreshed && SharedWebSocket.isConnected() && mOnline) {
                    mRefreshed = true;
                    Api.requestHelixZwaveDeviceName(mDeviceId, mNodeId);
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Api.requestHelixZwaveGarageDoorState(mDeviceId, mNodeId);
                        }
                    }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);

                    String commandData = data.getString(data.getColumnIndex("command_data"));
                    // Command classes are requested only when the row has none stored yet.
                    if(TextUtils.isEmpty(commandData)) {
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveNodeCommandClasses(mDeviceId, mNodeId);
                            }
                        }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                    }
                }

                mDeviceName = deviceName;
                String name = mDeviceName;
                // Without a stored name, the title falls back to the controller label plus the
                // node id, for example "<door_controller> 5".
                if (TextUtils.isEmpty(name)) name = mController + " " + mNodeId;
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(name);
                getActivity().invalidateOptionsMenu();

                configureButtons(SharedWebSocket.isConnected() && mOnline);

                // When the new state equals the last one shown, the method returns here, so the
                // redraw, timeout cancel, error check and super call below are not reached.
                if(TextUtils.isEmpty(mStateData)) mStateData = newState;
                else {
                    if(newState.equals(mStateData)) {
                        return;
                    } else mStateData = newState;
                }
                // The listener is detached so that the setChecked calls below do not fire
                // onCheckedChanged and send the command again.
                mState.setOnCheckedChangeListener(null);
                try {
                    JSONObject jState = new JSONObject(newState);
                    JSONObject jDesiredState = new JSONObject(desiredState);

                    JSONObject jReportData = null;
                    // A desired-state report wins over the reported state, so the switch keeps
                    // showing the user's pending choice until the stored desired state changes.
                    if(jDesiredState.has("barrierOperatorReport")) jReportData = jDesiredState.optJSONObject("barrierOperatorReport");
                    else if(jState.has("barrierOperatorReport")) jReportData = jState.optJSONObject("barrierOperatorReport");

                    if(jReportData != null) {
                        String temp = jReportData.optString("state");
                        // "open", "opening" and "closing" check the switch, while "stopped",
                        // "closed" and an empty state leave it unchecked; only "open" and "closed"
                        // get their own icons.
                        if(TextUtils.isEmpty(temp)) {
                            mState.setChecked(false);
                            mStatus.setText(mRefreshing);
                            mIcon.setImageResource(R.drawable.ic_garage_unknown);
                        } else if(temp.equals("open")) {
                            mState.setChecked(true);
                            mStatus.setText(mOpen);
                            mIcon.setImageResource(R.drawable.ic_garage_open);
                        } else if(temp.equals("opening")) {
                            mState.setChecked(true);
                            mStatus.setText(mOpening);
                            mIcon.setImageResource(R.drawable.ic_garage_unknown);
                        } else if(temp.equals("closing")) {
                            mState.setChecked(true);
                            mStatus.setText(mClosing);
                            mIcon.setImageResource(R.drawable.ic_garage_unknown);
                        } else if(temp.equals("stopped")) {
                            mState.setChecked(false);
                            mStatus.setText(mStopped);
                            mIcon.setImageResource(R.drawable.ic_garage_unknown);
                        } else { // closed
                            mState.setChecked(false);
                            mStatus.setText(mClosed);
                            mIcon.setImageResource(R.drawable.ic_garage_closed);
                        }
                    } else {
                        mState.setChecked(false);
                        mStatus.setText(mRefreshing);
                        mIcon.setImageResource(R.drawable.ic_garage_unknown);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mState.setOnCheckedChangeListener(this);

                // A redrawn state counts as a response, so the pending timeout is dropped.
                if(mSetTimeoutRunner != null) {
                    App.sHandler.removeCallbacks(mSetTimeoutRunner);
                    mSetTimeoutRunner = null;
                }

                String errorData = data.getString(data.getColumnIndex("error_data"));
                verifyNoErrorData(errorData, mStatus);
            } else if(id == 1) {
                // Loader 1 reads the online column; only the value 1 counts as online.
                mOnline = data.getInt(data.getColumnIndex("online")) == 1;
                configureButtons(SharedWebSocket.isConnected() && mOnline);
            }
        }

        super.onLoadFinished(loader, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Strings and views are assigned before the base class's onViewCreated runs.
        mController = getString(R.string.door_controller);
        mOpen = getString(R.string.open);
        mClosed = getString(R.string.closed);
        mClosing = getString(R.string.closing);
        mOpening = getString(R.string.opening);
        mStopped = getString(R.string.stopped);

        mIcon = view.findViewById(R.id.garage_icon);
        mState = view.findViewById(R.id.state);
        mStatus = view.findViewById(R.id.status);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds
     * {"commandClass":"barrierOperator","command":"barrierOperatorReport","data":{"state":"open"|"closed"}},
     * the same report shape that onLoadFinished reads back from desired_state_data.
     */
    private void setDesiredState(String deviceId, int nodeId, boolean open) {
        JSONObject jState = new JSONObject();
        JSONObject jMsg = new JSONObject();
        try {
            jState.put("commandClass", "barrierOperator");
            jState.put("command", "barrierOperatorReport");
            jMsg.put("state", open ? "open" : "closed");
            jState.put("data", jMsg);
            ZWave.processCompoundDesiredState(getActivity(), deviceId, nodeId, jState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
