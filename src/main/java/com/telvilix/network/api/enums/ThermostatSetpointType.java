/*
 * Names the setpoint kinds a thermostat holds, each with the string used by the API. Besides
 * lookup from that string through a static map, two switches choose which setpoint applies: one
 * from a selected ThermostatMode, the other from the current ThermostatState. Unlike the other
 * thermostat enums, it carries no label resource.
 */
package com.telvilix.network.api.enums;

import java.util.HashMap;

public enum ThermostatSetpointType implements ThermostatEnum {
    HEATING("heating1"),
    COOLING("cooling1"),
    FURNACE("furnace"),
    DRY_AIR("dryAir"),
    MOIST_AIR("moistAir"),
    AUTO_CHANGEOVER("autoChangeover"),
    ENERGY_SAVE_HEATING("energySaveHeating"),
    ENERGY_SAVE_COOLING("energySaveCooling"),
    AWAY_HEATNG("awayHeating"),
    AWAY_COOLING("awayCooling"),
    FULL_POWER("fullPower");

    /**
     * Returns null for unregistered or null strings. The heating and cooling strings end in 1, so
     * "heating" gives null and "heating1" gives HEATING.
     */
    public static ThermostatSetpointType getFromValueString(String valueString) {
        return sEnumMap.get(valueString);
    }

    private static final HashMap<String, ThermostatSetpointType> sEnumMap = new HashMap<String, ThermostatSetpointType>();

    static {
        // Filled after the constants exist because enum constructors run before static fields are
        // initialized.
        sEnumMap.put(HEATING.getValueString(), HEATING);
        sEnumMap.put(COOLING.getValueString(), COOLING);
        sEnumMap.put(FURNACE.getValueString(), FURNACE);
        sEnumMap.put(DRY_AIR.getValueString(), DRY_AIR);
        sEnumMap.put(MOIST_AIR.getValueString(), MOIST_AIR);
        sEnumMap.put(AUTO_CHANGEOVER.getValueString(), AUTO_CHANGEOVER);
        sEnumMap.put(ENERGY_SAVE_HEATING.getValueString(), ENERGY_SAVE_HEATING);
        sEnumMap.put(ENERGY_SAVE_COOLING.getValueString(), ENERGY_SAVE_COOLING);
        sEnumMap.put(AWAY_HEATNG.getValueString(), AWAY_HEATNG);
        sEnumMap.put(AWAY_COOLING.getValueString(), AWAY_COOLING);
        sEnumMap.put(FULL_POWER.getValueString(), FULL_POWER);
    }

    /**
     * Returns which setpoint applies to the specified mode.
     *
     * @param mode The mode.
     * @return The corresponding setpoint, or null if there isn't one.
     */
    public static ThermostatSetpointType getSetpointTypeForMode(ThermostatMode mode) {
        // Needed because switching on a null enum throws NullPointerException.
        if (mode == null) {
            return null;
        }

        // Only modes with a matching setpoint type map through; for example, HEAT gives HEATING
        // ("heating1"). OFF, AUTO, AUX_HEAT, RESUME, FAN_ONLY, both energy-save modes, AWAY and
        // MANUFACTURER_SPECIFIC fall through to null.
        switch (mode) {
            case HEAT:
                return HEATING;
            case COOL:
                return COOLING;
            case FURNACE:
                return FURNACE;
            case DRY_AIR:
                return DRY_AIR;
            case MOIST_AIR:
                return MOIST_AIR;
            case AUTO_CHANGEOVER:
                return AUTO_CHANGEOVER;
            case FULL_POWER:
                return FULL_POWER;
            default:
                return null;
        }
    }

    /**
     * Returns which setpoint applies to the thermostat state.
     *
     * @param state The current state.
     * @return The corresponding setpoint, or null if there isn't one.
     */
    public static ThermostatSetpointType getSetpointTypeForState(ThermostatState state) {
        // Same guard as above, since the switch would throw on null.
        if (state == null) {
            return null;
        }

        // Pending and staged heating states resolve to HEATING, and the three cooling states
        // resolve to COOLING. IDLE, FAN_ONLY, VENT_ECONOMIZER and AUX_HEATING give null.
        switch (state) {
            case HEATING:
            case PENDING_HEAT:
            case STAGE_2_HEATING:
            case STAGE_2_AUX_HEATING:
            case STAGE_3_AUX_HEATING:
                return HEATING;
            case COOLING:
            case PENDING_COOL:
            case STAGE_2_COOLING:
                return COOLING;
            default:
                return null;
        }
    }

    private ThermostatSetpointType(String valueString) {
        mValueString = valueString;
    }

    @Override
    public String getValueString() {
        return mValueString;
    }

    @Override
    public int getStringResourceId() {
        // Always 0, which is never a valid Android resource ID, so code that reaches this through
        // ThermostatEnum needs to check for it before resolving a label.
        return 0;
    }

    private String mValueString;
}
