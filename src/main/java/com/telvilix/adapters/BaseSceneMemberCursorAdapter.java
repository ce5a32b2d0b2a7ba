/*
 * Renders one row of a scene's member list: a localized name for the scene action or trigger, and
 * a one-line detail built from that member's JSON data. On each bind, the subclass's
 * getSceneMember fills the holder with the member enum and its JSON. onBindViewHolder then sets
 * the name and calls buildMemberDetail, which switches on the member's value type. Most branches
 * read fields from the JSON and look up the matching user, zone, keypad or Z-Wave node through the
 * ContentResolver, filtered by the panel id given to setDeviceId. setDeviceId should run before
 * rows are bound, because it supplies both that id and the panel time zone used for the scheduled
 * times.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.api.enums.AlarmType;
import com.telvilix.network.api.enums.ArmingLevel;
import com.telvilix.network.api.enums.ArmingOptions;
import com.telvilix.network.api.enums.KeyFobButton;
import com.telvilix.network.api.enums.MobDevButton;
import com.telvilix.network.api.enums.SceneAction;
import com.telvilix.network.api.enums.SceneMemberValueType;
import com.telvilix.network.api.enums.SceneTrigger;
import com.telvilix.network.api.enums.SoundType;
import com.telvilix.network.api.enums.ThermostatFanMode;
import com.telvilix.network.api.enums.ThermostatMode;
import com.telvilix.network.api.enums.Weekday;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses decide which table or list the scene members come from by implementing
 * getSceneMember; everything about how a row looks is handled here.
 */
