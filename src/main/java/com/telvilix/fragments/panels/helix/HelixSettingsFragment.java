/*
 * Shows the settings screen for one panel, identified by mDeviceId, and keeps its controls in step
 * with whether they can be used. Two cursor loaders feed it: loader 0 reads the device's online
 * flag, and loader 1 reads the panel row with its Z-Wave, location and firmware fields. The
 * controls are enabled only while the shared socket is connected and the device is online. Local
 * broadcasts about the socket re-run that check. Pin, panel reset and Z-Wave reset actions go
 * through a PIN dialog or reset dialogs; a hard reset also clears local Z-Wave rows on a
 * background thread and asks for scene deletions.
 */
package com.telvilix.fragments.panels.helix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Toast;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.GpsLocationActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.fragments.panels.PinPadAuthDialogFragment;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;

import java.util.Locale;

import org.json.JSONArray;

/**
 * Acts as its own click and change listener for the preferences and as the callback for both
 * cursor loaders, so every user action and data update passes through this class.
 */
public class HelixSettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Length in milliseconds of the enter and exit slide animation.
     */
    private static final long DURATION = 300L;

    /**
     * Used as the path segment of both loader URIs, as the extra for the location screen and as
     * the argument to every Api request, so it must be set before onCreate starts the loaders.
     */
    protected String mDeviceId;

    private SwitchPreference mRequirePinPref;
    private Preference mResetPanel;
    private Preference mResetZwave;
    private Preference mPanelLocation;
    private Preference mFirmware;

    private LocalBroadcastManager mBroadcastMan;
    private ProgressDialog mProgress;
    /**
     * Last online value read by loader 0; it starts false, so the controls stay disabled until the
     * first load arrives.
     */
    private boolean mOnline;

    /**
     * Buttons of the reset dialog that is showing, captured in its onShow so configureButtons can
     * enable or disable them when the socket state changes; they are set back to null in the click
     * handlers.
     */
    private Button mButton1;
    private Button mButton2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the id after the fragment is recreated from saved state; onSaveInstanceState
        // writes it under the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
            mDeviceId = savedInstanceState.getString("device_id");
        }

        // The fragment instance is kept across configuration changes, so mDeviceId and the dialog
        // fields survive a rotation without a restore.
        setRetainInstance(true);

        addPreferencesFromResource(R.xml.helix_preferences);

        mRequirePinPref = (SwitchPreference) findPreference("helix_require_pin");
        mRequirePinPref.setOnPreferenceChangeListener(this);
        // Each actionable preference starts disabled; only configureButtons enables them, once the
        // socket is connected and the device is online.
        mRequirePinPref.setEnabled(false);

        mResetPanel = findPreference("reset_panel");
        mResetPanel.setOnPreferenceClickListener(this);
        mResetPanel.setEnabled(false);

        mResetZwave = findPreference("reset_zwave");
        mResetZwave.setOnPreferenceClickListener(this);
        mResetZwave.setEnabled(false);
        // Stays hidden until loader 1 reports Z-Wave installed and the show_ha resource flag is
        // true.
        mResetZwave.setVisible(false);

        mPanelLocation = findPreference("panel_location");
        mPanelLocation.setEnabled(false);
        // Only a master user gets a click listener, so for other users the location row shows its
        // summary but tapping it does nothing here.
        if (HelixPanelFragment.sHelixUser.isMasterUser()) {
            mPanelLocation.setOnPreferenceClickListener(this);
        }

        mFirmware = findPreference("firmware_version");

        mBroadcastMan = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvilix.SOCKET_CONNECTED");
        intentFilter.addAction("com.telvilix.SOCKET_DISCONNECTED");
        intentFilter.addAction("com.telvilix.ZWAVE_RESET_COMPLETE");
        // Registered for the fragment's whole life and unregistered in onDestroy, which mirrors
        // this call.
        mBroadcastMan.registerReceiver(mReceiver, intentFilter);

        // The ids 0 and 1 are the keys that onCreateLoader and onLoadFinished switch on.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return MoveAnimation.create(PanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection;
        final CursorLoader loader;
        // Id 0 queries the device row for its online flag, and onLoadFinished reads that flag back
        // as the column "online"; any other id builds the panel query.
        if (id == 0) {
            projection = new String[]{
                    "A.online"
            };

            loader = new CursorLoader(getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    projection,
                    null,
                    null,
                    null);
        } else {
            // These column names must match the lookups in onLoadFinished, which reads each of
            // them by name.
            projection = new String[]{
                    "zwave_installed",
                    "latitude",
                    "longitude",
                    "firmware_version",
                    "firmware_updating"
            };

            loader = new CursorLoader(getActivity(),
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                    projection,
                    null,
                    null,
                    null);
        }

        return loader;
    }

    @Override
    public void onDestroy() {
        // Drops the receiver registered in onCreate so no broadcast reaches this fragment after it
        // is destroyed.
        if (mBroadcastMan != null && mReceiver != null) {
            mBroadcastMan.unregisterReceiver(mReceiver);
        }

        // Dismisses a firmware progress dialog that is still showing, so it does not outlive the
        // fragment.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // An empty or closed cursor is ignored, so the screen keeps whatever state it last showed.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            int loaderId = loader.getId();
            if (loaderId == 0) {
                mOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                // Needs both conditions: an online device is still not usable while the socket is
                // down.
                configureButtons(SharedWebSocket.isConnected() && mOnline);
            } else if (loaderId == 1) {
                double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));

                String location = null;
                // A zero latitude or zero longitude counts as unset, and latitude must lie within
                // ±85 and longitude within ±180. For example, 40.7128 and -74.006 format as
                // "40.712800, -74.006000" (the decimal separator follows the default locale),
                // while 0 and 10 fall back to the default summary.
                if (lat != 0 && lng != 0 &&
                        !(lat < -85) && !(lat > 85) &&
                        !(lng < -180) && !(lng > 180)) {
                    location = String.format(Locale.getDefault(), "%.6f, %.6f", lat, lng);
                }

                if (location == null) {
                    location = getString(R.string.pref_helix_location_summary);
                }
                mPanelLocation.setSummary(location);

                boolean zwaveEnabled = cursor.getInt(cursor
                        .getColumnIndex("zwave_installed")) == 1;
                boolean showHA = getResources().getBoolean(R.bool.show_ha);
                // Hides the Z-Wave reset when either the module is absent or the build's show_ha
                // flag is off.
                mResetZwave.setVisible(zwaveEnabled && showHA);

                String version = cursor.getString(cursor
                        .getColumnIndex("firmware_version"));
                // A null or empty version hides the firmware row instead of showing a blank
                // summary.
                if (TextUtils.isEmpty(version)) {
                    mFirmware.setVisible(false);
                } else {
                    mFirmware.setVisible(true);
                    mFirmware.setSummary(version);
                }

                boolean updating = cursor.getInt(cursor
                        .getColumnIndex("firmware_updating")) == 1;
                // While an update is running, the progress dialog is shown; showFWUpdating does
                // nothing if one is already open. Without an update, an open dialog means the
                // update has just ended, so the dialog is closed and a fresh version is requested.
                // If no dialog was open, nothing is requested.
                if (updating) {
                    showFWUpdating();
                } else {
                    if (mProgress != null) {
                        mProgress.dismiss();
                        mProgress = null;

                        Api.requestHelixFirmwareVersion(mDeviceId);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Noop
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        // Turning the PIN requirement off needs a PIN. The dialog is given the preference, and
        // returning false leaves the switch on for now. Turning it on is accepted at once.
        if (key.equals("helix_require_pin")) {
            if (!(Boolean) newValue) {
                PinPadAuthDialogFragment dialog = new PinPadAuthDialogFragment();
                dialog.setDeviceId(mDeviceId);
                dialog.setPreference(preference);
                dialog.show(getFragmentManager(), null);

                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        if (key.equals("reset_zwave")) {
            // In demo mode the action only shows a toast but still counts as handled.
            if (App.sDemoMode) {
                Toast.makeText(getActivity(), R.string.toast_not_available_in_demo,
                        Toast.LENGTH_LONG).show();
            } else {
                showResetOptionsDialog();
            }

            return true;
        } else if (key.equals("reset_panel")) {
            if (App.sDemoMode) {
                Toast.makeText(getActivity(), R.string.toast_not_available_in_demo,
                        Toast.LENGTH_LONG).show();
            } else {
                // A panel reset is never started directly; the PIN dialog is given the reset
                // preference and the device id instead.
                PinPadAuthDialogFragment dialog = new PinPadAuthDialogFragment();
                dialog.setDeviceId(mDeviceId);
                dialog.setPreference(mResetPanel);
                dialog.show(getFragmentManager(), null);
            }

            return true;
        } else if (key.equals("panel_location")) {
            // Hands the device id to the location screen under the "extra_device_id" key.
            Intent intent = new Intent(getActivity(), GpsLocationActivity.class);
            intent.putExtra("extra_device_id", mDeviceId);
            startActivity(intent);

            return true;
        }

        // Keys not handled above return false, so default click handling applies.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Applies one enabled state to the four preferences and to any open reset-dialog buttons;
     * buttons that are null because no dialog is open are skipped.
     */
    private void configureButtons(boolean connected) {
        mRequirePinPref.setEnabled(connected);
        mResetPanel.setEnabled(connected);
        mResetZwave.setEnabled(connected);
        mPanelLocation.setEnabled(connected);

        if (mButton1 != null) {
            mButton1.setEnabled(connected);
        }

        if (mButton2 != null) {
            mButton2.setEnabled(connected);
        }
    }

    /**
     * Both socket handlers read the current socket state again instead of trusting which broadcast
     * arrived, so they give the same result.
     */
    private void onSocketConnected() {
        configureButtons(SharedWebSocket.isConnected() && mOnline);
    }

    private void onSocketDisconnected() {
        configureButtons(SharedWebSocket.isConnected() && mOnline);
    }

    /**
     * The guard stops repeated loader updates during one firmware update from stacking dialogs.
     * The dialog is indeterminate and cannot be cancelled, so it stays up until onLoadFinished or
     * onDestroy closes it.
     */
    private void showFWUpdating() {
        if (mProgress != null) {
            return;
        }

        mProgress = ProgressDialog.show(getActivity(),
                getString(R.string.dialog_firmware_update_in_prog_title),
                getString(R.string.prog_dialog_sign_in_msg), true, false);
    }

    /**
     * Second step of a hard reset; the work runs only if the user confirms here.
     */
    private void showHardResetConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_reset_zwave_module_confirm_title);
        builder.setMessage(R.string.dialog_reset_zwave_module_confirm_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_reset_zwave_module_hard_reset,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click closes the dialog, so its button reference is dropped before
                        // any work starts.
                        mButton1 = null;

                        // Checks the connection again at click time, because the state may have
                        // changed since the dialog opened; when it fails, the click only closes
                        // the dialog.
                        if (SharedWebSocket.isConnected() && mOnline) {
                            // The resolver is taken on the UI thread before the worker starts, so
                            // the thread does not need the fragment's activity.
                            final ContentResolver resolver = getActivity()
                                    .getContentResolver();
                            new Thread() {
                                @Override
                                public void run() {
                                    // On the worker thread, sends the reset request and deletes
                                    // this panel's local Z-Wave device rows. It then collects the
                                    // ids of scene triggers and actions whose type starts with
                                    // "zw", sending at most one deletion request for each group.
                                    Api.requestHelixZwaveHardReset(mDeviceId);

                                    // Delete all Z-Wave nodes of this panel
                                    resolver.delete(ZWaveDevicesTable.CONTENT_URI,
                                            "device_id_fkey = ?",
                                            new String[]{mDeviceId});

                                    // Delete all Z-Wave scene triggers
                                    Cursor cursor = resolver.query(HelixSceneTriggersTable.CONTENT_URI,
                                            new String[]{
                                                    "_id"
                                            },
                                            "device_id_fkey= ? AND trigger_type LIKE 'zw%'",
                                            new String[]{mDeviceId},
                                            null);

                                    if (cursor != null) {
                                        JSONArray ids = new JSONArray();
                                        if (cursor.moveToFirst()) {
                                            do {
                                                ids.put(cursor.getInt(cursor
                                                        .getColumnIndex("_id")));
                                            } while (cursor.moveToNext());
                                        }

                                        // The cursor is closed once the ids are copied out; the
                                        // JSONArray stays valid after that.
                                        cursor.close();

                                        // Finding no matching rows sends no request.
                                        if (ids.length() > 0) {
                                            Api.requestHelixLocalSceneDeleteTriggers(mDeviceId, ids);
                                        }
                                    }

                                    // Delete all Z-Wave scene actions
                                    cursor = resolver.query(HelixSceneActionsTable.CONTENT_URI,
                                            new String[]{
                                                    "_id"
                                            },
                                            "device_id_fkey= ? AND action_type LIKE 'zw%'",
                                            new String[]{mDeviceId},
                                            null);

                                    if (cursor != null) {
                                        JSONArray ids = new JSONArray();
                                        if (cursor.moveToFirst()) {
                                            do {
                                                ids.put(cursor.getInt(cursor
                                                        .getColumnIndex("_id")));
                                            } while (cursor.moveToNext());
                                        }

                                        cursor.close();

                                        if (ids.length() > 0) {
                                            Api.requestHelixLocalSceneDeleteActions(mDeviceId, ids);
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                });
        // The button can only be fetched once the dialog is showing, so it is captured in onShow.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                mButton1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Unlike configureButtons, this first state depends only on the socket, not on
                // mOnline.
                mButton1.setEnabled(SharedWebSocket.isConnected());
            }
        });
        dialog.show();
    }

    /**
     * First step of a Z-Wave reset. Soft reset (neutral) sends its request at once. Hard reset
     * (positive) opens the confirmation dialog, whose onShow points mButton1 at the new dialog's
     * button.
     */
    private void showResetOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_reset_zwave_module_title);
        builder.setMessage(R.string.dialog_reset_zwave_module_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(R.string.dialog_reset_zwave_module_soft_reset,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click closes this dialog, so the soft reset button reference is
                        // dropped.
                        mButton1 = null;

                        Api.requestHelixZwaveSoftReset(mDeviceId);
                    }
                });
        builder.setPositiveButton(R.string.dialog_reset_zwave_module_hard_reset,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mButton2 = null;

                        showHardResetConfirmDialog();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Both buttons are captured here so later socket broadcasts can toggle them while
                // this dialog is open.
                mButton1 = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                mButton1.setEnabled(SharedWebSocket.isConnected());

                mButton2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                mButton2.setEnabled(SharedWebSocket.isConnected());
            }
        });
        dialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // BroadcastReceivers
    ///////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while the fragment is detached or its activity is finishing;
            // in that case they are ignored.
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            String action = intent.getAction();
            if (action.equals("com.telvilix.SOCKET_CONNECTED")) {
                onSocketConnected();
            } else if (action.equals("com.telvilix.SOCKET_DISCONNECTED")) {
                onSocketDisconnected();
            } else if (action.equals("com.telvilix.ZWAVE_RESET_COMPLETE")) {
                // Shown as a toast only; the screen's data is refreshed by the loaders, not here.
                Toast.makeText(context, R.string.toast_zwave_reset_complete, Toast.LENGTH_LONG).show();
            }
        }
    };
}
