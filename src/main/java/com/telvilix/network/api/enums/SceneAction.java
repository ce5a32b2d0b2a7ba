/*
 * Defines the actions a scene can perform, each with a type string used in data, the kind of value
 * it needs, an Android string resource for its label and a filter naming which devices it applies
 * to. It implements SceneMember, so these constants can be handled through the same four getters
 * as other members. A static map built when the class loads turns a type string back into its
 * constant, returning null for anything unknown.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum SceneAction implements SceneMember {
	SYS_ARM_LEVEL("sysArmingLevel", SceneMemberValueType.ARM_LEVEL, R.string.change_arming_level,
			SceneMemberFilter.ALL),
	SYS_SOUND("sysSound", SceneMemberValueType.SOUND_TYPE, R.string.sound_an_alert, SceneMemberFilter.ALL),
	/**
	 * The Z-Wave all-on and all-off actions have a null value type, so getSceneMemberValueType
	 * returns null for these two, and callers must allow for it; every other action has a non-null
	 * value type.
	 */
	ZW_ALL_ON("zwAllOn", null, R.string.send_zwave_all_on, SceneMemberFilter.ZWAVE_ALL),
	ZW_ALL_OFF("zwAllOff", null, R.string.send_zwave_all_off, SceneMemberFilter.ZWAVE_ALL),
	/**
	 * Type strings need not match constant names: the barrier actions use "zwGarageOpen" and
	 * "zwGarageClose", so lookups must go by the type string, not by name().
	 */
	ZW_BARRIER_OPEN("zwGarageOpen", SceneMemberValueType.ZW_NODE_ID, R.string.open_a_door_or_gate,
			SceneMemberFilter.BARRIER),
	ZW_BARRIER_CLOSE("zwGarageClose", SceneMemberValueType.ZW_NODE_ID, R.string.close_a_door_or_gate,
			SceneMemberFilter.BARRIER),
	ZW_LOCK_LOCK("zwLock", SceneMemberValueType.ZW_NODE_ID, R.string.lock_lock, SceneMemberFilter.LOCK),
	ZW_LOCK_UNLOCK("zwUnlock", SceneMemberValueType.ZW_NODE_ID, R.string.unlock_lock, SceneMemberFilter.LOCK),
	ZW_SWITCH_LEVEL("zwSwitchLevel", SceneMemberValueType.ZW_SW_LVL, R.string.dimmer_brightness,
			SceneMemberFilter.DIMMER),
	ZW_SWITCH_MOM("zwRelayMomentary", SceneMemberValueType.ZW_SWITCH_MOM, R.string.switch_momentary,
			SceneMemberFilter.SWITCH),
	ZW_SWITCH_OFF("zwOff", SceneMemberValueType.ZW_NODE_ID, R.string.switch_off, SceneMemberFilter.SWITCH),
	ZW_SWITCH_ON("zwOn", SceneMemberValueType.ZW_NODE_ID, R.string.switch_on, SceneMemberFilter.SWITCH),
	ZW_SWITCH_TOGGLE("zwSwitchToggle", SceneMemberValueType.ZW_NODE_ID, R.string.toggle_switch,
			SceneMemberFilter.SWITCH),
	ZW_TSTAT_FAN_MODE("zwThermostatFanMode", SceneMemberValueType.ZW_TSTAT_FAN_MODE,
			R.string.change_thermostat_fan_mode, SceneMemberFilter.T_STAT),
	ZW_TSTAT_MODE("zwThermostatMode", SceneMemberValueType.ZW_TSTAT_MODE, R.string.change_thermostat_mode,
			SceneMemberFilter.T_STAT),
	ZW_TSTAT_SET_COOL("zwThermostatSetpointCool", SceneMemberValueType.ZW_TEMP, R.string.change_thermostat_cool_setpoint,
			SceneMemberFilter.T_STAT),
	ZW_TSTAT_SET_HEAT("zwThermostatSetpointHeat", SceneMemberValueType.ZW_TEMP, R.string.change_thermostat_heat_setpoint,
			SceneMemberFilter.T_STAT);

	/**
	 * Keyed by type string; all seventeen are distinct, so each constant is reachable.
	 */
	private static final HashMap<String, SceneAction> sEnumMap = new HashMap<>();

	public static SceneAction getFromTypeString(String typeString) {
		return sEnumMap.get(typeString);
	}

	static {
		// Insertion order differs from declaration order, with ZW_SWITCH_MOM added after
		// ZW_SWITCH_ON. That has no effect in a HashMap; what matters is that every constant
		// appears once.
		sEnumMap.put(SYS_ARM_LEVEL.getTypeString(), SYS_ARM_LEVEL);
		sEnumMap.put(SYS_SOUND.getTypeString(), SYS_SOUND);
		sEnumMap.put(ZW_ALL_ON.getTypeString(), ZW_ALL_ON);
		sEnumMap.put(ZW_ALL_OFF.getTypeString(), ZW_ALL_OFF);
		sEnumMap.put(ZW_BARRIER_OPEN.getTypeString(), ZW_BARRIER_OPEN);
		sEnumMap.put(ZW_BARRIER_CLOSE.getTypeString(), ZW_BARRIER_CLOSE);
		sEnumMap.put(ZW_LOCK_LOCK.getTypeString(), ZW_LOCK_LOCK);
		sEnumMap.put(ZW_LOCK_UNLOCK.getTypeString(), ZW_LOCK_UNLOCK);
		sEnumMap.put(ZW_SWITCH_LEVEL.getTypeString(), ZW_SWITCH_LEVEL);
		sEnumMap.put(ZW_SWITCH_OFF.getTypeString(), ZW_SWITCH_OFF);
		sEnumMap.put(ZW_SWITCH_ON.getTypeString(), ZW_SWITCH_ON);
		sEnumMap.put(ZW_SWITCH_MOM.getTypeString(), ZW_SWITCH_MOM);
		sEnumMap.put(ZW_SWITCH_TOGGLE.getTypeString(), ZW_SWITCH_TOGGLE);
		sEnumMap.put(ZW_TSTAT_FAN_MODE.getTypeString(), ZW_TSTAT_FAN_MODE);
		sEnumMap.put(ZW_TSTAT_MODE.getTypeString(), ZW_TSTAT_MODE);
		sEnumMap.put(ZW_TSTAT_SET_COOL.getTypeString(), ZW_TSTAT_SET_COOL);
		sEnumMap.put(ZW_TSTAT_SET_HEAT.getTypeString(), ZW_TSTAT_SET_HEAT);
	}

	private String mTypeString;
	private SceneMemberValueType mValueType;
	private int mStringResourceId;
	private SceneMemberFilter mEnumFilter;

	private SceneAction(String typeString, SceneMemberValueType valueType, int stringResourceId,
			SceneMemberFilter enumFilter) {
		mTypeString = typeString;
		mValueType = valueType;
		mStringResourceId = stringResourceId;
		mEnumFilter = enumFilter;
	}

	/**
	 * SYS_ARM_LEVEL and SYS_SOUND use ALL, while the Z-Wave actions are limited to BARRIER, LOCK,
	 * DIMMER, SWITCH, T_STAT or ZWAVE_ALL.
	 */
	@Override
	public SceneMemberFilter getMemberFilter() {
		return mEnumFilter;
	}

	@Override
	public SceneMemberValueType getSceneMemberValueType() {
		return mValueType;
	}

	@Override
	public int getStringResourceId() {
		return mStringResourceId;
	}

	@Override
	public String getTypeString() {
		return mTypeString;
	}
}