abstract class BaseSceneMemberCursorAdapter
        extends CursorRecyclerViewAdapter<SceneMemberViewHolder> {

    /**
     * The four formats are static, so every adapter instance shares them; their patterns and month
     * and day names use the default locale of the moment the class loads.
     */
    private static final SimpleDateFormat sWeeklyFormat =
        new SimpleDateFormat("EEEE, hh:mm a z", Locale.getDefault());

    /**
     * Declared alongside the other formats but not read by any method in this class.
     */
    private static final SimpleDateFormat sTimerFormat =
            new SimpleDateFormat("hh:mm", Locale.getDefault());

    private static final SimpleDateFormat sDailyFormat =
            new SimpleDateFormat("h:mm a z", Locale.getDefault());

    private static final SimpleDateFormat sYearlyFormat =
            new SimpleDateFormat("MMMM d, hh:mm a z", Locale.getDefault());

    private Context mContext;
    private LayoutInflater mInflater;

    private OnItemClickListener mListener;
    private OnItemLongClickListener mLongListener;

    private ContentResolver mResolver;
    private Resources mResources;

    /**
     * Time zone used for daily, monthly, weekly and yearly schedule times; it stays GMT unless
     * setDeviceId finds a non-zero offset for the panel.
     */
    private TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");

    /**
     * Panel id used in every lookup's selection. Until setDeviceId runs it is null, and the zone
     * and Z-Wave name lookups then return an empty string.
     */
    private String mDeviceId;

    BaseSceneMemberCursorAdapter(Context context, OnItemClickListener listener,
                                 OnItemLongClickListener longListener) {
        // Tells RecyclerView that item ids stay the same for the same row, so it can keep views
        // matched to rows when the cursor changes.
        setHasStableIds(true);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListener = listener;
        mLongListener = longListener;
        mResolver = context.getContentResolver();
        mResources = context.getResources();
    }

    /**
     * Fills the holder with the scene member at the cursor's current row.
     *
     * @param holder The ViewHolder to fill.
     * @param cursor The Cursor positioned at the row to bind.
     */
    abstract void getSceneMember(SceneMemberViewHolder holder, Cursor cursor);

    /**
     * Builds the detail text into a StringBuilder and shows it only when the result is non-empty.
     * A branch that finds nothing leaves the builder empty, so the detail view is hidden instead
     * of showing stale text from a recycled row.
     */
    private void buildMemberDetail(SceneMemberViewHolder holder, SceneMemberValueType type) {

        // Made visible up front; each exit path below sets the visibility it actually needs.
        holder.mDetail.setVisibility(View.VISIBLE);

        JSONObject json;
        try {
            // Bad or null member data hides the detail entirely, before the type is even looked
            // at.
            json = new JSONObject(holder.mMemberData);
        } catch (JSONException e) {
            e.printStackTrace();
            holder.mDetail.setText(null);
            holder.mDetail.setVisibility(View.GONE);
            return;
        }

        // A member with no value type has nothing to describe, so the row shows only its name.
        if(type == null) {
            holder.mDetail.setText(null);
            holder.mDetail.setVisibility(View.GONE);
            return;
        }

        StringBuilder detail = new StringBuilder();

        switch(type) {
            case ACCESS_CODE:
                // A missing userNumber reads as 0, which is then looked up like any other user
                // number; 255 is the value this code shows with the any-user string.
                int user = json.optInt("userNumber");
                if(user == 255) {
                    detail.append(mContext.getString(R.string.any_user_code));
                }
                else {
                    // Only the first matching row is used. If no row matches, the detail stays
                    // empty and ends up hidden.
                    Cursor c = mResolver.query(HelixUsersTable.CONTENT_URI,
                            new String[]{"username", "first_name"},
                            "device_id_fkey = ? AND user_number = ?",
                            new String[]{mDeviceId, String.valueOf(user)}, null);
                    if(c != null) {
                        if(c.moveToFirst()) {
                            String userName = c.getString(c.getColumnIndex("username"));
                            String userFName = c.getString(c.getColumnIndex("first_name"));
                            // Example: username u1 with first name F becomes "u1 (F)"; an empty
                            // first name leaves just "u1".
                            if (!TextUtils.isEmpty(userFName)) {
                                userName += " (" + userFName + ")";
                            }
                            detail.append(userName);
                        }

                        c.close();
                    }
                }
                break;

            case ALARM_TYPE:
                // The alarm label is added only when the JSON names an alarm type; otherwise
                // nothing is appended.
                String alarmType = json.optString("alarmType");
                if(!TextUtils.isEmpty(alarmType)) {
                    AlarmType type1 = AlarmType.getFromValueString(alarmType);
                    detail.append(mContext.getString(type1.getStringResourceId()));
                }
                break;

            case ARM_LEVEL:
                // The same arming level is shown in two ways: as an action, with its sound and
                // delay options, or as a trigger, with the plain level label.
                ArmingLevel arm = ArmingLevel.getFromValueString(
                        json.optString("armingLevel"));
                if(holder.mSceneMember instanceof SceneAction) {
                    detail.append(mContext.getString(arm.getActionStringResourceId()));
                    detail.append(" - ");
                    // A missing option key counts as false, so the default text is "audibly" and
                    // "with delay".
                    if(json.optBoolean(ArmingOptions.ARM_SILENT.getValueString(), false)) {
                        detail.append(mContext.getString(R.string.silently));
                    }
                    else {
                        detail.append(mContext.getString(R.string.audibly));
                    }
                    // The entry-delay part is left out for DISARM. Example: an action at a
                    // non-disarm level with armSilent true and no delay flag gives "<level>, -
                    // silently, with delay" as resource strings.
                    if(arm != ArmingLevel.DISARM) {
                        detail.append(", ");
                        if(json.optBoolean(ArmingOptions.NO_ENTRY_DELAY.getValueString(), false)) {
                            detail.append(mContext.getString(R.string.without_delay));
                        }
                        else {
                            detail.append(mContext.getString(R.string.with_delay));
                        }
                    }
                }
                else {
                    detail.append(mContext.getString(arm.getStringResourceId()));
                }
                break;

            case PINPAD:
                // The keypad part is either the any-keypad string for 255 or the _id of the
                // matching keypad row; when no row matches, only the button is shown.
                int pinPad = json.optInt("number");
                if(pinPad == 255) {
                    detail.append(mContext.getString(R.string.any_pinpad));
                }
                else {
                    Cursor c = mResolver.query(HelixPinpadsTable.CONTENT_URI,
                            new String[]{"_id"},
                            "device_id_fkey = ? AND pin_pad_index = ?",
                            new String[]{mDeviceId, String.valueOf(pinPad)}, null);
                    if(c != null) {
                        if(c.moveToFirst()) {
                            detail.append(c.getString(c.getColumnIndex("_id")));
                        }

                        c.close();
                    }
                }
                // The button label follows the keypad part, with ", " added only when something
                // came before it, so the text never starts with a comma.
                MobDevButton button = MobDevButton.getFromValueString(
                        json.optString("button"));
                if(detail.length() > 0) {
                    detail.append(", ");
                }
                // A button whose resource id is -1 has no localized label, so its raw value string
                // is shown instead.
                int buttonRes = button.getStringResourceId();
                if(buttonRes != -1) {
                    detail.append(mContext.getString(buttonRes));
                }
                else {
                    detail.append(button.getValueString());
                }
                break;

            case HELITOUCH:
                // Same lookup pattern as the keypad: 255 selects the any string, and any other
                // number is matched against mob_dev_index and shown as that row's _id.
                int touch = json.optInt("number");
                if(touch == 255) {
                    detail.append(mContext.getString(R.string.any_helitouch));
                }
                else {
                    Cursor c = mResolver.query(HelixMobileDevicesTable.CONTENT_URI,
                            new String[]{"_id"},
                            "device_id_fkey = ? AND mob_dev_index = ?",
                            new String[]{mDeviceId, String.valueOf(touch)}, null);
                    if(c != null) {
                        if(c.moveToFirst()) {
                            detail.append(c.getString(c.getColumnIndex("_id")));
                        }

                        c.close();
                    }
                }
                break;

            case HELIPAD:
                // Uses the same mobile-device table and column as the case above, then appends a
                // button label the same way the keypad case does.
                int pad = json.optInt("number");
                if(pad == 255) {
                    detail.append(mContext.getString(R.string.any_helipad));
                }
                else {
                    Cursor c = mResolver.query(HelixMobileDevicesTable.CONTENT_URI,
                            new String[]{"_id"},
                            "device_id_fkey = ? AND mob_dev_index = ?",
                            new String[]{mDeviceId, String.valueOf(pad)}, null);
                    if(c != null) {
                        if(c.moveToFirst()) {
                            detail.append(c.getString(c.getColumnIndex("_id")));
                        }

                        c.close();
                    }
                }
                MobDevButton mobDevButton = MobDevButton.getFromValueString(
                        json.optString("button"));
                if(detail.length() > 0) {
                    detail.append(", ");
                }
                int mobDevBtnRes = mobDevButton.getStringResourceId();
                if(mobDevBtnRes != -1) {
                    detail.append(mContext.getString(mobDevBtnRes));
                }
                else {
                    detail.append(mobDevButton.getValueString());
                }
                break;

            case KEYFOB:
                // Key fobs are matched on fob_index, and the button label below always goes
                // through getString without a -1 check.
                int fobInt = json.optInt("number");
                if(fobInt == 255) {
                    detail.append(mContext.getString(R.string.any_keyfob));
                }
                else {
                    Cursor c = mResolver.query(HelixKeyFobsTable.CONTENT_URI,
                            new String[]{"_id"}, "device_id_fkey = ? AND fob_index = ?",
                            new String[]{mDeviceId, String.valueOf(fobInt)}, null);
                    if(c != null) {
                        if(c.moveToFirst()) {
                            detail.append(c.getString(c.getColumnIndex("_id")));
                        }

                        c.close();
                    }
                }
                KeyFobButton fobButton = KeyFobButton.getFromValueString(
                        json.optString("button"));
                if(detail.length() > 0) {
                    detail.append(", ");
                }
                detail.append(mContext.getString(fobButton.getStringResourceId()));
                break;

            case SOUND_TYPE:
                String soundType = json.optString("soundType");
                if(!TextUtils.isEmpty(soundType)) {
                    SoundType type1 = SoundType.getFromValueString(soundType);
                    detail.append(mContext.getString(type1.getStringResourceId()));
                }
                break;

            case TIME_DAILY:
                // The daily, monthly, weekly and yearly branches all build a Calendar from cleared
                // fields plus the stored parts, then format it.
                int dhour = json.optInt("hour");
                int dminute = json.optInt("minute");
                Calendar daily = Calendar.getInstance();
                // clear() removes the current date and time so that only the fields set next feed
                // getTime(); unset fields fall back to the epoch defaults.
                daily.clear();
                daily.set(Calendar.HOUR_OF_DAY, dhour);
                daily.set(Calendar.MINUTE, dminute);
                // The panel zone is applied after the hour and minute are set, so the calendar's
                // time is computed only when getTime() is called.
                daily.setTimeZone(mPanelTimeZone);
                detail.append(sDailyFormat.format(daily.getTime()));
                break;

            case TIME_MONTHLY:
                // Example: dayOfMonth 15, hour 8, minute 5 gives the formatted day-of-month
                // string, then ", ", then the daily-format time for 08:05.
                int dom = json.optInt("dayOfMonth");
                detail.append(mContext.getString(R.string.day_of_month, dom));
                detail.append(", ");
                int mhour = json.optInt("hour");
                int mminute = json.optInt("minute");
                Calendar monthly = Calendar.getInstance();
                monthly.clear();
                monthly.set(Calendar.HOUR_OF_DAY, mhour);
                monthly.set(Calendar.MINUTE, mminute);
                monthly.setTimeZone(mPanelTimeZone);
                detail.append(sDailyFormat.format(monthly.getTime()));
                break;

        case TIME_SUNRISE:
        case TIME_SUNSET:
            // The sunrise and sunset branches work out today's event time from the panel's stored
            // latitude, longitude and whole-hour offset, then add any before or after offset from
            // the JSON.
            Cursor c = mResolver.query(HelixesTable.CONTENT_URI,
                    new String[]{"latitude", "longitude",
                            "timezone_offset"}, "device_id_fkey = ?",
                    new String[]{mDeviceId}, null);
            if(c != null){
                if(c.moveToFirst()) {
                    double lat = c.getDouble(c.getColumnIndex("latitude"));
                    double lon = c.getDouble(c.getColumnIndex("longitude"));
                    int offset = c.getInt(c.getColumnIndex("timezone_offset"));

                    // A negative int already carries its minus sign. Example: 5 becomes "GMT+5"
                    // and -3 becomes "GMT-3".
                    String gmtOffset;
                    if(offset >= 0) {
                        gmtOffset = "GMT+" + offset;
                    }
                    else {
                        gmtOffset = "GMT" + offset;
                    }

                    Location location = new Location(lat, lon);
                    SunriseSunsetCalculator calc =
                            new SunriseSunsetCalculator(location, gmtOffset);
                    // The same zone id is used both for the calculator and for the calendar that
                    // marks "today", so the date is taken in the panel's zone.
                    final TimeZone tz = TimeZone.getTimeZone(gmtOffset);
                    final Calendar today = Calendar.getInstance(tz);

                    Calendar riseSet;
                    if(type == SceneMemberValueType.TIME_SUNRISE) {
                        riseSet = calc.getOfficialSunriseCalendarForDate(today);
                    }
                    else {
                        riseSet = calc.getOfficialSunsetCalendarForDate(today);
                    }

                    // If the panel row is missing, no time is added, but the offset text below can
                    // still appear.
                    detail.append(sDailyFormat.format(riseSet.getTime()));
                }

                c.close();
            }

            // A missing hour or minute counts as 0. When both are 0, only the event time is shown.
            int plusHour = json.optInt("hour", 0);
            int plusMinute = json.optInt("minute", 0);
            if(plusHour > 0 || plusMinute > 0) {

                String before;
                // Only "after", in any letter case, selects the after string; anything else,
                // including a missing offset, reads as before.
                if(json.optString("offset").equalsIgnoreCase("after")) {
                    before = mContext.getString(R.string.type_after);
                }
                else {
                    before = mContext.getString(R.string.type_before);
                }

                // Quantity strings let plural rules pick the right word. Example: hour 1 and
                // minute 30 pass "1" and "30" through R.plurals.hours and R.plurals.minutes.
                String hours = null;
                if(plusHour > 0) {
                    hours = mResources.getQuantityString(R.plurals.hours, plusHour, plusHour);
                }

                String minutes = null;
                if(plusMinute > 0) {
                    minutes = mResources.getQuantityString(R.plurals.minutes,
                            plusMinute, plusMinute);
                }

                if(detail.length() > 0) {
                    detail.append(", ");
                }

                // Uses the three-argument summary when both parts exist and the two-argument form
                // when only one does; at least one part is non-null here because the outer check
                // passed.
                if(!TextUtils.isEmpty(hours) && !TextUtils.isEmpty(minutes)) {
                    detail.append(mContext.getString(R.string.sunrise_sunset_summary, hours, minutes, before));
                }
                else if(!TextUtils.isEmpty(hours)) {
                    detail.append(mContext.getString(R.string.sunrise_sunset_summary_alt, hours, before));
                }
                else if(!TextUtils.isEmpty(minutes)) {
                    detail.append(mContext.getString(R.string.sunrise_sunset_summary_alt, minutes, before));
                }
            }
            break;

            case TIME_WEEKLY:
                // The day name is mapped through Weekday, and its int value is used as the
                // calendar day.
                String day = json.optString("dayOfWeek");
                int whour = json.optInt("hour");
                int wminute = json.optInt("minute");

                Weekday week = Weekday.getFromValueString(day);
                Calendar weekly = Calendar.getInstance();
                weekly.clear();
                // Adding 1 moves the value onto Calendar's numbering, where SUNDAY is 1; for
                // example, a value of 0 becomes SUNDAY.
                weekly.set(Calendar.DAY_OF_WEEK, week.getValueInt() + 1);
                weekly.set(Calendar.HOUR_OF_DAY, whour);
                weekly.set(Calendar.MINUTE, wminute);
                weekly.setTimeZone(mPanelTimeZone);
                detail.append(sWeeklyFormat.format(weekly.getTime()));
                break;

            case TIME_YEARLY:
                int ymonth = json.optInt("month") - 1; // Calendar months are zero-based.
                int dayOfMonth = json.optInt("dayOfMonth");
                int yhour = json.optInt("hour");
                int yminute = json.optInt("minute");

                Calendar yearly = Calendar.getInstance();
                // The current year is read before clear(), because clear() would reset it, so the
                // date shown falls in this year.
                int year = yearly.get(Calendar.YEAR);
                yearly.clear();
                yearly.set(Calendar.YEAR, year);
                yearly.set(Calendar.MONTH, ymonth);
                yearly.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                yearly.set(Calendar.HOUR_OF_DAY, yhour);
                yearly.set(Calendar.MINUTE, yminute);
                yearly.setTimeZone(mPanelTimeZone);
                detail.append(sYearlyFormat.format(yearly.getTime()));
                break;

            case ZONE_INACTIVE:
                // Zone inactivity shows the zone name followed by the duration. The summary
                // strings get an empty last argument because there is no before or after here.
                detail.append(getZoneName(json));
                int ihour = json.optInt("hour", 0);
                int iminute = json.optInt("minute", 0);
                if(ihour > 0 || iminute > 0) {

                    String hours = null;
                    if(ihour > 0) {
                        hours = mResources.getQuantityString(R.plurals.hours, ihour, ihour);
                    }

                    String minutes = null;
                    if(iminute > 0) {
                        minutes = mResources.getQuantityString(R.plurals.minutes,
                                iminute, iminute);
                    }

                    if(detail.length() > 0) {
                        detail.append(", ");
                    }

                    if(!TextUtils.isEmpty(hours) && !TextUtils.isEmpty(minutes)) {
                        detail.append(mContext.getString(R.string.sunrise_sunset_summary, hours, minutes, ""));
                    }
                    else if(!TextUtils.isEmpty(hours)) {
                        detail.append(mContext.getString(R.string.sunrise_sunset_summary_alt, hours, ""));
                    }
                    else if(!TextUtils.isEmpty(minutes)) {
                        detail.append(mContext.getString(R.string.sunrise_sunset_summary_alt, minutes, ""));
                    }
                }
                break;

            case ZONE_MOTION:
            case ZONE_NUMBER:
            case ZONE_OPEN_CLOSE:
                detail.append(getZoneName(json));
                break;

            case ZONE_TEMP:
                detail.append(getZoneName(json));
                // Stops when the zone name is empty, which also covers a missing panel id or zone
                // number, so a reading is never shown without its zone.
                if(detail.length() == 0) {
                    break;
                }
                // -1 stands for a missing value, and only readings above -1 are added. Example:
                // 72.5 appends " - 72.5 " followed by the character 0x00B0 and F.
                double temp = json.optDouble("temperature", -1D);
                if(temp > -1D) {
                    detail.append(" - ").append(temp).append(" ");
                    detail.append(Character.valueOf((char) 0x00B0)).append("F");
                }
                break;

            case ZONE_HUMID:
                detail.append(getZoneName(json));
                if(detail.length() == 0) {
                    break;
                }
                // Same pattern as the temperature branch, with a % suffix; for example, 40.0
                // becomes " - 40.0%".
                double humid = json.optDouble("humidity", -1D);
                if(humid > -1D) {
                    detail.append(" - ").append(humid).append("%");
                }
                break;

            case ZW_NODE_ID:
                // Z-Wave branches start from the node name. An empty name means no panel id, an
                // unusable node id, or no matching row.
                detail.append(getZwaveNodeName(json));
                break;

            case ZW_ALARM:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                int alarmVal = json.optInt("alarmType");
                int alarmLevel = json.optInt("alarmLevel");
                int param = json.optInt("alarmDataParameter");
                break;

            case ZW_HUMID:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                double hum = json.optDouble("humidity", -1D);
                if(hum > -1D) {
                    detail.append(" - ").append(hum).append("%");
                }
                break;

            case ZW_TEMP:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                // Node temperature reading, with the same -1 default as the zone branch and a
                // display of value, space, 0x00B0, then F.
                double tmp = json.optDouble("temperature", -1D);
                if(tmp > -1D) {
                    detail.append(" - ").append(tmp).append(" ").append(Character.valueOf((char) 0x00B0)).append("F");
                }
                break;

            case ZW_BATT_LO:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                // The level value is treated as a percentage when it is shown; the -1 default
                // hides it when the key is missing.
                double lo = json.optDouble("level", -1D);
                if(lo > -1D) {
                    detail.append(" - ").append(lo).append("%");
                }
                break;

            case ZW_SW_ON_OFF_TIMED:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                // The separator is appended before the on or off word, after the node-name check
                // has made sure a name exists.
                detail.append(", ");
                int switchLevel = json.optInt("level");
                // A level of exactly 0 selects the R.string.on text, and any other level selects
                // R.string.off.
                if(switchLevel == 0) {
                    detail.append(mContext.getString(R.string.on));
                }
                else {
                    detail.append(mContext.getString(R.string.off));
                }
                // Reuses the sunrise offset variables. A delay appears only when hour or minute is
                // positive, prefixed with the trigger-delay string.
                plusHour = json.optInt("hour");
                plusMinute = json.optInt("minute");
                if(plusHour > 0 || plusMinute > 0) {

                    detail.append(mContext.getString(R.string.trigger_delay));
                    detail.append(" ");

                    String hours = null;
                    if(plusHour > 0) {
                        hours = mResources.getQuantityString(R.plurals.hours, plusHour, plusHour);
                    }

                    String minutes = null;
                    if(plusMinute > 0) {
                        minutes = mResources.getQuantityString(R.plurals.minutes,
                                plusMinute, plusMinute);
                    }

                    if(!TextUtils.isEmpty(hours) && !TextUtils.isEmpty(minutes)) {
                        detail.append(mContext.getString(R.string.sunrise_sunset_summary, hours, minutes, ""));
                    }
                    else if(!TextUtils.isEmpty(hours)) {
                        detail.append(mContext.getString(R.string.sunrise_sunset_summary_alt, hours, ""));
                    }
                    else if(!TextUtils.isEmpty(minutes)) {
                        detail.append(mContext.getString(R.string.sunrise_sunset_summary_alt, minutes, ""));
                    }
                }
                break;

            case ZW_SW_LVL_TIMED:
            case ZW_SW_LVL:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                // Actions show the target level. Triggers add an above or below word, taken from
                // the trigger enum, before that level.
                if(holder.mSceneMember instanceof SceneAction) {
                    detail.append(", ");
                    int level = json.optInt("level");
                    // Level mapping: above 99 shows restore, 99 shows full brightness, 0 shows
                    // off, and any other value shows a percentage; for example, 50 becomes "50%".
                    if(level > 99) {
                        detail.append(mContext.getString(R.string.restore));
                    }
                    else if(level == 99) {
                        detail.append(mContext.getString(R.string.full_bright));
                    }
                    else if(level == 0) {
                        detail.append(mContext.getString(R.string.off));
                    }
                    else {
                        detail.append(level).append("%");
                    }
                }
                else {
                    detail.append(", ");
                    // Triggers that are neither above nor below variants get no comparison word,
                    // only the level.
                    if(holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE ||
                            holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED) {
                        detail.append(mContext.getString(R.string.above)).append(" ");
                    }
                    else if(holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW ||
                            holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW_TIMED) {
                        detail.append(mContext.getString(R.string.below)).append(" ");
                    }
                    int level = json.optInt("level");
                    if(level > 99) {
                        detail.append(mContext.getString(R.string.restore));
                    }
                    else if(level == 99) {
                        detail.append(mContext.getString(R.string.full_bright));
                    }
                    else if(level == 0) {
                        detail.append(mContext.getString(R.string.off));
                    }
                    else {
                        detail.append(level).append("%");
                    }

                    // Only the timed above and below triggers read a delay; the untimed ones
                    // ignore any hour or minute in the JSON.
                    if(holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED ||
                            holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW_TIMED) {

                        plusHour = json.optInt("hour");
                        plusMinute = json.optInt("minute");
                        if(plusHour > 0 || plusMinute > 0) {

                            detail.append(mContext.getString(R.string.trigger_delay));
                            detail.append(" ");

                            String hours = null;
                            if(plusHour > 0) {
                                hours = mResources.getQuantityString(R.plurals.hours, plusHour, plusHour);
                            }

                            String minutes = null;
                            if(plusMinute > 0) {
                                minutes = mResources.getQuantityString(R.plurals.minutes,
                                        plusMinute, plusMinute);
                            }

                            if(!TextUtils.isEmpty(hours) && !TextUtils.isEmpty(minutes)) {
                                detail.append(mContext.getString(R.string.sunrise_sunset_summary, hours, minutes, ""));
                            }
                            else if(!TextUtils.isEmpty(hours)) {
                                detail.append(mContext.getString(R.string.sunrise_sunset_summary_alt, hours, ""));
                            }
                            else if(!TextUtils.isEmpty(minutes)) {
                                detail.append(mContext.getString(R.string.sunrise_sunset_summary_alt, minutes, ""));
                            }
                        }
                    }
                }
                break;

            case ZW_SWITCH_MOM:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                // Only the two known relay patterns, matched without regard to case, get a label
                // after the " - " separator.
                String level = json.optString("type");
                if(!TextUtils.isEmpty(level)) {
                    detail.append(" - ");
                    if(level.equalsIgnoreCase("lowhighlow")) {
                        detail.append(mContext.getString(R.string.relay_momentary_on));
                    }
                    else if(level.equalsIgnoreCase("highlowhigh")) {
                        detail.append(mContext.getString(R.string.relay_momentary_off));
                    }
                }
                break;

            case ZW_TSTAT_MODE:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                String mode = json.optString("mode");
                if(!TextUtils.isEmpty(mode)) {
                    // The mode label is added only when the enum lookup returns a value, so an
                    // unrecognized mode string adds nothing.
                    ThermostatMode tmode = ThermostatMode.getFromValueString(mode);
                    if(tmode != null) {
                        detail.append(" - ");
                        detail.append(mContext.getString(tmode.getStringResourceId()));
                    }
                }
                break;

            case ZW_TSTAT_FAN_MODE:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                String fanMode = json.optString("mode");
                if(!TextUtils.isEmpty(fanMode)) {
                    ThermostatFanMode tmode = ThermostatFanMode.getFromValueString(fanMode);
                    if(tmode != null) {
                        detail.append(" - ");
                        detail.append(mContext.getString(tmode.getStringResourceId()));
                    }
                }
                break;

            case ZW_TSTAT_RESTORE:
                detail.append(getZwaveNodeName(json));
                break;

            case ZW_TSTAT_SETBACK:
                detail.append(getZwaveNodeName(json));
                break;

            case ZW_SCENE_ACTIVATE:
                detail.append(getZwaveNodeName(json));
                if(detail.length() == 0) {
                    break;
                }
                // -1 marks a missing activation number. Example: activationNumber 3 appends " -
                // <scene> 3".
                int scene = json.optInt("activationNumber", -1);
                if(scene > -1) {
                    detail.append(" - ");
                    detail.append(mContext.getString(R.string.scene));
                    detail.append(" ").append(scene);
                }
                break;

            default:
                break;
        }

        // Hiding an empty detail keeps the row's name-only layout from showing a blank line.
        if(detail.length() == 0) {
            holder.mDetail.setVisibility(View.GONE);
            holder.mDetail.setText(null);
        }
        else {
            // The result is trimmed, which removes the trailing space left by branches that end on
            // a separator.
            holder.mDetail.setText(detail.toString().trim());
            holder.mDetail.setVisibility(View.VISIBLE);
        }
    }

    private String getZoneName(JSONObject json) {
        // Without a panel id, any lookup would have nothing to filter on, so no zone name is
        // produced.
        if(TextUtils.isEmpty(mDeviceId)) {
            return "";
        }
        // A missing zoneNumber reads as -1, and any negative value yields no name.
        int zone = json.optInt("zoneNumber", -1);
        if(zone < 0) {
            return "";
        }
        if(zone == 255) {
            return mContext.getString(R.string.any_zone);
        }

        // The default name is built from the zone number and is kept when there is no matching row
        // or the stored name is empty.
        String name = mContext.getString(R.string.zone_name_default, zone);
        Cursor c = mResolver.query(HelixZonesTable.CONTENT_URI,
                new String[]{"name"},
                "device_id_fkey = ? AND zone_index = ?",
                new String[]{mDeviceId, String.valueOf(zone)}, null);
        if(c != null) {
            if(c.moveToFirst()) {
                name = c.getString(c.getColumnIndex("name"));
                if(TextUtils.isEmpty(name)) {
                    name = mContext.getString(R.string.zone_name_default, zone);
                }
            }

            c.close();
        }

        return name;
    }

    private String getZwaveNodeName(JSONObject json) {
        if(TextUtils.isEmpty(mDeviceId)) {
            return "";
        }

        int nodeId = json.optInt("nodeId", -1);
        // Node ids of 1 or below, including a missing id read as -1, give no name.
        if(nodeId <= 1) {
            return "";
        }
        if(nodeId == 255) {
            return mContext.getString(R.string.any_zwave_device);
        }

        // Stays 0 unless a stored row has no friendly name, in which case the type is worked out
        // from the type strings.
        int type = 0; // unknown
        String name = "";
        Cursor c = mResolver.query(ZWaveDevicesTable.CONTENT_URI,
                new String[]{"friendly_name",
                "specific_type",
                "generic_type"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{mDeviceId, String.valueOf(nodeId)},
                null);
        if(c != null) {
            if(c.moveToFirst()) {
                // A row with a friendly name uses it as is. When no row matches at all, the empty
                // default is returned and the detail ends up hidden.
                name = c.getString(c.getColumnIndex("friendly_name"));
                if(TextUtils.isEmpty(name)) {
                    String generics = c.getString(c.getColumnIndex("generic_type"));
                    String specifics = c.getString(c.getColumnIndex("specific_type"));

                    // The specific type is preferred and the generic type is only a fallback, so a
                    // device is labeled by its more precise class when both are present.
                    type = determineDeviceType(specifics, generics);

                    switch(type) {
                        case 1:
                            name = mContext.getString(R.string.door_controller);
                            break;

                        case 2:
                            name = mContext.getString(R.string.light);
                            break;

                        case 3:
                            name = mContext.getString(R.string.dimmer);
                            break;

                        case 4:
                            name = mContext.getString(R.string.lock);
                            break;

                        case 5:
                            name = mContext.getString(R.string.thermostat);
                            break;

                        default:
                            name = mContext.getString(R.string.unknown_type);
                            break;
                    }

                    // Example: node 7 with no friendly name and a multilevel-switch type becomes
                    // the dimmer string followed by " 7".
                    name += " " + nodeId;
                }
            }

            c.close();
        }

        return name;
    }

    /**
     * Matches substrings rather than whole values, and the checks run in a fixed order: barrier,
     * binary switch, multilevel switch, lock, thermostat. Any string containing "barrier" wins
     * over the later patterns.
     */
    private int determineDeviceType(String specifics, String generics) {

        // 1 - barrier, 2 - binary switch, 3 - multilevel switch, 4 - lock, 5 - thermostat

        int type = 0; // unknown

        // Each non-empty string is lowercased and empty ones are left alone, so the contains
        // checks below ignore case and never run on a null.
        if(!TextUtils.isEmpty(specifics) || !TextUtils.isEmpty(generics)) {
            if(TextUtils.isEmpty(generics)) {
                specifics = specifics.toLowerCase();
            }
            else if(TextUtils.isEmpty(specifics)){
                generics = generics.toLowerCase();
            }
            else {
                specifics = specifics.toLowerCase();
                generics = generics.toLowerCase();
            }
        }

        // Example: a specific type of "SWITCHMULTILEVEL" becomes "switchmultilevel", which matches
        // "switchmulti" and gives 3.
        if(!TextUtils.isEmpty(specifics)) {
            if(specifics.contains("barrier")) {
                type = 1;
            }
            else if(specifics.contains("switchbinary")) {
                type = 2;
            }
            else if(specifics.contains("switchmulti")) {
                type = 3;
            }
            else if(specifics.contains("lock")) {
                type = 4;
            }
            else if(specifics.contains("thermostat")) {
                type = 5;
            }
        }

        // fall back to the generic type
        if(type == 0 && !TextUtils.isEmpty(generics)) {
            if(generics.contains("barrier")) {
                type = 1;
            }
            else if(generics.contains("switchbinary")) {
                type = 2;
            }
            else if(generics.contains("switchmulti")) {
                type = 3;
            }
            else if(generics.contains("lock")) {
                type = 4;
            }
            else if(generics.contains("thermostat")) {
                type = 5;
            }
        }

        return type;
    }

    /**
     * getSceneMember must set mSceneMember and mMemberData before they are read here. Any
     * exception during binding is dropped, and the row's detail is cleared and hidden.
     */
    @Override
    public void onBindViewHolder(SceneMemberViewHolder holder, Cursor cursor) {
       // Runs first because the name and detail code below reads the member and data this call
       // puts on the holder.
       getSceneMember(holder, cursor);
       // Cleared before the try so that a failure leaves an empty name, not one from a recycled
       // row.
       holder.mName.setText(null);
       try {
            // Passes a string resource id, so the TextView looks up the localized text itself.
            holder.mName.setText(holder.mSceneMember.getStringResourceId());
            buildMemberDetail(holder, holder.mSceneMember.getSceneMemberValueType());
       }
       catch(Exception e) {
            holder.mDetail.setText(null);
            holder.mDetail.setVisibility(View.GONE);
       }
    }

    @Override
    public SceneMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // still passed so the layout params resolve.
        View v = mInflater.inflate(R.layout.list_item_scene_member, parent, false);

        return new SceneMemberViewHolder(v, mListener, mLongListener);
    }

    /**
     * Stores the panel id for every later lookup and reads that panel's time-zone offset by
     * appending the id to the panels URI. Call this before rows bind so their schedule times use
     * the panel's zone.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;

        // Set the time zone
        Cursor c = mContext.getContentResolver().query(Uri.withAppendedPath(
                HelixesTable.CONTENT_URI, deviceId),
                new String[]{"timezone_offset"},
                null, null, null);
        if(c != null) {
            if(c.moveToFirst()) {
                // The offset is read as whole hours. Example: 5 gives "GMT+5" and -8 gives
                // "GMT-8".
                int tz = c.getInt(c.getColumnIndex("timezone_offset"));
                StringBuilder zone = new StringBuilder("GMT");
                // An offset of 0 leaves mPanelTimeZone unchanged, which is GMT unless an earlier
                // call set something else.
                if(tz != 0) {
                    if (tz >= 0) {
                        zone.append("+");
                    }
                    zone.append(tz);
                    mPanelTimeZone = TimeZone.getTimeZone(zone.toString());
                }
            }

            c.close();
        }
    }
}
