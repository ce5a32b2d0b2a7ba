/*
 * Maps fan-mode strings used by the API to enum constants and back, each with an Android string
 * resource for its label. getFromValueString reads a wire string through a static map that is
 * built once when the class loads.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum ThermostatFanMode implements ThermostatEnum {
    AUTO_LOW("autoLow", R.string.auto_low),
    LOW("low", R.string.low),
    AUTO_MEDIUM("autoMedium", R.string.auto_medium),
    MEDIUM("medium", R.string.medium),
    AUTO_HIGH("autoHigh", R.string.auto_high),
    HIGH("high", R.string.high),
    CIRCULATION("circulation", R.string.circulation),
    HUMIDITY("humidity", R.string.humidity);

    /**
     * Match is exact and case-sensitive, so "autoLow" gives AUTO_LOW while "autolow", an
     * unregistered string or null gives null.
     */
    public static ThermostatFanMode getFromValueString(String valueString) {
        return sEnumMap.get(valueString);
    }

    private static final HashMap<String, ThermostatFanMode> sEnumMap = new HashMap<String, ThermostatFanMode>();

    static {
        // Filled here rather than in the constructor because enum constructors run before static
        // fields are set; a new constant must also be added here or its lookup returns null.
        sEnumMap.put(AUTO_LOW.getValueString(), AUTO_LOW);
        sEnumMap.put(LOW.getValueString(), LOW);
        sEnumMap.put(AUTO_HIGH.getValueString(), AUTO_HIGH);
        sEnumMap.put(HIGH.getValueString(), HIGH);
        sEnumMap.put(AUTO_MEDIUM.getValueString(), AUTO_MEDIUM);
        sEnumMap.put(MEDIUM.getValueString(), MEDIUM);
        sEnumMap.put(CIRCULATION.getValueString(), CIRCULATION);
        sEnumMap.put(HUMIDITY.getValueString(), HUMIDITY);
    }

    private ThermostatFanMode(String valueString, int stringResourceId) {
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
