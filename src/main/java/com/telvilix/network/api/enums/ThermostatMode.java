/*
 * Defines the thermostat operating modes as exchanged with the API, pairing each wire string with
 * an Android string resource for its label. getFromValueString turns incoming strings into
 * constants through a static map that is built when the class loads.
 * ThermostatSetpointType.getSetpointTypeForMode turns a mode into the setpoint it uses.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum ThermostatMode implements ThermostatEnum {
    OFF("off", R.string.off),
    HEAT("heat", R.string.heat),
    COOL("cool", R.string.cool),
    /**
     * AUTO and AUTO_CHANGEOVER share R.string.auto, so both show the same label even though their
     * wire strings differ.
     */
    AUTO("auto", R.string.auto),
    AUX_HEAT("auxiliaryHeat", R.string.aux_heat),
    RESUME("resume", R.string.resume),
    FAN_ONLY("fanOnly", R.string.fan_only),
    FURNACE("furnace", R.string.furnace),
    DRY_AIR("dryAir", R.string.dry_air),
    MOIST_AIR("moistAir", R.string.moist_air),
    AUTO_CHANGEOVER("autoChangover", R.string.auto),
    ENERGY_SAVE_HEAT("energySaveHeat", R.string.eco_heat),
    ENERGY_SAVE_COOL("energySaveCool", R.string.eco_cool),
    AWAY("away", R.string.away),
    FULL_POWER("fullPower", R.string.full_power),
    MANUFACTURER_SPECIFIC("manufacturerSpecific", R.string.custom);

    /**
     * Exact, case-sensitive match on the wire string. Unregistered or null input returns null, so
     * callers must handle a missing mode.
     */
    public static ThermostatMode getFromValueString(String valueString) {
        return sEnumMap.get(valueString);
    }

    private static final HashMap<String, ThermostatMode> sEnumMap = new HashMap<String, ThermostatMode>();

    static {
        // Registered in a static block rather than in the constructor, since enum constructors run
        // before static fields exist; a constant left out here can't be looked up.
        sEnumMap.put(OFF.getValueString(), OFF);
        sEnumMap.put(HEAT.getValueString(), HEAT);
        sEnumMap.put(COOL.getValueString(), COOL);
        sEnumMap.put(AUTO.getValueString(), AUTO);
        sEnumMap.put(AUX_HEAT.getValueString(), AUX_HEAT);
        sEnumMap.put(RESUME.getValueString(), RESUME);
        sEnumMap.put(FAN_ONLY.getValueString(), FAN_ONLY);
        sEnumMap.put(FURNACE.getValueString(), FURNACE);
        sEnumMap.put(DRY_AIR.getValueString(), DRY_AIR);
        sEnumMap.put(MOIST_AIR.getValueString(), MOIST_AIR);
        sEnumMap.put(AUTO_CHANGEOVER.getValueString(), AUTO_CHANGEOVER);
        sEnumMap.put(ENERGY_SAVE_HEAT.getValueString(), ENERGY_SAVE_HEAT);
        sEnumMap.put(ENERGY_SAVE_COOL.getValueString(), ENERGY_SAVE_COOL);
        sEnumMap.put(AWAY.getValueString(), AWAY);
        sEnumMap.put(FULL_POWER.getValueString(), FULL_POWER);
        sEnumMap.put(MANUFACTURER_SPECIFIC.getValueString(), MANUFACTURER_SPECIFIC);
    }

    private ThermostatMode(String valueString, int stringResourceId) {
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
