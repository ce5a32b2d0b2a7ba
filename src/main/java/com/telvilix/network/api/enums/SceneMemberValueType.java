/*
 * Maps each kind of scene-member value to the ordered list of JSON key names that belong to it,
 * fixed per constant when the enum is built. Other enums point at these constants; for example the
 * SYS_ARM_LVL trigger in SceneTrigger uses ARM_LEVEL and so carries the three keys armingLevel,
 * armSilent and noEntryDelay. Several constants have identical key lists, such as TIME_SUNRISE and
 * TIME_SUNSET, yet remain distinct types.
 */
package com.telvilix.network.api.enums;

public enum SceneMemberValueType {

    ACCESS_CODE(new String[]{"userNumber"}),
    ALARM_TYPE(new String[]{"alarmType"}),
    ARM_LEVEL(new String[]{"armingLevel", "armSilent", "noEntryDelay"}),
    AUDIO_PATTERN(new String[]{"pattern"}),
    AUDIO_VOLUME(new String[]{"pattern", "volume"}),
    CAMERA_NUMBER(new String[]{"cameraNumber"}),
    KEYFOB(new String[]{"number", "button"}),
    PINGER_NUMBER(new String[]{"pingerFobNumber"}),
    SOUND_TYPE(new String[]{"soundType"}),
    TIME(new String[]{"pingerFobNumber", "hour", "minute"}),
    TIME_DAILY(new String[]{"hour", "minute"}),
    TIME_INTERVAL(new String[]{"pingerFobNumber", "hourStart", "minuteStart", "hourEnd", "minuteEnd"}),
    TIME_MONTHLY(new String[]{"dayOfMonth", "hour", "minute"}),
    TIME_SUNRISE(new String[]{"offset", "hour", "minute"}),
    TIME_SUNSET(new String[]{"offset", "hour", "minute"}),
    TIME_WEEKLY(new String[]{"dayOfWeek", "hour", "minute"}),
    TIME_YEARLY(new String[]{"month", "dayOfMonth", "hour", "minute"}),
    HELIPAD(new String[]{"number", "button"}),
    HELITOUCH(new String[]{"number"}),
    PINPAD(new String[]{"number","button"}),
    ZONE_HUMID(new String[]{"zoneNumber", "humidity"}),
    ZONE_NUMBER(new String[]{"zoneNumber"}),
    ZONE_MOTION(new String[]{"zoneNumber"}),
    ZONE_OPEN_CLOSE(new String[]{"zoneNumber"}),
    ZONE_INACTIVE(new String[]{"zoneNumber", "hour", "minute"}),
    ZONE_TEMP(new String[]{"zoneNumber", "temperature"}),
    ZW_ALARM(new String[]{"nodeId", "alarmType", "alarmLevel", "alarmDataParameter"}),
    ZW_BATT_LO(new String[]{"nodeId", "level"}),
    ZW_HUMID(new String[]{"nodeId", "humidity"}),
    ZW_NODE_ID(new String[]{"nodeId"}),
    ZW_SCENE_ACTIVATE(new String[]{"nodeId", "activationNumber"}),
    ZW_SW_LVL(new String[]{"nodeId", "level"}),
    ZW_SW_LVL_TIMED(new String[]{"nodeId", "level", "hour", "minute"}),
    ZW_SW_ON_OFF_TIMED(new String[]{"nodeId", "level", "hour", "minute"}),
    ZW_SWITCH_MOM(new String[]{"nodeId", "type"}),
    ZW_TEMP(new String[]{"nodeId", "temperature"}),
    ZW_TSTAT_MODE(new String[]{"nodeId", "mode"}),
    ZW_TSTAT_FAN_MODE(new String[]{"nodeId", "mode"}),
    ZW_TSTAT_RESTORE(new String[]{"restoreId"}),
    ZW_TSTAT_SETBACK(new String[]{"nodeId", "coolOffset", "heatOffset", "coolMinimum", "coolMaximum", "heatMinimum", "heatMaximum", "restoreId"});

    /**
     * Holds the array passed to the constructor as it is, without a copy, so each constant keeps
     * one array for as long as the enum is loaded.
     */
    private String[] mJsonKeys;

    SceneMemberValueType(String[] jsonKeys) {
        mJsonKeys = jsonKeys;
    }

    /**
     * Returns that same array on every call rather than a copy, so a caller that writes into it
     * changes the keys seen by every other caller; treat it as read-only.
     */
    public String[] getJsonKeys() {
        return mJsonKeys;
    }
}
