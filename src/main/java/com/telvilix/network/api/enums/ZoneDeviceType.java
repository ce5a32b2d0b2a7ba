/*
 * Classifies security zone devices by the type name the API sends, with an Android string resource
 * for each label. getFromValueString resolves a name through a static map that is built when the
 * class loads. Unlike the thermostat enums, it falls back to UNKNOWN, so callers never receive
 * null. Several device types share a label, so the label alone doesn't identify the type.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum ZoneDeviceType {
    /**
     * DWS and MICRO both show the door/window label. Likewise, the PIR variants share motion, CO
     * and EI_CO share co, and HOME_DISASTER and FLOOD_SENSOR share water.
     */
    DWS("DWS", R.string.door_window),
    MICRO("Micro", R.string.door_window),
    PIR("PIR", R.string.motion),
    PENDANT_PANIC("Pendant Panic", R.string.panic_button),
    TILT("Tilt", R.string.tilt),
    SMOKE("Smoke", R.string.smoke),
    CO("CO", R.string.co),
    GENERIC("Generic", R.string.generic),
    WIRELESS_SIREN("Wireless Siren", R.string.wireless_siren),
    GLASS_BREAK("Glass Break", R.string.glassbreak),
    HOME_DISASTER("Home Disaster", R.string.water),
    TEMPERATURE("Temperature", R.string.zone_temperature),
    FLOOD_SENSOR("Flood Sensor",R.string.water),
    /**
     * Wire names are matched exactly, including spaces, digits and case, as in "40 Indoor PIR" or
     * "Keyfob - 5 Button".
     */
    INDOOR_PIR("40 Indoor PIR", R.string.motion),
    OUTDOOR_PIR("Outdoor PIR", R.string.motion),
    OPTEX_360_PIR("Optex 360 PIR", R.string.motion),
    TRANSMITTER("Helix Panel Transmitter", R.string.transmitter),
    EI_CO("Ei CO", R.string.co),
    EIGHT_ZONE("8 Zone", R.string.eight_zone),
    REPEATER("Repeater", R.string.repeater),
    KEYFOB("Keyfob", R.string.keyfob),
    PINPAD("PINPad", R.string.pinpad),
    KEYFOB_5_BTN("Keyfob - 5 Button", R.string.keyfob_5_btn),
    UNKNOWN("Unknown", R.string.unknown_type);

    /**
     * Any miss, including null or a differently cased name such as "dws", yields UNKNOWN. The
     * literal "Unknown" also maps to UNKNOWN because it is registered as well.
     */
    public static ZoneDeviceType getFromValueString(String valueString) {
        ZoneDeviceType zoneDeviceType = sValueMap.get(valueString);
        return zoneDeviceType == null ? UNKNOWN : zoneDeviceType;
    }

    private static final HashMap<String, ZoneDeviceType> sValueMap = new HashMap<String, ZoneDeviceType>();

    static {
        // Filled in a static block because enum constructors run before static fields are set. A
        // constant left out here would always be reported as UNKNOWN.
        sValueMap.put(DWS.getValueString(), DWS);
        sValueMap.put(MICRO.getValueString(), MICRO);
        sValueMap.put(PIR.getValueString(), PIR);
        sValueMap.put(PENDANT_PANIC.getValueString(), PENDANT_PANIC);
        sValueMap.put(TILT.getValueString(), TILT);
        sValueMap.put(SMOKE.getValueString(), SMOKE);
        sValueMap.put(CO.getValueString(), CO);
        sValueMap.put(GENERIC.getValueString(), GENERIC);
        sValueMap.put(WIRELESS_SIREN.getValueString(), WIRELESS_SIREN);
        sValueMap.put(GLASS_BREAK.getValueString(), GLASS_BREAK);
        sValueMap.put(HOME_DISASTER.getValueString(), HOME_DISASTER);
        sValueMap.put(TEMPERATURE.getValueString(), TEMPERATURE);
        sValueMap.put(FLOOD_SENSOR.getValueString(), FLOOD_SENSOR);
        sValueMap.put(INDOOR_PIR.getValueString(), INDOOR_PIR);
        sValueMap.put(OUTDOOR_PIR.getValueString(), OUTDOOR_PIR);
        sValueMap.put(OPTEX_360_PIR.getValueString(), OPTEX_360_PIR);
        sValueMap.put(TRANSMITTER.getValueString(), TRANSMITTER);
        sValueMap.put(EI_CO.getValueString(), EI_CO);
        sValueMap.put(EIGHT_ZONE.getValueString(), EIGHT_ZONE);
        sValueMap.put(REPEATER.getValueString(), REPEATER);
        sValueMap.put(KEYFOB.getValueString(), KEYFOB);
        sValueMap.put(PINPAD.getValueString(), PINPAD);
        sValueMap.put(KEYFOB_5_BTN.getValueString(), KEYFOB_5_BTN);
        sValueMap.put(UNKNOWN.getValueString(), UNKNOWN);
    }

    private ZoneDeviceType(String valueString, int stringResourceId) {
        mValueString = valueString;
        mStringResourceId = stringResourceId;
    }

    public int getStringResourceId() {
        return mStringResourceId;
    }

    public String getValueString() {
        return mValueString;
    }

    private String mValueString;
    private int mStringResourceId;
}
