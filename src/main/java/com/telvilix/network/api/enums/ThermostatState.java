/*
 * Lists the operating states a thermostat reports, pairing each API string with an Android string
 * resource for display. getFromValueString turns a received string into a constant through a
 * static map that is filled when the class loads. ThermostatSetpointType.getSetpointTypeForState
 * maps a state to the setpoint in effect.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum ThermostatState implements ThermostatEnum {
    IDLE("idle", R.string.idle),
    HEATING("heating", R.string.heating),
    COOLING("cooling", R.string.cooling),
    FAN_ONLY("fanOnly", R.string.fan_only),
    PENDING_HEAT("pendingHeat", R.string.pending_heat),
    PENDING_COOL("pendingCool", R.string.pending_cool),
    VENT_ECONOMIZER("ventEconomizer", R.string.eco_vent),
    AUX_HEATING("auxHeating", R.string.aux_heating),
    /**
     * Staged values begin with a digit, such as "2ndStageHeating", and match only in that exact
     * form.
     */
    STAGE_2_HEATING("2ndStageHeating", R.string.stage_2_heating),
    STAGE_2_COOLING("2ndStageCooling", R.string.stage_2_cooling),
    STAGE_2_AUX_HEATING("2ndStageAuxHeat", R.string.stage_2_aux_heating),
    STAGE_3_AUX_HEATING("3rdStageAuxHeat", R.string.stage_3_aux_heating);

    /**
     * Returns null for null and for any string not registered below.
     */
    public static ThermostatState getFromValueString(String valueString) {
        return sEnumMap.get(valueString);
    }

    private static final HashMap<String, ThermostatState> sEnumMap = new HashMap<String, ThermostatState>();

    static {
        // Filled in a static block because the constants' constructors run before static fields
        // exist; a constant missing here cannot be looked up.
        sEnumMap.put(IDLE.getValueString(), IDLE);
        sEnumMap.put(HEATING.getValueString(), HEATING);
        sEnumMap.put(COOLING.getValueString(), COOLING);
        sEnumMap.put(FAN_ONLY.getValueString(), FAN_ONLY);
        sEnumMap.put(PENDING_HEAT.getValueString(), PENDING_HEAT);
        sEnumMap.put(PENDING_COOL.getValueString(), PENDING_COOL);
        sEnumMap.put(VENT_ECONOMIZER.getValueString(), VENT_ECONOMIZER);
        sEnumMap.put(AUX_HEATING.getValueString(), AUX_HEATING);
        sEnumMap.put(STAGE_2_HEATING.getValueString(), STAGE_2_HEATING);
        sEnumMap.put(STAGE_2_COOLING.getValueString(), STAGE_2_COOLING);
        sEnumMap.put(STAGE_2_AUX_HEATING.getValueString(), STAGE_2_AUX_HEATING);
        sEnumMap.put(STAGE_3_AUX_HEATING.getValueString(), STAGE_3_AUX_HEATING);
    }

    private ThermostatState(String valueString, int stringResourceId) {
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
