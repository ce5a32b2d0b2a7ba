/*
 * Binds each zone row of a Helix panel from a zones cursor. A row has a state line built from the
 * zone's device type and its open, alarm, tamper and momentary-open flags, plus a bypass switch. A
 * momentary open is cleared in the content provider 15 seconds after the bind that sees it.
 * Toggling the switch writes the requested bypass to desired_bypassed and sends it through the
 * Api, or through Demo in demo mode. A later bind that finds bypassed equal to desired_bypassed
 * sets desired_bypassed back to -1. setOnline and setArmingLevel feed the rule that enables the
 * switch and take effect on the next bind.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.ZoneViewHolder;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.fragments.panels.helix.HelixPanelFragment;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.ZoneDeviceType;
import com.telvilix.util.Demo;
import com.telvilix.util.HelixUser;

import org.json.JSONException;
import org.json.JSONObject;

public class HelixZonesCursorAdapter extends CursorRecyclerViewAdapter<ZoneViewHolder> {

    private boolean mOnline;
    /**
     * Set by setArmingLevel; an active zone can be switched to bypassed only while this is 1 or
     * less.
     */
    private int mArmingLevel;
    /**
     * Read once in the constructor, so a later change to HelixPanelFragment.sHelixUser is not seen
     * by this adapter.
     */
    private HelixUser mUser;
    private String mDeviceId;
    private ContentResolver mResolver;
    private Context mContext;
    private OnItemClickListener mListener;
    private LayoutInflater mInflater;
    private String mActive, mBypassed, mClosed, mOpen, mTamper, mDetected, mNotDetected,
            mCurrentTemp, mWater, mHighTemp, mLowTemp, mModifier, mConcentration, mDoorWindow;

    public HelixZonesCursorAdapter(Context context, String deviceId, OnItemClickListener listener) {
        setHasStableIds(true);
        mContext = context;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
        mActive = context.getString(R.string.zone_active);
        mBypassed = context.getString(R.string.zone_bypassed);
        mClosed = context.getString(R.string.zone_closed);
        mOpen = context.getString(R.string.zone_open);
        mTamper = context.getString(R.string.zone_tamper);
        mDetected = context.getString(R.string.detected);
        mNotDetected = context.getString(R.string.not_detected);
        mCurrentTemp = context.getString(R.string.current_temp);
        mWater = context.getString(R.string.water);
        mHighTemp = context.getString(R.string.high_temp);
        mLowTemp = context.getString(R.string.low_temp);
        mModifier = context.getString(R.string.modifier);
        mConcentration = context.getString(R.string.concentration);
        mDoorWindow = context.getString(R.string.door_window);
        mResolver = context.getContentResolver();
        mDeviceId = deviceId;
        mUser = HelixPanelFragment.sHelixUser;
    }

    /**
     * Ids come from the zone_index column, which keeps rows stable as the cursor changes; -1 when
     * there is no cursor or the position is out of range.
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("zone_index"));
        }

        return -1;
    }

    /**
     * Tamper outranks open or alarm: open with tamper gives the tamper text, open without tamper
     * gives open, and no flags give closed.
     */
    private String handleBarrierZone(boolean openValue, boolean alarmValue, boolean
            tamperValue) {
        if ((openValue || alarmValue) && !tamperValue) {
            return mOpen;
        }

        if (tamperValue) {
            return mTamper;
        } else {
            return mClosed;
        }
    }

    /**
     * Same precedence as barrier zones, but a momentary open also counts as a detection.
     */
    private String handleDetectionZone(boolean openValue, boolean alarmValue, boolean
            momentaryOpenValue, boolean tamperValue) {
        if (openValue || alarmValue || momentaryOpenValue) {
            if (!tamperValue) {
                return mDetected;
            }
        }

        if (tamperValue) {
            return mTamper;
        } else {
            return mNotDetected;
        }
    }

    @Override
    public void onBindViewHolder(final ZoneViewHolder holder, Cursor cursor) {

        //reset secondary views
        holder.mState.setText(null);
        // Holders are reused, so both state lines are cleared and mState2 is hidden before each
        // bind.
        holder.mState.setVisibility(View.VISIBLE);
        holder.mState2.setText(null);
        holder.mState2.setVisibility(View.GONE);

        String zoneName = cursor.getString(cursor.getColumnIndex("name"));
        holder.mZoneName.setText(zoneName);
        // The zone this holder showed last time; it is compared below to decide whether the bypass
        // switch must be rebuilt.
        int previousZoneIndex = holder.mZoneIndex;
        holder.mZoneIndex = cursor.getInt(cursor.getColumnIndex("zone_index"));
        // Flags are stored as integers, and only 1 counts as true.
        boolean openValue = cursor.getInt(cursor.getColumnIndex("open")) == 1,
                alarmValue = cursor.getInt(cursor.getColumnIndex("alarm")) == 1,
                tamperValue = cursor.getInt(cursor.getColumnIndex("tamper")) ==
                        1,
                momentaryOpen = cursor.getInt(cursor.getColumnIndex("momentary_open")) == 1;

        String deviceData = cursor.getString(cursor.getColumnIndex("device_data"));

        final int inputIndex = cursor.getInt(cursor.getColumnIndex("input_index"));

        //reset momentary open after a delay, or remove the pending reset
        if (momentaryOpen) {
            // Only one reset is pending per holder. It captures the zone index at scheduling time,
            // so it clears the zone that was momentarily open even if the holder has since been
            // rebound.
            if (holder.mMomentaryRunnable == null) {
                final int momentaryZoneIndex = holder.mZoneIndex;
                holder.mMomentaryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ContentValues values = new ContentValues();
                        values.put("momentary_open", false);
                        mResolver.update(HelixZonesTable.CONTENT_URI, values,
                                "device_id_fkey = ? AND zone_index = ?",
                                new String[]{mDeviceId, String.valueOf(momentaryZoneIndex)});

                        holder.mMomentaryRunnable = null;
                    }
                };
                // 15000 ms, which is 15 seconds, before the flag is written back to false.
                App.sHandler.postDelayed(holder.mMomentaryRunnable, 15000);
            }
        } else if (holder.mMomentaryRunnable != null) {
            App.sHandler.removeCallbacks(holder.mMomentaryRunnable);
            holder.mMomentaryRunnable = null;
        }

        ZoneDeviceType deviceType = ZoneDeviceType.getFromValueString(cursor.getString(cursor
                .getColumnIndex("device_type")));

        String deviceTypeString;
        String detectionString;
        String barrierString;
        StringBuilder stringBuilder = new StringBuilder();

        // Cases that set their own text leave with break stateText and skip the shared text below
        // the switch. Detection devices and unknown types use a plain break and fall through to
        // the shared "type: state" line.
        stateText:
        {
            switch (deviceType) {
                case CO:
                case PENDANT_PANIC:
                case INDOOR_PIR:
                case SMOKE:
                case OPTEX_360_PIR:
                case OUTDOOR_PIR:
                    //detection devices
                    deviceTypeString = handleDetectionZone(openValue, alarmValue, momentaryOpen,
                            tamperValue);
                    break;
                case TILT:
                case MICRO:
                case DWS:
                case EIGHT_ZONE:
                    //barrier zone devices
                    barrierString = handleBarrierZone(openValue, alarmValue, tamperValue);
                    stringBuilder.append(mContext.getString(deviceType.getStringResourceId()));

                    // The separator is added only when the type name is not empty.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(": ");
                    }

                    stringBuilder.append(barrierString);
                    holder.mState.setText(stringBuilder.toString());
                    break stateText;
                case FLOOD_SENSOR:
                    //if has data show current temp
                    if (!TextUtils.isEmpty(deviceData) && !deviceData.equals("{}")) {
                        try {
                            JSONObject object = new JSONObject(deviceData);
                            double temperature = object.optInt("value");

                            temperature *= 1.8;
                            int convert = (int) Math.round(temperature) + 32;

                            String temperatureString = String.valueOf(convert) + " \u00b0F";
                            holder.mState.setText(mCurrentTemp + ": " + temperatureString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //data is always reported in celsius
                        int deviceTypeData = cursor.getInt(cursor.getColumnIndex("device_type_data"));

                        // device_type_data holds a signed byte stored as 0 to 255. For example 250
                        // becomes -6, then -10.8, which rounds to -11 and gives 21 °F.
                        if (deviceTypeData > 127) {
                            deviceTypeData = deviceTypeData - 256;
                        }

                        double temperatureValue = deviceTypeData;

                        temperatureValue *= 1.8;
                        int conversion = (int) Math.round(temperatureValue) + 32;
                        deviceTypeString = String.valueOf(conversion) + " \u00b0F";
                        holder.mState.setText(mCurrentTemp + ": " + deviceTypeString);
                    }
                    detectionString = handleDetectionZone(openValue, alarmValue, momentaryOpen,
                            tamperValue);

                    // The input index picks the alarm this row stands for: 16 is high temperature,
                    // 32 is water (the temperature line is hidden), and 128 is low temperature.
                    // Any other value leaves mState2 empty but still visible.
                    if (inputIndex == 16) {
                        holder.mState2.setText(mHighTemp + ": " + detectionString);
                    } else if (inputIndex == 32) {
                        holder.mState.setVisibility(View.GONE);
                        holder.mState2.setText(mWater + ": " + detectionString);
                    } else if (inputIndex == 128) {
                        holder.mState2.setText(mLowTemp + ": " + detectionString);
                    }

                    holder.mState2.setVisibility(View.VISIBLE);
                    break stateText;
                case TEMPERATURE:
                    detectionString = handleDetectionZone(openValue, alarmValue, momentaryOpen,
                            tamperValue);

                    // Input indexes other than 16 and 128 leave mState empty.
                    if (inputIndex == 16) {
                        holder.mState.setText(mHighTemp + ": " + detectionString);
                    } else if (inputIndex == 128) {
                        holder.mState.setText(mLowTemp + ": " + detectionString);
                    }

                    break stateText;
                case HOME_DISASTER:
                    detectionString = handleDetectionZone(openValue, alarmValue, momentaryOpen,
                            tamperValue);

                    if (inputIndex == 16) {
                        holder.mState.setText(mHighTemp + ": " + detectionString);
                    } else if (inputIndex == 32) {
                        holder.mState.setText(mWater + ": " + detectionString);
                    } else if (inputIndex == 128) {
                        holder.mState.setText(mLowTemp + ": " + detectionString);
                    }

                    break stateText;
                case PIR:
                case GLASS_BREAK:
                    // Input 256 uses detection wording with the device type name; every other
                    // input is shown as a door/window contact with barrier wording.
                    if (inputIndex == 256) {
                        detectionString = handleDetectionZone(openValue, alarmValue, momentaryOpen,
                                tamperValue);
                        stringBuilder.append(mContext.getString(deviceType.getStringResourceId()))
                                .append(": ").append(detectionString);

                        holder.mState.setText(stringBuilder.toString());
                    } else {
                        barrierString = handleBarrierZone(openValue, alarmValue, tamperValue);
                        holder.mState.setText(mDoorWindow + ": " + barrierString);
                    }

                    break stateText;
                case EI_CO:
                    // The JSON modifier ">" is replaced by the localized modifier text; any other
                    // modifier is shown as given.
                    if (!TextUtils.isEmpty(deviceData) && !deviceData.equals("{}")) {
                        try {
                            JSONObject object = new JSONObject(deviceData);
                            int value = object.optInt("value");
                            String scale = object.optString("scale");
                            String type = object.optString("modifier", "");

                            if (type.equals(">")) {
                                type = mModifier + " ";
                            }

                            holder.mState.setText(
                                    mConcentration + ": " + type + value + " " + scale);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        int deviceTypeData = cursor.getInt(cursor.getColumnIndex("device_type_data"));
                        String modifier = "";

                        // Raw values above 248 are capped and prefixed with the modifier; for
                        // example 255 shows as modifier + "248 PPM".
                        if (deviceTypeData > 248) {
                            modifier = mModifier;
                            deviceTypeData = 248;
                        }

                        holder.mState.setText(
                                mConcentration + ": " + modifier + deviceTypeData + " PPM");
                    }

                    // The second line carries the type name and the detection state.
                    deviceTypeString = handleDetectionZone(openValue, alarmValue, momentaryOpen,
                            tamperValue);
                    stringBuilder.append(mContext.getString(deviceType
                            .getStringResourceId()));

                    if (!TextUtils.isEmpty(deviceTypeString)) {
                        stringBuilder.append(": ").append(deviceTypeString);
                    }

                    holder.mState2.setText(stringBuilder.toString());
                    holder.mState2.setVisibility(View.VISIBLE);
                    break stateText;

                default:
                    // Unknown types show only the type name, since a null state skips the
                    // separator.
                    deviceTypeString = null;
            }

            stringBuilder.append(mContext.getString(deviceType.getStringResourceId()));

            if (!TextUtils.isEmpty(deviceTypeString)) {
                stringBuilder.append(": ").append(deviceTypeString);
            }

            holder.mState.setText(stringBuilder.toString());
        }

        int bypass = cursor.getInt(cursor.getColumnIndex("bypassed"));
        int desiredBypass = cursor.getInt(cursor.getColumnIndex("desired_bypassed"));

        // A reported bypass equal to the requested one means the request is done, so
        // desired_bypassed is cleared to -1 through CONTENT_URI_NO_NOTICE.
        if (bypass == desiredBypass) {
            ContentValues values = new ContentValues();
            values.put("desired_bypassed", -1);
            mResolver.update(HelixZonesTable.CONTENT_URI_NO_NOTICE, values,
                    "zone_index = ? AND device_id_fkey = ?",
                    new String[]{String.valueOf(holder.mZoneIndex), mDeviceId});
            desiredBypass = -1;
        }

        // Checked means active, not bypassed. A pending request takes priority: bypassed 0 with
        // desired 1 shows the switch unchecked.
        boolean bypassSwitchChecked = bypass == 0;

        if (desiredBypass > -1) {
            bypassSwitchChecked = desiredBypass == 0;
        }

        boolean bypassAllowed = cursor.getInt(cursor.getColumnIndex("bypass_allowed")) == 1;
        // Needs a connected socket, a user allowed to bypass, a zone that permits bypass, and an
        // online panel. Beyond that, a bypassed zone can be reactivated only when all its flags
        // are clear, and an active zone can be bypassed only at arming level 1 or below.
        holder.mStatus.setEnabled(SharedWebSocket.isConnected() && mUser != null && mUser
                .getPermissions().canBypassZones() &&
                bypassAllowed && mOnline && ((!bypassSwitchChecked && !openValue &&
                !alarmValue && !momentaryOpen && !tamperValue)
                || (bypassSwitchChecked && (mArmingLevel <= 1))));

        // The checked state and listener are rebuilt only when the zone or the reported bypass
        // value changes.
        if (holder.mBypassed == bypass && previousZoneIndex == holder.mZoneIndex) {
            return;
        }

        // Recorded so a rebind with the same zone and the same reported value skips the rebuild
        // below.
        holder.mBypassed = bypass;

        //temp remove listener
        holder.mStatus.setOnCheckedChangeListener(null);
        // Runs while no listener is attached, so setting the switch state sends no bypass request.
        holder.mStatus.setChecked(bypassSwitchChecked);

        if (bypassSwitchChecked) {
            holder.mStatus.setText(mActive);
        } else {
            holder.mStatus.setText(mBypassed);
        }

        holder.mStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContentValues values = new ContentValues();
                // Unchecked means bypassed, so the requested bypass is the inverse of the switch.
                values.put("desired_bypassed", !isChecked);
                mResolver.update(HelixZonesTable.CONTENT_URI_NO_NOTICE, values,
                        "zone_index = ? AND device_id_fkey = ?",
                        new String[]{String.valueOf(holder.mZoneIndex), mDeviceId});

                holder.mStatus.setText(isChecked ? "Activating" : "Bypassing");

                if (App.sDemoMode) {
                    Demo.updateZoneBypass(mResolver, holder.mZoneIndex, !isChecked);
                } else {
                    // The switch is enabled only when mUser is non-null, so a user toggle has a
                    // user number to send.
                    Api.requestHelixBypassZone(mDeviceId, holder.mZoneIndex, !isChecked, mUser
                            .getUserNumber());
                }
            }
        });
    }

    @Override
    public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = mInflater.inflate(R.layout.list_item_helix_zone, parent, false);
        return new ZoneViewHolder(convertView, mListener);
    }

    public void setArmingLevel(int armingLevel) {
        // No rebind happens here; the new level applies from the next bind.
        mArmingLevel = armingLevel;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }
}
