/*
 * Shows one Z-Wave door lock and lets the user lock or unlock it. Loader results drive most of the
 * work. Loader 0 delivers the device row: the first time the device is connected and online it
 * schedules spaced-out API refresh requests, then it renders the lock mode, battery level and
 * bottom navigation from the stored JSON. Loader 1 delivers only the online flag. Toggling the
 * switch writes an optimistic desired state, sends the lock command and starts a 20-second
 * timeout. Time-parameter and time-offset reports found in the stored state are compared against
 * the phone and then deleted from the row's state_data by removeCompoundStateElement. The
 * inherited fields (mState, mStatus, mIcon, mOnline, mRefreshed, mMultiplier, mSetTimeoutRunner)
 * are shared with HADeviceDetailFragment.
 */
package com.telvilix.fragments.ha;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.DeviceUserListActivity;
import com.telvilix.activities.LockEventLogListActivity;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.handlers.ZWave;
import com.telvilix.util.Demo;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the lock switch and for the bottom navigation. The navigation
 * listener is registered in onViewCreated, while the switch listener is attached and detached
 * inside onLoadFinished.
 */
public class LockDetailFragment extends HADeviceDetailFragment implements CompoundButton.OnCheckedChangeListener,
        BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * These localized labels are filled in onViewCreated, so they are null until the view exists.
     */
    private String mJammed;
    private String mLock;
    private String mLocked;
    private String mLocking;
    private String mUnlocked;
    private String mUnlocking;

    private ProgressBar mBatteryLevel;
    private TextView mBatteryLevelText;
    private RelativeLayout mBatteryWrapper;
    private BottomNavigationView mBottomNav;
    /**
     * The status text's original colors are kept so a jammed (red) status can be switched back to
     * the normal colors later.
     */
    private ColorStateList mStatusDefaultColors;

    /**
     * These two flags are set in onLoadFinished when the command-class list mentions time support.
     * They gate whether stored time reports are checked.
     */
    private boolean mSupportsTimeParameters;
    private boolean mSupportsTime;
    /**
     * Both flags start true, so no log-count or user-count request is sent until reset() sets them
     * false. Each is set true again once its request goes out, which limits the request to one per
     * reset.
     */
    private volatile boolean mDoorLockLoggingSupportedRequested = true;
    private volatile boolean mUserCodesSupportedRequested = true;

    @Override
    void configureButtons(boolean enabled) {
        mState.setEnabled(enabled);
    }

    /**
     * Rebuilds the lock's reported clock as a UTC instant and measures its distance from the
     * phone's clock. If they differ by more than ten minutes, a time-parameters sync is requested.
     * Example: the lock reports 12:00:00 UTC and the phone reads 12:11:00 UTC, so delta is 660000
     * ms, which is over 600000 ms, so a sync is requested. Nothing happens while disconnected or
     * offline, and the report then stays stored.
     */
    private void maybeSyncLockTimeParameters(JSONObject report) {
        if (!SharedWebSocket.isConnected() || !mOnline) {
            return;
        }

        // Time the lock reported, in UTC.
        Calendar lockTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() zeroes every field, including milliseconds, so only the reported fields make up
        // the instant rather than leftovers from the current time.
        lockTime.clear();
        lockTime.set(Calendar.YEAR, report.optInt("year"));
        // Calendar months are zero-based, while the report's month is taken as one-based, hence
        // the minus one.
        lockTime.set(Calendar.MONTH, report.optInt("month") - 1);
        lockTime.set(Calendar.DAY_OF_MONTH, report.optInt("day"));
        lockTime.set(Calendar.HOUR_OF_DAY, report.optInt("hourUtc"));
        lockTime.set(Calendar.MINUTE, report.optInt("minuteUtc"));
        lockTime.set(Calendar.SECOND, report.optInt("secondUtc"));

        long delta = Math.abs(System.currentTimeMillis() - lockTime.getTimeInMillis());
        System.out.println("Delta: " + delta);
        if (delta > 10 * 60 * 1000L) {
            Api.requestHelixZwaveDeviceTimeParametersSync(mDeviceId, mNodeId);
            Toast.makeText(getActivity(), R.string.toast_time_updated, Toast.LENGTH_LONG).show();
        }
        // The report is removed whether or not a sync was sent, so the same report is not checked
        // again on the next load.
        removeCompoundStateElement(getActivity(), mDeviceId, mNodeId, "timeParametersReport");
    }

    /**
     * Any nonzero hour or minute offset in the report triggers an offset sync request and a toast.
     * When both are zero the method returns before the removal step, so that report stays in
     * state_data.
     */
    private void maybeSyncTimeOffset(JSONObject report) {
        if (!SharedWebSocket.isConnected() || !mOnline) {
            return;
        }

        int hourTzo = report.optInt("hourTzo");
        int minuteTzo = report.optInt("minuteTzo");
        if (hourTzo == 0 && minuteTzo == 0) {
            return;
        } else {
            Api.requestHelixZwaveDeviceTimeOffsetSync(mDeviceId, mNodeId);
            Toast.makeText(getActivity(), R.string.toast_time_offset_updated, Toast.LENGTH_LONG).show();
        }
        removeCompoundStateElement(getActivity(), mDeviceId, mNodeId, "timeOffsetReport");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mStatus.setText(mLocking);
        } else {
            mStatus.setText(mUnlocking);
        }
        setDesiredState(mDeviceId, mNodeId, isChecked);

        if (App.sDemoMode) {
            Demo.updateLockState(getActivity(), mNodeId, isChecked);
        } else {
            Api.requestHelixZwaveDoorLockStateChange(mDeviceId, mNodeId, isChecked);

            // Any earlier timeout is cancelled, so only one is ever pending and a repeated toggle
            // restarts the 20-second window.
            if (mSetTimeoutRunner != null) {
                App.sHandler.removeCallbacks(mSetTimeoutRunner);
                mSetTimeoutRunner = null;
            }
            mSetTimeoutRunner = new TimeoutRunner(mStatus);
            App.sHandler.postDelayed(mSetTimeoutRunner, 20 * 1000L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_detail, container, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        final int id = loader.getId();
        if (c != null && !c.isClosed()) {
            if (c.moveToFirst()) {
                if (id == 0) {
                    String errorData = c.getString(c.getColumnIndex("error_data"));
                    // mFailed is true only when error_data is non-empty and contains
                    // "nodeOutOfRange".
                    mFailed = !TextUtils.isEmpty(errorData) && errorData.contains("nodeOutOfRange");

                    String friendlyName = c.getString(c.getColumnIndex("friendly_name"));
                    String stateData = c.getString(c.getColumnIndex("state_data"));
                    String staticStateData = c.getString(c.getColumnIndex("static_state_data"));
                    String desiredStateData = c.getString(c.getColumnIndex("desired_state_data"));
                    String commandData = c.getString(c.getColumnIndex("command_data"));

                    String state = verifyStateData(stateData, mStatus);

                    // Empty static and desired data become "{}" so the JSONObject constructors
                    // below parse an empty object instead of throwing.
                    if (TextUtils.isEmpty(staticStateData)) {
                        staticStateData = "{}";
                    }

                    if (TextUtils.isEmpty(desiredStateData)) {
                        desiredStateData = "{}";
                    }

                    // Restarting the multiplier at zero makes each load's delayed requests begin
                    // one interval after now. Example on a first refresh with battery support: the
                    // name is requested immediately, the lock state at 1 interval and the battery
                    // at 2 intervals. Later requests in this method continue counting from there.
                    mMultiplier = 0;
                    // mRefreshed limits this initial refresh to once. Without known command data,
                    // the command classes are requested instead of the battery level.
                    if (!mRefreshed && SharedWebSocket.isConnected() && mOnline) {
                        mRefreshed = true;
                        // Requests are spaced 250 ms apart
                        Api.requestHelixZwaveDeviceName(mDeviceId, mNodeId);
                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Api.requestHelixZwaveDoorLockState(mDeviceId, mNodeId);
                            }
                        }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                        if (TextUtils.isEmpty(commandData)) {
                            App.sHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Api.requestHelixZwaveNodeCommandClasses(mDeviceId, mNodeId);
                                }
                            }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                        } else {
                            if (commandData.contains("battery")) {
                                App.sHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Api.requestHelixZwaveBatteryLevel(mDeviceId, mNodeId);
                                    }
                                }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                            }
                        }
                    }

                    // mDeviceName keeps the raw, possibly empty name. Only the title falls back to
                    // the lock label followed by the node id, for example mLock + " 7" for node 7.
                    mDeviceName = friendlyName;
                    if (TextUtils.isEmpty(friendlyName)) {
                        friendlyName = mLock + " " + String.valueOf(mNodeId);
                    }

                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(friendlyName);
                    getActivity().invalidateOptionsMenu();

                    configureButtons(SharedWebSocket.isConnected() && mOnline);

                    // If the state string equals the last one rendered, the method returns here.
                    // That return skips the redraw, the timeout cancellation and
                    // super.onLoadFinished, and the switch listener stays attached.
                    if (TextUtils.isEmpty(mStateData)) {
                        mStateData = state;
                    } else if (state.equals(mStateData)) {
                        return;
                    } else {
                        mStateData = state;
                    }

                    // The listener is detached so that the setChecked calls below do not reach
                    // onCheckedChanged and send lock commands. It is re-attached after the try
                    // block.
                    mState.setOnCheckedChangeListener(null);

                    try {
                        JSONObject stateJSON = new JSONObject(state);
                        JSONObject staticStateJSON = new JSONObject(staticStateData);
                        boolean doorLockLoggingSupported = false;
                        boolean userCodesSupported = false;

                        // All capability checks are plain substring tests on the command-data
                        // string. If that string is empty, both support flags stay false and the
                        // bottom navigation is left untouched.
                        if (!TextUtils.isEmpty(commandData)) {
                            if (commandData.contains("doorLockLogging")) {
                                doorLockLoggingSupported = true;
                                // The log-count request goes out only after reset() has cleared
                                // the flag, and only if the static state has no records-supported
                                // report yet.
                                if (!mDoorLockLoggingSupportedRequested &&
                                        !staticStateJSON.has("doorLockLoggingRecordsSupportedReport")) {
                                    if (SharedWebSocket.isConnected() && mOnline) {
                                        mDoorLockLoggingSupportedRequested = true;
                                        Api.requestHelixZwaveDoorLockLogMaxCount(mDeviceId, mNodeId);
                                    }
                                }
                            } else {
                                doorLockLoggingSupported = false;
                            }

                            if (commandData.contains("userCode")) {
                                userCodesSupported = true;
                                if (!mUserCodesSupportedRequested &&
                                        !staticStateJSON.has("usersNumberReport")) {
                                    if (SharedWebSocket.isConnected() && mOnline) {
                                        mUserCodesSupportedRequested = true;
                                        App.sHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Api.requestHelixZwaveDeviceUsersCount(mDeviceId, mNodeId);
                                            }
                                        }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                                    }
                                }
                            } else {
                                userCodesSupported = false;
                            }

                            // The time requests are scheduled on every load whose state changed,
                            // as long as the device is connected and online. Because "time" is a
                            // substring test, it also matches a list containing "timeParameters".
                            if (commandData.contains("timeParameters") && SharedWebSocket.isConnected() && mOnline) {
                                mSupportsTimeParameters = true;
                                App.sHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Api.requestHelixZwaveDeviceTimeParameters(mDeviceId, mNodeId);
                                    }
                                }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                            }

                            if (commandData.contains("time") && SharedWebSocket.isConnected() && mOnline) {
                                mSupportsTime = true;
                                App.sHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Api.requestHelixZwaveDeviceTimeOffset(mDeviceId, mNodeId);
                                    }
                                }, (++mMultiplier) * COMMAND_SPACING_INTERVAL);
                            }

                            Menu menu = mBottomNav.getMenu();

                            // If neither feature is supported, the navigation is hidden. If only
                            // one is missing, the menu is re-inflated from scratch and the other
                            // feature's item is removed. If both are supported, the layout's menu
                            // is left as it is.
                            if (!doorLockLoggingSupported && !userCodesSupported) {
                                mBottomNav.setEnabled(false);
                                mBottomNav.setVisibility(View.GONE);
                            } else if (!userCodesSupported) {
                                mBottomNav.getMenu().clear();
                                mBottomNav.inflateMenu(R.menu.lock_options_bottom_nav_menu);
                                menu.removeItem(R.id.manage_codes);
                                mBottomNav.setEnabled(true);
                                mBottomNav.setVisibility(View.VISIBLE);
                            } else if (!doorLockLoggingSupported) {
                                mBottomNav.getMenu().clear();
                                mBottomNav.inflateMenu(R.menu.lock_options_bottom_nav_menu);
                                menu.removeItem(R.id.view_logs);
                                mBottomNav.setEnabled(true);
                                mBottomNav.setVisibility(View.VISIBLE);
                            }
                        }

                        // These defaults (refreshing text, unlocked icon, switch off) remain
                        // whenever no usable door-lock mode is found below.
                        mStatus.setText(mRefreshing);
                        mIcon.setImageResource(R.drawable.ic_lock_unlocked);
                        mState.setChecked(false);

                        JSONObject doorLockOperationReportJSON = null;
                        JSONObject desiredStateJSON = new JSONObject(desiredStateData);
                        // A desired-state report wins over the device-reported one, so the mode
                        // chosen by the user is shown while it is stored.
                        if (desiredStateJSON.has("doorLockOperationReport")) {
                            doorLockOperationReportJSON = desiredStateJSON.optJSONObject("doorLockOperationReport");
                        } else if (stateJSON.has("doorLockOperationReport")) {
                            doorLockOperationReportJSON = stateJSON.optJSONObject("doorLockOperationReport");
                        }

                        if (doorLockOperationReportJSON != null) {
                            String doorLockMode = doorLockOperationReportJSON.optString("currentDoorLockMode");

                            if (!TextUtils.isEmpty(doorLockMode)) {
                                configureButtons(SharedWebSocket.isConnected() && mOnline);

                                // Mode names are compared case-insensitively. "jammed" changes
                                // only the text and turns it red, leaving the default icon and
                                // switch. Any other mode keeps the refreshing text.
                                if (doorLockMode.equalsIgnoreCase("secured")) {
                                    mStatus.setText(mLocked);
                                    mStatus.setTextColor(mStatusDefaultColors);
                                    mIcon.setImageResource(R.drawable.ic_lock_locked);
                                    mState.setChecked(true);
                                } else if (doorLockMode.equalsIgnoreCase("unsecured")) {
                                    mStatus.setText(mUnlocked);
                                    mStatus.setTextColor(mStatusDefaultColors);
                                    mIcon.setImageResource(R.drawable.ic_lock_unlocked);
                                    mState.setChecked(false);
                                } else if (doorLockMode.equalsIgnoreCase("jammed")) {
                                    mStatus.setText(mJammed);
                                    mStatus.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_light));
                                }
                            } else {
                                mStatus.setText(mRefreshing);
                                mIcon.setImageResource(R.drawable.ic_lock_unlocked);
                                mState.setChecked(false);
                            }
                        }

                        // The checks are posted to the handler so they run after this callback
                        // returns. The report object is captured as final for the Runnable.
                        if (mSupportsTimeParameters && stateJSON.has("timeParametersReport")) {
                            final JSONObject timeParametersReport = stateJSON.optJSONObject("timeParametersReport");
                            App.sHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    maybeSyncLockTimeParameters(timeParametersReport);
                                }
                            });
                        }

                        if (mSupportsTime && stateJSON.has("timeOffsetReport")) {
                            final JSONObject timeOffsetReport = stateJSON.optJSONObject("timeOffsetReport");
                            App.sHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    maybeSyncTimeOffset(timeOffsetReport);
                                }
                            });
                        }

                        if (stateJSON.has("batteryReport")) {
                            mBatteryWrapper.setVisibility(View.VISIBLE);
                            JSONObject batteryReport = stateJSON.optJSONObject("batteryReport");
                            // The level is clamped to 0–100, and a missing value counts as 50.
                            // Example: 130 becomes 100, -5 becomes 0, and 35 stays 35, which falls
                            // in the orange band.
                            int batteryLevel = Math.max(0, Math.min(batteryReport.optInt("batteryLevel", 50), 100));
                            Drawable progressDrawable;
                            // Bands: below 20 is red, 20 to 49 is orange, and 50 or more is green.
                            if (batteryLevel < 20) {
                                progressDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red);
                            } else if (batteryLevel < 50) {
                                progressDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_orange);
                            } else {
                                progressDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_green);
                            }
                            mBatteryLevel.setProgressDrawable(progressDrawable);
                            mBatteryLevel.setProgress(batteryLevel);
                            mBatteryLevelText.setText(String.valueOf(batteryLevel) + "%");
                        } else {
                            mBatteryWrapper.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mState.setOnCheckedChangeListener(this);
                    // A fresh state has arrived, so any pending set timeout is cancelled.
                    if (mSetTimeoutRunner != null) {
                        App.sHandler.removeCallbacks(mSetTimeoutRunner);
                        mSetTimeoutRunner = null;
                    }
                    verifyNoErrorData(c.getString(c.getColumnIndex("error_data")), mStatus);
                } else if (id == 1) {
                    // The online column is treated as an integer flag where 1 means online.
                    mOnline = c.getInt(c.getColumnIndex("online")) == 1;

                    configureButtons(SharedWebSocket.isConnected() && mOnline);
                }
            }
        }

        // Both loaders reach the base handler, unless loader 0 returned early on an unchanged
        // state.
        super.onLoadFinished(loader, c);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (!isConnectedAndOnline(mOnline)) {
            return false;
        }

        final Intent intent;
        int itemId = item.getItemId();
        if (itemId == R.id.manage_codes) {
            intent = new Intent(getActivity(), DeviceUserListActivity.class);
            intent.putExtra("device_id", mDeviceId);
            intent.putExtra("node_id", mNodeId);
            startActivity(intent);
        } else if (itemId == R.id.view_logs) {
            intent = new Intent(getActivity(), LockEventLogListActivity.class);
            intent.putExtra("device_id", mDeviceId);
            intent.putExtra("node_id", mNodeId);
            startActivity(intent);
        }

        return false;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        mJammed = getString(R.string.jammed);
        mLock = getString(R.string.lock);
        mLocked = getString(R.string.locked);
        mLocking = getString(R.string.locking);
        mUnlocked = getString(R.string.unlocked);
        mUnlocking = getString(R.string.unlocking);

        mIcon = v.findViewById(R.id.lock_icon);
        mState = v.findViewById(R.id.state);
        mStatus = v.findViewById(R.id.status);
        mStatusDefaultColors = mStatus.getTextColors();
        mBatteryLevel = v.findViewById(R.id.battery_level);
        mBatteryLevelText = v.findViewById(R.id.batt_level);
        mBatteryWrapper = v.findViewById(R.id.battery_wrapper);
        mBottomNav = v.findViewById(R.id.bottom_navigation);
        mBottomNav.setOnNavigationItemSelectedListener(this);
        mBottomNav.getMenu().getItem(0).setChecked(false);
        mBottomNav.getMenu().getItem(1).setChecked(false);
        mBottomNav.getMenu().getItem(0).setCheckable(false);
        mBottomNav.getMenu().getItem(1).setCheckable(false);

        // Removing both time reports before calling super means the time checks in onLoadFinished
        // act only on reports stored after this point.
        removeCompoundStateElement(getActivity(), mDeviceId, mNodeId, "timeParametersReport");
        removeCompoundStateElement(getActivity(), mDeviceId, mNodeId, "timeOffsetReport");
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Performs a read-modify-write of one row's state_data. It queries by the node-id URI plus the
     * device and node selection, and treats empty data as "{}". It removes the named key and
     * writes the JSON back. An empty element name writes nothing. A parse failure is printed and
     * skipped. The cursor is closed whenever the query returns one.
     */
    private void removeCompoundStateElement(Context context, String deviceId, int nodeId, String element) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, String.valueOf(nodeId));

        Cursor c = contentResolver.query(uri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));

                try {
                    JSONObject state;
                    if (TextUtils.isEmpty(stateData)) {
                        state = new JSONObject();
                    } else {
                        state = new JSONObject(stateData);
                    }
                    if (!TextUtils.isEmpty(element)) {
                        state.remove(element);
                        ContentValues values = new ContentValues();
                        values.put("state_data", state.toString());
                        contentResolver.update(uri,
                                values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    @Override
    void reset() {
        mDoorLockLoggingSupportedRequested = false;
        mUserCodesSupportedRequested = false;

        super.reset();
    }

    /**
     * Builds
     * {"commandClass":"doorLock","command":"doorLockOperationReport","data":{"currentDoorLockMode":"secured"}},
     * or "unsecured" when unchecked, and hands it to ZWave.processCompoundDesiredState. The keys
     * match what onLoadFinished reads from desired_state_data.
     */
    private void setDesiredState(String deviceId, int nodeId, boolean isChecked) {
        JSONObject commandJSON = new JSONObject();
        JSONObject dataJSON = new JSONObject();

        try {
            commandJSON.put("commandClass", "doorLock");
            commandJSON.put("command", "doorLockOperationReport");

            dataJSON.put("currentDoorLockMode", isChecked ? "secured" : "unsecured");

            commandJSON.put("data", dataJSON);
            ZWave.processCompoundDesiredState(getActivity(), deviceId, nodeId, commandJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
