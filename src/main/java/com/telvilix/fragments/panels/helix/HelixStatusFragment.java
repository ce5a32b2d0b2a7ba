/*
 * Shows and drives an alarm panel's status screen. Loaders read the device's online flag, the
 * panel row and its zone rows from the content provider, and processPanelStatus turns the panel
 * row into the arm and disarm controls, the two status lines and a delay countdown. Loader 0 gates
 * the others: while the device is online it restarts loaders 1 to 3, and each loader 3 result
 * restarts loader 1 so the ready or not-ready text is recomputed; loader 4 runs only while the
 * panel reports an alarm. Trouble and zone messages collect in a shared queue that a handler
 * runnable rotates through the info line every 2.5 seconds. That rotation pauses while an arming
 * request is pending and resumes once the panel reports the requested level. Arm buttons check the
 * current user's permissions and the bypass flag before sending a level through the Api, or
 * through Demo in demo mode.
 */
package com.telvilix.fragments.panels.helix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.HelixProtestingZonesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.MainFragment;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.AlarmType;
import com.telvilix.network.api.enums.ArmingLevel;
import com.telvilix.util.Demo;
import com.telvilix.util.HelixUser;
import com.telvilix.util.Persistence;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class HelixStatusFragment extends StatusFragment 
                                 implements View.OnClickListener, HelixPinPadFragment.OnSendButtonClickListener {

    /*
     * ============================================================================================
     * Member variables.
     */
    
    private ConcurrentLinkedQueue<String> mInfoQueue = new ConcurrentLinkedQueue<String>();
    
    /**
     * Rotates mInfoQueue through the info line. With one message it peeks, so the text stays and
     * the queue is unchanged. With more it polls the head and re-adds it at the tail, so [A, B, C]
     * shows A and leaves [B, C, A], then shows B 2.5 seconds later. An empty queue leaves the text
     * as it is but still reschedules.
     */
    private Runnable mInfoRunner = new Runnable() {

        @Override
        public void run() {
            if (mInfoQueue.size() == 1) {
                String infoLine = mInfoQueue.peek();
                mInfoLine.setText(infoLine);
            } else if (mInfoQueue.size() > 1) {
                String infoLine = mInfoQueue.poll();
                mInfoLine.setText(infoLine);
                // Only non-empty messages go back into the queue, so an empty entry is shown once
                // and then dropped from the rotation.
                if (!TextUtils.isEmpty(infoLine)) {
                    mInfoQueue.add(infoLine);
                }
            }
            
            // The runnable reposts itself indefinitely; only a removeCallbacks call ends the
            // cycle. Every path that stops or restarts the rotation therefore removes it first,
            // which keeps two copies from running at once.
            App.sHandler.postDelayed(this, 2500);
            mHasInfoRunner = true;
        }
    };
    
    /**
     * Registered in onSendButtonClicked for the invalid access code broadcast. It reacts only when
     * the broadcast's device_id matches this fragment's device; broadcasts for other devices leave
     * it registered.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("device_id");
            // A broadcast without a device_id extra gives a null id here.
            boolean forThis = id.equals(mDeviceId);
            
            if (forThis) {
                // Unregisters itself on the first matching broadcast, so a single disarm attempt
                // produces at most one invalid code dialog.
                if (mBroadcastMan != null) {
                    mBroadcastMan.unregisterReceiver(this);
                }
                
                mInfoLine.setText(null);
                // The pending "disarming" text is cleared and the rotation restarted, since the
                // panel will not reach the requested level after a rejected code.
                mHasInfoRunner = App.sHandler.post(mInfoRunner);
                showInvalidAccessCode();
            }
        }
    };
    
    /**
     * True while the info rotation is taken to be scheduled. processPanelStatus checks it so the
     * rotation is not posted a second time when the panel reaches the requested level.
     */
    private boolean mHasInfoRunner;
    
    /**
     * Level last asked of the panel. Zero means no request is recorded; it starts at zero and goes
     * back to zero when the arming-not-allowed dialog is cancelled. processPanelStatus then adopts
     * whatever level the panel reports.
     */
    private int mRequestedArmLevel;
    private TextView mInfoLine;
    private ContentResolver mResolver;
    TableLayout mArmWrapper;
    LinearLayout mDisarmWrapper;
    ImageButton mArmStay;
    ImageButton mArmAway;
    ImageButton mArmNight;
    ImageButton mDisarm;
    /**
     * Seconds left in the current entry or exit delay. It is loaded from the panel row's
     * delay_timer and counted down by mDelayTimerRunner.
     */
    private AtomicInteger mTimeRemaining = new AtomicInteger();
    private Runnable mDelayTimerRunner = new Runnable() {

        @Override
        public void run() {
            if (mTimeRemaining.getAndDecrement() > 0) {
                // Text is updated only while the fragment is visible, but the stored delay_timer
                // below is written either way, so the count survives the view being hidden.
                if (isVisible()) {
                    if (mInExitDelay) {
                        mLine2.setText(getString(R.string.exit_delay) + " " + mTimeRemaining.get());
                    } else {
                        if (mInEntryDelay) {
                            mLine2.setText(getString(R.string.entry_delay) + " " + mTimeRemaining.get());
                        }
                    }
                }
                
                ContentValues values = new ContentValues();
                values.put("delay_timer", mTimeRemaining.get());
                // The remaining seconds are written through the CONTENT_URI_NO_NOTICE path. The
                // options menu writes go through HelixesTable.CONTENT_URI.
                mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI_NO_NOTICE, mDeviceId), values, null, null);
                
                // The first run is posted immediately by startTimer, so the first decrement
                // happens at once and later ones follow at one-second intervals.
                App.sHandler.postDelayed(this, 1000);
            } else {
                if (isVisible()) {
                    mLine2.setText(null);
                }

                // Cleared here so that a later startTimer can post the runnable again after the
                // countdown ends on its own.
                mTimerRunning = false;
                
                // In demo mode the end of the countdown also finishes the simulated arming
                // sequence in the content provider.
                if (App.sDemoMode) {
                    Demo.completeArmingSequence(mResolver);
                }
            }
        }
    };
    /**
     * Guards startTimer: a second post of mDelayTimerRunner while one is queued would decrement
     * twice per second.
     */
    private boolean mTimerRunning;
    private boolean mInExitDelay;
    private boolean mInEntryDelay;
    /**
     * Set from loader 3 when any open, unbypassed, non-alarm zone exists. processPanelStatus uses
     * it to choose "not ready" or "ready to arm" while disarmed.
     */
    private boolean mUnBypassedZonesOpen;
    /**
     * The last composed zone trouble line, kept so the next getTroubles call can remove exactly
     * that string from the queue before building a new one.
     */
    private String mZoneTrouble;
    private HelixProtestingZonesCursorAdapter mProtestAdapter;
    private AlertDialog mZoneAlert;
    private AlertDialog mArmingNotAllowed;
    /**
     * True when at least one open unbypassed zone has bypass_allowed equal to 0. The three arm
     * buttons then show the refusal dialog instead of sending a command.
     */
    private boolean mBypassNotAllowed;
    /**
     * Mirrors the panel row's arming_silent column. It sets the menu check mark and is passed with
     * every arming request.
     */
    boolean mArmSilent;
    boolean mArmNoEntryDelay;
    private ProgressDialog mFWProgress;
    
    /*
     * ============================================================================================
     * Class methods.
     */
    
    private void configureButtons(boolean enabled) {
        // Enables or disables all four arm and disarm buttons together. Socket connect and
        // disconnect call it, so commands can only be tapped while connected.
        mArmStay.setEnabled(enabled);
        mArmAway.setEnabled(enabled);
        mArmNight.setEnabled(enabled);
        mDisarm.setEnabled(enabled);
    }
    
    /**
     * Syncs mInfoQueue with the trouble flags of the panel row the cursor is positioned on. Each
     * flag counts as set only when its column equals 1. Each set flag adds its message once,
     * guarded by contains, and each clear flag removes it. Repeated panel updates therefore never
     * duplicate a message and drop stale ones.
     */
    private void getTroubles(Cursor data) {
        
     // @formatter:off
        boolean helixCover   = data.getInt(data.getColumnIndex("alarm_panel_cover_tamper"))          == 1;
        boolean helixWall    = data.getInt(data.getColumnIndex("alarm_panel_wall_tamper"))           == 1;
        boolean batteryMissing = data.getInt(data.getColumnIndex("battery_missing"))                == 1;
        boolean lowBattery   = data.getInt(data.getColumnIndex("low_battery"))                       == 1;
        boolean hPad         = data.getInt(data.getColumnIndex("helipad_trouble"))                   == 1;
        boolean pPad         = data.getInt(data.getColumnIndex("pinpad_trouble"))                    == 1;
        boolean onBoard      = data.getInt(data.getColumnIndex("onboard_ethernet_trouble"))          == 1;
        boolean appDevice    = data.getInt(data.getColumnIndex("local_security_app_device_trouble")) == 1;
        boolean siren        = data.getInt(data.getColumnIndex("siren_trouble"))                     == 1;
        boolean exp1         = data.getInt(data.getColumnIndex("expansion_slot_1_trouble"))          == 1;
        boolean exp2         = data.getInt(data.getColumnIndex("expansion_slot_2_trouble"))          == 1;
        boolean exp3         = data.getInt(data.getColumnIndex("expansion_slot_3_trouble"))          == 1;
        boolean ac           = data.getInt(data.getColumnIndex("ac_failure"))                        == 1;
        boolean csFail       = data.getInt(data.getColumnIndex("cs_comm_fail"))                      == 1;
        boolean serverFail   = data.getInt(data.getColumnIndex("server_comm_fail"))                  == 1;
        boolean generalZones = data.getInt(data.getColumnIndex("trouble_zones"))                     == 1;
        boolean lowZones     = data.getInt(data.getColumnIndex("low_battery_zones"))                 == 1;
        boolean superZones   = data.getInt(data.getColumnIndex("supervisory_zones"))                 == 1;
        boolean tamperZones  = data.getInt(data.getColumnIndex("tamper_zones"))                      == 1;
     // @formatter:on
        
        if (!TextUtils.isEmpty(mZoneTrouble)) {
            // The previous composite zone line is removed first because its text changes with the
            // flag mix; a contains check on the new text would miss the old variant.
            mInfoQueue.remove(mZoneTrouble);
        }
        
        // Builds one line for the four zone flags. With supervisory and tamper set, it gets "("
        // plus the supervisory text, then ", " plus the tamper text, then ")". The trouble_zones
        // label and a space are then put in front, giving "<label> (<supervisory>, <tamper>)".
        StringBuilder zoneTrouble = new StringBuilder();
        
        if (generalZones) {
            zoneTrouble.append("(").append(getString(R.string.trouble_zone_general));
        }
        
        if (superZones) {
            if (zoneTrouble.length() > 0) {
                zoneTrouble.append(", ");
            } else {
                zoneTrouble.append("(");
            }
            zoneTrouble.append(getString(R.string.trouble_zone_supervisory));
        }
        
        if (lowZones) {
            if (zoneTrouble.length() > 0) {
                zoneTrouble.append(", ");
            } else {
                zoneTrouble.append("(");
            }
            zoneTrouble.append(getString(R.string.trouble_zone_low_battery));
        }
        
        if (tamperZones) {
            if (zoneTrouble.length() > 0) {
                zoneTrouble.append(", ");
            } else {
                zoneTrouble.append("(");
            }
            zoneTrouble.append(getString(R.string.trouble_zone_tamper));
        }
        
        // When no zone flag is set, nothing is added and mZoneTrouble keeps its old text. That
        // text is already out of the queue, so a later removal of it changes nothing.
        if (zoneTrouble.length() > 0) {
            zoneTrouble.append(")");
            zoneTrouble.insert(0, " ");
            zoneTrouble.insert(0, getString(R.string.trouble_zones));
            mZoneTrouble = zoneTrouble.toString();
            mInfoQueue.add(mZoneTrouble);
        }
        
        // CONNECTIVITY
        
        String acFail = getString(R.string.trouble_ac_failure);
        // This and the following blocks share one pattern: fetch the localized message, then add
        // it if the flag is set and absent, or remove it if the flag is clear. The message text
        // itself is the key, so each message sits in the queue at most once.
        if (ac) {
            if (!mInfoQueue.contains(acFail)) {
                mInfoQueue.add(acFail);
            }
        } else {
            mInfoQueue.remove(acFail);
        }
        
        String csFailure = getString(R.string.trouble_cs_comm_failure);
        if (csFail) {
            if (!mInfoQueue.contains(csFailure)) {
                mInfoQueue.add(csFailure);
            }
        } else {
            mInfoQueue.remove(csFailure);
        }
        
        String serverFailure = getString(R.string.trouble_server_comm_failure);
        if (serverFail) {
            if (!mInfoQueue.contains(serverFailure)) {
                mInfoQueue.add(serverFailure);
            }
        } else {
            mInfoQueue.remove(serverFailure);
        }

        // PANEL
        
        String coverTamper = getString(R.string.trouble_alarm_panel_cover_tamper);
        if (helixCover) {
            if (!mInfoQueue.contains(coverTamper)) {
                mInfoQueue.add(coverTamper);
            }
        } else {
            mInfoQueue.remove(coverTamper);
        }
        
        String wallTamper = getString(R.string.trouble_alarm_panel_wall_tamper);
        if (helixWall) {
            if (!mInfoQueue.contains(wallTamper)) {
                mInfoQueue.add(wallTamper);
            }
        } else {
            mInfoQueue.remove(wallTamper);
        }
        
        String missingBatt = getString(R.string.trouble_alarm_panel_battery_missing);
        // When batteryMissing (from battery_missing) is set, the low-battery message is withdrawn. Low
        // battery is shown only while that flag is clear.
        if (batteryMissing) {
            if (!mInfoQueue.contains(missingBatt)) {
                mInfoQueue.add(missingBatt);
            }
            
            String lowBatteryPanel = getString(R.string.trouble_alarm_panel_battery_low);
            mInfoQueue.remove(lowBatteryPanel);
        } else {
            mInfoQueue.remove(missingBatt);
            
            String lowBatteryPanel = getString(R.string.trouble_alarm_panel_battery_low);
            if (lowBattery) {
                if (!mInfoQueue.contains(lowBatteryPanel)) {
                    mInfoQueue.add(lowBatteryPanel);
                }
            } else {
                mInfoQueue.remove(lowBatteryPanel);
            }
        }
        
        // EXPANSIONS

        String helipadTrouble = getString(R.string.trouble_helipad);
        if (hPad) {
            if (!mInfoQueue.contains(helipadTrouble)) {
                mInfoQueue.add(helipadTrouble);
            }
        } else {
            mInfoQueue.remove(helipadTrouble);
        }

        String pinpadTrouble = getString(R.string.trouble_pinpad);
        if (pPad) {
            if (!mInfoQueue.contains(pinpadTrouble)) {
                mInfoQueue.add(pinpadTrouble);
            }
        } else {
            mInfoQueue.remove(pinpadTrouble);
        }

        String onboardTrouble = getString(R.string.trouble_onboard_ethernet);
        if (onBoard) {
            if (!mInfoQueue.contains(onboardTrouble)) {
                mInfoQueue.add(onboardTrouble);
            }
        } else {
            mInfoQueue.remove(onboardTrouble);
        }

        String appTrouble = getString(R.string.trouble_local_security_app_device);
        if (appDevice) {
            if (!mInfoQueue.contains(appTrouble)) {
                mInfoQueue.add(appTrouble);
            }
        } else {
            mInfoQueue.remove(appTrouble);
        }

        String sirenTrouble = getString(R.string.trouble_siren);
        if (siren) {
            if (!mInfoQueue.contains(sirenTrouble)) {
                mInfoQueue.add(sirenTrouble);
            }
        } else {
            mInfoQueue.remove(sirenTrouble);
        }

        String exp1Trouble = getString(R.string.trouble_exp_slot_1);
        if (exp1) {
            if (!mInfoQueue.contains(exp1Trouble)) {
                mInfoQueue.add(exp1Trouble);
            }
        } else {
            mInfoQueue.remove(exp1Trouble);
        }
        
        String exp2Trouble = getString(R.string.trouble_exp_slot_2);
        if (exp2) {
            if (!mInfoQueue.contains(exp2Trouble)) {
                mInfoQueue.add(exp2Trouble);
            }
        } else {
            mInfoQueue.remove(exp2Trouble);
        }
        
        String exp3Trouble = getString(R.string.trouble_exp_slot_3);
        if (exp3) {
            if (!mInfoQueue.contains(exp3Trouble)) {
                mInfoQueue.add(exp3Trouble);
            }
        } else {
            mInfoQueue.remove(exp3Trouble);
        }

        // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates whether silence_trouble
        // is visible, which depends on the queue being non-empty.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        // Permissions come from the shared HelixPanelFragment.sHelixUser, which must be set before
        // any button can be tapped.
        int vId = view.getId();
        HelixUser oHelixUser = HelixPanelFragment.sHelixUser;
        
        // The three arm buttons check the matching permission first and then mBypassNotAllowed.
        // The stay, away and night buttons send 2, 4 and 3 respectively.
        if (vId == R.id.armStayButton) {
            if (!oHelixUser.getPermissions().canArmStay()) {
                showNoPermission(R.string.dialog_permission_denied_arm_stay_msg);
            } else {
                if (mBypassNotAllowed) {
                    showArmingNotAllowedDialog();
                } else {
                    sendArmingCommand(2);
                }
            }
        } else if (vId == R.id.armAwayButton) {
            if (!oHelixUser.getPermissions().canArmAway()) {
                showNoPermission(R.string.dialog_permission_denied_arm_away_msg);
            } else {
                if (mBypassNotAllowed) {
                    showArmingNotAllowedDialog();
                } else {
                    sendArmingCommand(4);
                }
            }
        } else if (vId == R.id.armNightButton) {
            if (!oHelixUser.getPermissions().canArmNight()) {
                showNoPermission(R.string.dialog_permission_denied_arm_night_msg);
            } else {
                if (mBypassNotAllowed) {
                    showArmingNotAllowedDialog();
                } else {
                    sendArmingCommand(3);
                }
            }
        } else if (vId == R.id.disarmButton) {
            if (!oHelixUser.getPermissions().canDisarm()) {
                showNoPermission(R.string.dialog_permission_denied_disarm_msg);
            } else {
                // Disarm skips the bypass check, since open zones do not block disarming. It sends
                // level 1, the same value the force-arm dialog's cancel button sends.
                sendArmingCommand(1);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader ids map to queries: 0 reads the device's online flag, 1 reads the whole panel
        // row, and 2 lists protesting zones for the force-arm dialog. Loader 3 lists open zones
        // that block arming, and every other id, in practice 4, lists zones in alarm.
        CursorLoader loader = null;
        
        if (id == 0) {
            Uri devicesUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
            String[] projection = {"online"};
            loader = new CursorLoader(getActivity(), devicesUri, projection, null, null, null);
        } else if (id == 1) {
            Uri helixesUri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId);
            loader = new CursorLoader(getActivity(), helixesUri, null, null, null, null);
        } else if (id == 2) {
            Uri zonesUri = HelixZonesTable.CONTENT_URI;
            String[] projection = {"_id", "name"};
            String selection = "device_id_fkey = ? AND protesting = 1";
            String[] selectionArgs = {mDeviceId};
            String sortOrder = "zone_index";
            loader = new CursorLoader(getActivity(), zonesUri, projection, selection, selectionArgs, sortOrder);
        } else if (id == 3) {
            Uri zonesUri = HelixZonesTable.CONTENT_URI;
            String[] projection = {"_id", "bypass_allowed"};
            String selection = "device_id_fkey = ? AND open = 1 AND bypassed = 0 AND alarm = 0";
            String[] selectionArgs = {mDeviceId};
            loader = new CursorLoader(getActivity(), zonesUri, projection, selection, selectionArgs, null);
        } else {
            Uri zonesUri = HelixZonesTable.CONTENT_URI;
            String[] projection = {"name"};
            String selection = "device_id_fkey = ? AND bypassed = 0 AND alarm = 1";
            String[] selectionArgs = {mDeviceId};
            String sortOrder = "name";
            loader = new CursorLoader(getActivity(), zonesUri, projection, selection, selectionArgs, sortOrder);
        }
        
        return loader;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.helix_status_menu, menu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_helix_status, container, false);
    }
    
    @Override
    public void onDestroy() {
        // Each dialog is dismissed and its field nulled so no window outlives the fragment.
        if (mArmingNotAllowed != null) {
            mArmingNotAllowed.dismiss();
            mArmingNotAllowed = null;
        }
        
        if (mFWProgress != null) {
            mFWProgress.dismiss();
            mFWProgress = null;
        }
        
        if (mZoneAlert != null) {
            mZoneAlert.dismiss();
            mProtestAdapter = null;
            mZoneAlert = null;
        }
        
        // The receiver may already have unregistered itself or never been registered; this call
        // runs whenever mBroadcastMan is set.
        if (mBroadcastMan != null && mReceiver != null) {
            mBroadcastMan.unregisterReceiver(mReceiver);
        }
        
        // Stops the self-reposting info runnable; without this it would keep running on the shared
        // handler after the fragment is gone.
        App.sHandler.removeCallbacks(mInfoRunner);
        mHasInfoRunner = false;
        super.onDestroy();
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Double check...
        if (SharedWebSocket.isConnected()) {
            // The socket state is re-applied on every loader result. onSocketConnected also clears
            // the info line and restarts the rotation, and onSocketDisconnected empties the queue.
            onSocketConnected();
        } else {
            onSocketDisconnected();
        }
        
        int id = loader.getId();
        // A result counts as data only if the cursor exists, is open and has a first row. The row
        // handlers below rely on that positioning.
        boolean hasData = data != null && !data.isClosed() && data.moveToFirst();
        
        if (hasData) {
            // Loader 0 drives the rest: online restarts loaders 1 to 3 for fresh panel and zone
            // data. Offline tears down loaders 1 to 4 and shows the offline state, so no stale
            // panel data is processed.
            if (id == 0) {
                mOnline = data.getInt(data.getColumnIndex("online")) == 1;
                mPinPadFrag.setOnline(mOnline);
                
                if (mOnline) {
                    getLoaderManager().restartLoader(1, null, this);
                    getLoaderManager().restartLoader(2, null, this);
                    getLoaderManager().restartLoader(3, null, this);
                } else {
                    getLoaderManager().destroyLoader(1);
                    getLoaderManager().destroyLoader(2);
                    getLoaderManager().destroyLoader(3);
                    getLoaderManager().destroyLoader(4);
                    
                    showOffline();
                }
            } else if (id == 1) {
                processPanelStatus(data);
            } else if (id == 2) {
                if (mProtestAdapter != null) {
                    mProtestAdapter.swapCursor(data);
                }
            } else if (id == 3) {
                // moveToFirst below sets this flag again from the same cursor; both give true
                // exactly when at least one row exists.
                mUnBypassedZonesOpen = data.getCount() > 0;
                String zoneMessage = getString(R.string.non_bypassed_zone_open);
                
                mUnBypassedZonesOpen = data.moveToFirst();
                
                if (mUnBypassedZonesOpen) {
                    if (!mInfoQueue.contains(zoneMessage)) {
                        mInfoQueue.add(zoneMessage);
                    }
                    
                    // Stop at the first open zone that may not be bypassed.
                    do {
                        // Scans rows until the first one whose bypass_allowed is 0. With values
                        // [1, 0, 1] the loop stops on the second row and the flag is true. With
                        // [1, 1] it ends false once moveToNext runs out of rows.
                        mBypassNotAllowed = data.getInt(data.getColumnIndex("bypass_allowed")) == 0;
                    } while (!mBypassNotAllowed && data.moveToNext());
                } else {
                    mInfoQueue.remove(zoneMessage);
                    
                    mBypassNotAllowed = false;
                    
                    // The info line is cleared only if it is showing the removed message, so other
                    // text such as a pending "arming" notice is left alone.
                    String currentMsg = mInfoLine.getText().toString();
                    if (zoneMessage.equals(currentMsg)) {
                        mInfoLine.setText(null);
                    }
                }
                
                // Once no blocking zone remains, an open refusal dialog is closed automatically.
                if (!mBypassNotAllowed && mArmingNotAllowed != null) {
                    mArmingNotAllowed.dismiss();
                    mArmingNotAllowed = null;
                }
                
                // The panel row is reloaded so processPanelStatus recomputes "ready" or "not
                // ready" with the new mUnBypassedZonesOpen.
                getLoaderManager().restartLoader(1, null, this);
            } else if (id == 4) {
                // While in alarm the queue is rebuilt from scratch with the alarming zone names,
                // replacing all trouble messages. getTroubles is not reached while in alarm, so
                // troubles do not mix back in.
                mInfoQueue.clear();
                do {
                    String zoneName = data.getString(data.getColumnIndex("name"));
                    if (!TextUtils.isEmpty(zoneName)) {
                        mInfoQueue.add(zoneName);
                    }
                } while (data.moveToNext());
            }
        } else {
            // An empty loader 3 result means no blocking zones: flags and message are cleared as
            // in the no-row branch above, and the panel status is recomputed.
            if (id == 3) {
                mUnBypassedZonesOpen = false;
                mBypassNotAllowed = false;
                String zoneMessage = getString(R.string.non_bypassed_zone_open);
                mInfoQueue.remove(zoneMessage);
                String currentMsg = mInfoLine.getText().toString();
                if (zoneMessage.equals(currentMsg)) {
                    mInfoLine.setText(null);
                }
                getLoaderManager().restartLoader(1, null, this);
            } else if (id == 4) {
                // No zones in alarm leaves the queue empty.
                mInfoQueue.clear();
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 2 feeds an adapter; its cursor is released here so the adapter does not hold
        // a cursor the loader is about to close.
        switch (loader.getId()) {
            case 2:
                if (mProtestAdapter != null) {
                    mProtestAdapter.swapCursor(null);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        
        // The three handled items are always consumed. When the device is offline or disconnected
        // the tap does nothing, and the check state is not toggled.
        if (itemId == R.id.silence_trouble) {
            if (isConnectedAndOnline(mOnline)) {
                HelixUser oHelixUser = HelixPanelFragment.sHelixUser;
                Api.requestHelixSilenceTroubleBeeps(mDeviceId, oHelixUser.getUserNumber());
                Toast.makeText(getActivity(), R.string.toast_troubles_silenced, Toast.LENGTH_LONG).show();
            }
            
            consumed = true;
        } else if (itemId == R.id.arm_silent) {
            if (isConnectedAndOnline(mOnline)) {
                // The toggled state is written into the panel row's arming_silent column.
                // processPanelStatus then reads that column back into mArmSilent, so the stored
                // value stays the source for the next arming request.
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                
                ContentValues values = new ContentValues();
                values.put("arming_silent", item.isChecked());
                mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values, null, null);
            }
            
            consumed = true;
        } else if (itemId == R.id.arm_no_entry_delay) {
            if (isConnectedAndOnline(mOnline)) {
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                
                ContentValues values = new ContentValues();
                values.put("arming_no_delay", item.isChecked());
                mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values, null, null);
            }
            
            consumed = true;
        }
        
        // Unhandled items fall through to the superclass.
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        
        return consumed;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // All three items appear only when MainFragment.sCurrentPage is 0. Silence trouble also
        // needs at least one queued message.
        menu.findItem(R.id.silence_trouble).setVisible(MainFragment.sCurrentPage == 0 && !mInfoQueue.isEmpty());
        menu.findItem(R.id.arm_silent).setChecked(mArmSilent);
        menu.findItem(R.id.arm_silent).setVisible(MainFragment.sCurrentPage == 0);
        menu.findItem(R.id.arm_no_entry_delay).setChecked(mArmNoEntryDelay);
        menu.findItem(R.id.arm_no_entry_delay).setVisible(MainFragment.sCurrentPage == 0);
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onSendButtonClicked() {
        // Listen for an invalid access code response to the disarm request.
        
        IntentFilter filter = new IntentFilter("com.telvilix.INVALID_ACCESS_CODE");
        // The receiver is registered before the rotation stops, so a rejection that arrives will
        // restore the rotation and show the invalid code dialog.
        mBroadcastMan.registerReceiver(mReceiver, filter);
        App.sHandler.removeCallbacks(mInfoRunner);
        mHasInfoRunner = false;
        // Recording disarm as the requested level makes processPanelStatus restart the rotation
        // once the panel reports that level.
        mRequestedArmLevel = ArmingLevel.DISARM.getValueInt();
        mInfoLine.setText(R.string.disarming);
    }
    
    /*
     * ============================================================================================
     * Superclass methods.
     */
    
    @Override
    protected void onSocketConnected() {
        super.onSocketConnected();
        
        // Clears the info line, enables the buttons and restarts the rotation. removeCallbacks
        // comes first so the post cannot leave two copies scheduled.
        mInfoLine.setText(null);
        configureButtons(true);
        
        App.sHandler.removeCallbacks(mInfoRunner);
        mHasInfoRunner = App.sHandler.post(mInfoRunner);
    }
    
    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();
        
        // On disconnect all command dialogs close, the buttons are disabled and the queue is
        // emptied. The next panel update rebuilds the queue from current flags.
        if (mArmingNotAllowed != null) {
            mArmingNotAllowed.dismiss();
            mArmingNotAllowed = null;
        }
        
        if (mZoneAlert != null) {
            mZoneAlert.dismiss();
            mProtestAdapter = null;
            mZoneAlert = null;
        }
        
        mInfoLine.setText(null);
        configureButtons(false);
        App.sHandler.removeCallbacks(mInfoRunner);
        mHasInfoRunner = false;
        mInfoQueue.clear();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Views and the resolver are bound before loader 0 starts, since every loader callback
        // writes to them.
        mInfoLine = view.findViewById(R.id.infoTextView);
        
        mResolver = getActivity().getContentResolver();
        
        mArmWrapper = view.findViewById(R.id.armWrapper);
        mDisarmWrapper = view.findViewById(R.id.disarmWrapper);
        mArmStay = view.findViewById(R.id.armStayButton);
        mArmAway = view.findViewById(R.id.armAwayButton);
        mArmNight = view.findViewById(R.id.armNightButton);
        mDisarm = view.findViewById(R.id.disarmButton);
        
        mArmStay.setOnClickListener(this);
        mArmAway.setOnClickListener(this);
        mArmNight.setOnClickListener(this);
        mDisarm.setOnClickListener(this);
        
        // The superclass's pin pad fragment must be a HelixPinPadFragment for this cast to
        // succeed. Setting its listener routes pin pad sends to onSendButtonClicked.
        HelixPinPadFragment frag = (HelixPinPadFragment) mPinPadFrag;
        frag.mListener = this;
        
        // Only loader 0 starts here; the other loaders start from its result once the device is
        // known to be online.
        getLoaderManager().initLoader(0, null, this);
    }
    
    /**
     * Handles setting the proper UI buttons and information that needs to show in different alarm scenarios.
     */
    private boolean processAlarm(Cursor data) {
        // The panel is in alarm when alarm_type is non-empty and not "no alarm", compared without
        // regard to case. On alarm it hides the arm buttons, shows the disarm path, writes the
        // alarm name and a "disarm to silence" hint, and stops any delay countdown.
        String alarm = data.getString(data.getColumnIndex("alarm_type"));
        boolean inAlarm = !TextUtils.isEmpty(alarm) && !alarm.equalsIgnoreCase("no alarm");
        
        if (inAlarm) {
            mArmWrapper.setVisibility(View.GONE);
            mDisarm.setImageResource(R.drawable.ic_disarm_alarm);
            
            // When a PIN is required, the pin pad replaces the plain disarm button, so disarming
            // goes through onSendButtonClicked. The same choice is repeated for every armed level
            // below.
            if (Persistence.helixRequiresPin(getActivity())) {
                mDisarmWrapper.setVisibility(View.GONE);
                mPinPadWrapper.setVisibility(View.VISIBLE);
            } else {
                mDisarmWrapper.setVisibility(View.VISIBLE);
                mPinPadWrapper.setVisibility(View.GONE);
            }
            
            AlarmType oAlarmType = AlarmType.getFromValueString(alarm);
            String alarmType = getString(oAlarmType.getStringResourceId());
            String disarmToSilence = getString(R.string.disarm_to_silence);
            
            mLine1.setText(alarmType);
            mLine2.setText(disarmToSilence);
            
            stopTimer();
        }
        
        return inAlarm;
    }
    
    @Override
    protected void processPanelStatus(Cursor data) {
        // A firmware update shows a blocking progress dialog. When a later row shows it finished,
        // the dialog is dismissed and the firmware version re-requested; that happens only if the
        // dialog had been shown.
        boolean fwUpdating = data.getInt(data.getColumnIndex("firmware_updating")) == 1;
        if (fwUpdating) {
            showFWUpdating();
        } else {
            if (mFWProgress != null) {
                mFWProgress.dismiss();
                mFWProgress = null;
                
                Api.requestHelixFirmwareVersion(mDeviceId);
            }
        }
        
        // The arming option flags are refreshed on every panel update, and the menu is rebuilt so
        // its check marks follow the stored values.
        mArmSilent = data.getInt(data.getColumnIndex("arming_silent")) == 1;
        mArmNoEntryDelay = data.getInt(data.getColumnIndex("arming_no_delay")) == 1;
        getActivity().invalidateOptionsMenu();
        
        int armingLevel = data.getInt(data.getColumnIndex("arming_level"));
        // With no recorded request, the panel's current level is taken as the request, so the
        // check below can resume the rotation on the first update.
        if (mRequestedArmLevel == 0) {
            mRequestedArmLevel = armingLevel;
        }
        
        // The rotation resumes only when the panel has reached the requested level and is not
        // already running. For example, after tapping away (4), rows still reporting 1 leave the
        // "arming away" text in place; the first row reporting 4 clears it and restarts rotation.
        if (armingLevel == mRequestedArmLevel && !mHasInfoRunner) {
            mInfoLine.setText(null);
            mHasInfoRunner = App.sHandler.post(mInfoRunner);
        }
        
        boolean inAlarm = processAlarm(data);
        
        if (inAlarm) {
            // In alarm, loader 4 supplies the zone names for the info queue, and the normal arming
            // display below is skipped.
            getLoaderManager().restartLoader(4, null, this);
            
            // The arming status below is not shown while in alarm.
            
            return;
        }
        
        // Outside of alarm, the alarm zone loader is torn down.
        getLoaderManager().destroyLoader(4);
        
        // A protest during an arming request opens the force-arm dialog only once, checked by
        // mZoneAlert being null. Status display then waits until the protest clears.
        boolean forceRequired = data.getInt(data.getColumnIndex("arming_protest")) == 1;
        if (forceRequired && mRequestedArmLevel > ArmingLevel.DISARM.getValueInt()) {
            if (mZoneAlert == null) {
                showForceArmDialog();
            }
            
            return;
        } else {
            // A protest that has cleared while the dialog was still open closes it here.
            if (mZoneAlert != null) {
                mZoneAlert.dismiss();
                mProtestAdapter = null;
                mZoneAlert = null;
                
                // Not protesting any more but the panel is at a different level than requested,
                // so take the panel's level and process the status again.
                if (!forceRequired && mRequestedArmLevel != armingLevel) {
                    mRequestedArmLevel = armingLevel;
                    // The recursive call runs with mZoneAlert already null and the levels now
                    // equal, so it passes this block and recurses at most once.
                    processPanelStatus(data);
                    return;
                }
            }
        }
        
        String armLevel;
        String message = null;
        
        if (armingLevel == ArmingLevel.DISARM.getValueInt()) {
            // Reaching disarm ends any pending invalid code listener, whether or not a code was
            // rejected.
            if (mBroadcastMan != null && mReceiver != null) {
                mBroadcastMan.unregisterReceiver(mReceiver);
            }
            
            mArmWrapper.setVisibility(View.VISIBLE);
            mDisarm.setImageBitmap(null);
            mDisarmWrapper.setVisibility(View.GONE);
            mPinPadWrapper.setVisibility(View.GONE);
            
            mInExitDelay = false;
            mInEntryDelay = false;
            
            stopTimer();
            
            armLevel = getString(R.string.disarmed);
            message = mUnBypassedZonesOpen ? getString(R.string.not_ready_to_arm) : getString(R.string.ready_to_arm);
        } else if (armingLevel == ArmingLevel.STAY.getValueInt()) {
            mArmWrapper.setVisibility(View.GONE);
            mDisarm.setImageResource(R.drawable.ic_disarm_stay);
            
            if (Persistence.helixRequiresPin(getActivity())) {
                mDisarmWrapper.setVisibility(View.GONE);
                mPinPadWrapper.setVisibility(View.VISIBLE);
            } else {
                mDisarmWrapper.setVisibility(View.VISIBLE);
                mPinPadWrapper.setVisibility(View.GONE);
            }
            
            // Each armed branch loads the delay from the row. The countdown runs only when a delay
            // flag is set and the remaining seconds are above 0; otherwise it is stopped. Exit
            // delay is checked before entry delay, so when both flags are set the exit text wins.
            mTimeRemaining.set(data.getInt(data.getColumnIndex("delay_timer")));
            mInExitDelay = data.getInt(data.getColumnIndex("in_exit_delay")) == 1;
            mInEntryDelay = data.getInt(data.getColumnIndex("in_entry_delay")) == 1;
            
            if (mInExitDelay && mTimeRemaining.get() > 0) {
                armLevel = getString(R.string.arming_stay);
                message = getString(R.string.exit_delay) + " " + mTimeRemaining.get();
                startTimer();
            } else if (mInEntryDelay && mTimeRemaining.get() > 0) {
                armLevel = getString(R.string.armed_stay);
                message = getString(R.string.entry_delay) + " " + mTimeRemaining.get();         
                startTimer();
            } else {
                armLevel = getString(R.string.armed_stay);
                stopTimer();
            }
        } else if (armingLevel == ArmingLevel.NIGHT.getValueInt()) {
            mArmWrapper.setVisibility(View.GONE);
            mDisarm.setImageResource(R.drawable.ic_disarm_night);
            
            if (Persistence.helixRequiresPin(getActivity())) {
                mDisarmWrapper.setVisibility(View.GONE);
                mPinPadWrapper.setVisibility(View.VISIBLE);
            } else {
                mDisarmWrapper.setVisibility(View.VISIBLE);
                mPinPadWrapper.setVisibility(View.GONE);
            }
            
            mTimeRemaining.set(data.getInt(data.getColumnIndex("delay_timer")));
            // Night has no exit delay here; only an entry delay can start the countdown.
            mInExitDelay = false;
            mInEntryDelay = data.getInt(data.getColumnIndex("in_entry_delay")) == 1;
            
            if (mInEntryDelay && mTimeRemaining.get() > 0) {
                armLevel = getString(R.string.armed_night);
                message = getString(R.string.entry_delay) + " " + mTimeRemaining.get();
                startTimer();
            } else {
                armLevel = getString(R.string.armed_night);
                stopTimer();
            }
        } else if (armingLevel == ArmingLevel.AWAY.getValueInt()) {
            mArmWrapper.setVisibility(View.GONE);
            mDisarm.setImageResource(R.drawable.ic_disarm_away);
            
            if (Persistence.helixRequiresPin(getActivity())) {
                mDisarmWrapper.setVisibility(View.GONE);
                mPinPadWrapper.setVisibility(View.VISIBLE);
            } else {
                mDisarmWrapper.setVisibility(View.VISIBLE);
                mPinPadWrapper.setVisibility(View.GONE);
            }
            
            mTimeRemaining.set(data.getInt(data.getColumnIndex("delay_timer")));
            mInExitDelay = data.getInt(data.getColumnIndex("in_exit_delay")) == 1;
            mInEntryDelay = data.getInt(data.getColumnIndex("in_entry_delay")) == 1;
            
            if (mInExitDelay && mTimeRemaining.get() > 0) {
                armLevel = getString(R.string.arming_away);
                message = getString(R.string.exit_delay) + " " + mTimeRemaining.get();
                startTimer();
            } else if (mInEntryDelay && mTimeRemaining.get() > 0) {
                armLevel = getString(R.string.armed_away);
                message = getString(R.string.entry_delay) + " " + mTimeRemaining.get();
                startTimer();
            } else {
                armLevel = getString(R.string.armed_away);
                stopTimer();
            }
        } else if (armingLevel == ArmingLevel.ALL_OFF.getValueInt()) {
            mArmWrapper.setVisibility(View.GONE);
            mDisarm.setImageResource(R.drawable.ic_disarm_away);
            
            if (Persistence.helixRequiresPin(getActivity())) {
                mDisarmWrapper.setVisibility(View.GONE);
                mPinPadWrapper.setVisibility(View.VISIBLE);
            } else {
                mDisarmWrapper.setVisibility(View.VISIBLE);
                mPinPadWrapper.setVisibility(View.GONE);
            }
            
            mTimeRemaining.set(data.getInt(data.getColumnIndex("delay_timer")));
            mInExitDelay = data.getInt(data.getColumnIndex("in_exit_delay")) == 1;
            mInEntryDelay = data.getInt(data.getColumnIndex("in_entry_delay")) == 1;
            
            if (mInExitDelay && mTimeRemaining.get() > 0) {
                armLevel = getString(R.string.arming_all_off);
                message = getString(R.string.exit_delay) + " " + mTimeRemaining.get();
                startTimer();
            } else if (mInEntryDelay && mTimeRemaining.get() > 0) {
                armLevel = getString(R.string.arming_all_off);
                message = getString(R.string.entry_delay) + " " + mTimeRemaining.get();
                startTimer();
            } else {
                armLevel = getString(R.string.all_off);
                stopTimer();
            }
        } else {
            // Unknown arming level, shown by its number.
            
            mArmWrapper.setVisibility(View.GONE);
            mDisarm.setImageResource(R.drawable.ic_disarm_away);
            
            if (Persistence.helixRequiresPin(getActivity())) {
                mDisarmWrapper.setVisibility(View.GONE);
                mPinPadWrapper.setVisibility(View.VISIBLE);
            } else {
                mDisarmWrapper.setVisibility(View.VISIBLE);
                mPinPadWrapper.setVisibility(View.GONE);
            }
            
            mTimeRemaining.set(data.getInt(data.getColumnIndex("delay_timer")));
            mInExitDelay = data.getInt(data.getColumnIndex("in_exit_delay")) == 1;
            mInEntryDelay = data.getInt(data.getColumnIndex("in_entry_delay")) == 1;
            
            if (mInExitDelay && mTimeRemaining.get() > 0) {
                // Levels not matched above are shown by number through the arming_level or
                // armed_level format strings, with the same delay handling as the other armed
                // levels.
                armLevel = getString(R.string.arming_level, armingLevel);
                message = getString(R.string.exit_delay) + " " + mTimeRemaining.get();
                startTimer();
            } else if (mInEntryDelay && mTimeRemaining.get() > 0) {
                armLevel = getString(R.string.arming_level, armingLevel);
                message = getString(R.string.entry_delay) + " " + mTimeRemaining.get();
                startTimer();
            } else {
                armLevel = getString(R.string.armed_level, armingLevel);
                stopTimer();
            }
        }
        
        mLine1.setText(armLevel);
        mLine2.setText(message);
        
        // Troubles are refreshed only on this path; the alarm and protest paths return before it.
        getTroubles(data);
    }
    
    /**
     * Records the requested level, stops the rotation and shows a pending "arming" or "disarming"
     * text until processPanelStatus sees the panel reach that level. The request carries the
     * silent and no-entry-delay options and the current user's number.
     */
    private void sendArmingCommand(int requested) {
        mRequestedArmLevel = requested;
        
        // Stopping the rotation first keeps the pending text from being overwritten by queued
        // messages 2.5 seconds later.
        App.sHandler.removeCallbacks(mInfoRunner);
        mHasInfoRunner = false;
        
        if (mRequestedArmLevel == ArmingLevel.DISARM.getValueInt()) {
            mInfoLine.setText(R.string.disarming);
        } else if (mRequestedArmLevel == ArmingLevel.STAY.getValueInt()) {
            mInfoLine.setText(R.string.arming_stay);
        } else if (mRequestedArmLevel == ArmingLevel.NIGHT.getValueInt()) {
            mInfoLine.setText(R.string.arming_night);
        } else if (mRequestedArmLevel == ArmingLevel.AWAY.getValueInt()) {
            mInfoLine.setText(R.string.arming_away);
        } else if (mRequestedArmLevel == ArmingLevel.ALL_OFF.getValueInt()) {
            mInfoLine.setText(R.string.arming_all_off);
        } else {
            String infoToShow = getString(R.string.arming_level, mRequestedArmLevel);
            mInfoLine.setText(infoToShow);
        }
        
        // In demo mode the level goes straight into the local store through Demo, and nothing is
        // sent to the Api.
        if (App.sDemoMode) {
            Demo.setArmingLevel(mResolver, mRequestedArmLevel);
        } else {
            HelixUser oHelixUser = HelixPanelFragment.sHelixUser;
            Api.requestHelixSetArmingLevel(mDeviceId, mRequestedArmLevel, mArmSilent, mArmNoEntryDelay, oHelixUser.getUserNumber());
        }
    }
    
    /**
     * Non-cancelable refusal shown when an open zone cannot be bypassed. Loader 3 dismisses it
     * automatically once mBypassNotAllowed turns false.
     */
    private void showArmingNotAllowedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_non_bypassable_zones_open_title);
        builder.setMessage(R.string.force_arm_not_allowed);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mArmingNotAllowed = null;                
                // Resetting the request to 0 lets the next panel update adopt the panel's actual
                // level instead of waiting for the refused one.
                mRequestedArmLevel = 0;
            }
        });
        
        mArmingNotAllowed = builder.create();
        mArmingNotAllowed.show();
    }

    /**
     * Returns early while a progress dialog is already showing, so repeated panel updates during
     * an update do not stack dialogs.
     */
    private void showFWUpdating() {
        if (mFWProgress != null && mFWProgress.isShowing()) {
            return;
        }
        
        // Indeterminate and non-cancelable, so the dialog stays until processPanelStatus dismisses
        // it.
        mFWProgress = ProgressDialog.show(getActivity(),
                                          getString(R.string.dialog_firmware_update_in_prog_title),
                                          getString(R.string.prog_dialog_sign_in_msg), true, false);
    }

    /**
     * Lists the protesting zones and lets the user either back out, which sends level 1, or force
     * arm at the requested level. Both buttons null the dialog fields so processPanelStatus can
     * open a fresh dialog on the next protest.
     */
    private void showForceArmDialog() {
        final HelixUser oHelixUser = HelixPanelFragment.sHelixUser;
        // The adapter starts with no cursor; restarting loader 2 fills it through onLoadFinished,
        // and onLoaderReset releases it.
        mProtestAdapter = new HelixProtestingZonesCursorAdapter(getActivity(), null);
        
        getLoaderManager().restartLoader(2, null, this);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_non_bypassed_zones_open_title);
        builder.setCancelable(false);
        builder.setAdapter(mProtestAdapter, null);
        
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendArmingCommand(1);
                
                mProtestAdapter = null;
                mZoneAlert = null;
            }
        });
        
        builder.setPositiveButton(R.string.force_arm, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProtestAdapter = null;
                mZoneAlert = null;
                
                // Force arming reuses the level that caused the protest and the user number
                // captured when the dialog was built.
                Api.requestHelixForceArm(mDeviceId, mRequestedArmLevel, oHelixUser.getUserNumber());
            }
        });
        
        mZoneAlert = builder.create();
        // Dialog buttons exist only once the dialog is shown, so the force-arm button is enabled
        // or disabled in this listener. Without the bypass permission it stays disabled and a
        // toast explains why.
        mZoneAlert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                if (oHelixUser.getPermissions().canBypassZones()) {
                    mZoneAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    mZoneAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    Toast.makeText(getActivity(), R.string.toast_no_auth_force_arm, Toast.LENGTH_LONG).show();
                }
            }
        });
        
        mZoneAlert.show();
    }
    
    /**
     * Non-cancelable notice with a single OK button; it keeps no field, so nothing dismisses it on
     * destroy.
     */
    private void showInvalidAccessCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_invalid_access_code_title);
        builder.setMessage(R.string.dialog_invalid_access_code_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
    
    /**
     * Non-cancelable notice naming the specific action the current user may not perform.
     */
    private void showNoPermission(int msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_permission_denied_title);
        builder.setMessage(msgId);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Starts the one-second countdown unless it is already running. processPanelStatus calls this
     * on every update during a delay, and the guard turns those calls into no-ops.
     */
    private void startTimer() {
        if (mTimerRunning) {
            return;
        }
        
        mTimerRunning = true;
        App.sHandler.post(mDelayTimerRunner);
    }
    
    /**
     * Removes any queued countdown step and clears the flag; the stored delay_timer value is left
     * untouched.
     */
    private void stopTimer() {
        App.sHandler.removeCallbacks(mDelayTimerRunner);
        mTimerRunning = false;
    }
    
}
