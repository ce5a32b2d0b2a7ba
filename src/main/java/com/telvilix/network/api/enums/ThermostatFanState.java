/*
 * Converts the fan activity strings reported by the API into enum constants and back, each paired
 * with an Android string resource for display. Lookups go through a static map that is filled once
 * when the class loads.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum ThermostatFanState implements ThermostatEnum {
    /**
     * Only IDLE shows the off label. Every other constant, whatever its kind of running or
     * circulation, shares the on label, so the display cannot tell them apart while getValueString
     * still can.
     */
    IDLE("idle", R.string.off),
    RUNNING("running", R.string.on),
    RUNNING_HIGH("runningHigh", R.string.on),
    RUNNING_MEDIUM("runningMedium", R.string.on),
    CIRCULATION("circulation", R.string.on),
    HUMIDITY_CIRCULATION("humidityCirculation", R.string.on),
    RIGHT_LEFT_CIRCULATION("rightLeftCirculation", R.string.on),
    UP_DOWN_CIRCULATION("upDownCirculation", R.string.on),
    QUIET_CIRCULATION("quietCirculation", R.string.on);

    /**
     * Returns null for null and for any string not registered in the static block below.
     */
    public static ThermostatFanState getFromValueString(String valueString) {
        return sEnumMap.get(valueString);
    }

    private static final HashMap<String, ThermostatFanState> sEnumMap = new HashMap<String, ThermostatFanState>();

    static {
        // Filled in a static block because enum constructors run before static fields are
        // initialized; each constant must be listed here to be found.
        sEnumMap.put(IDLE.getValueString(), IDLE);
        sEnumMap.put(RUNNING.getValueString(), RUNNING);
        sEnumMap.put(RUNNING_HIGH.getValueString(), RUNNING_HIGH);
        sEnumMap.put(RUNNING_MEDIUM.getValueString(), RUNNING_MEDIUM);
        sEnumMap.put(CIRCULATION.getValueString(), CIRCULATION);
        sEnumMap.put(HUMIDITY_CIRCULATION.getValueString(), HUMIDITY_CIRCULATION);
        sEnumMap.put(RIGHT_LEFT_CIRCULATION.getValueString(), RIGHT_LEFT_CIRCULATION);
        sEnumMap.put(UP_DOWN_CIRCULATION.getValueString(), UP_DOWN_CIRCULATION);
        sEnumMap.put(QUIET_CIRCULATION.getValueString(), QUIET_CIRCULATION);
    }

    private ThermostatFanState(String valueString, int stringResourceId) {
        mValueString = valueString;
        mStringResourceId = stringResourceId;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }

    @Override
    public String getValueString() {
        return mValueString;
    }

    private String mValueString;
    private int mStringResourceId;
}
