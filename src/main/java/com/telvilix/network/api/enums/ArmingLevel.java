/*
 * Enumerates arming levels, each with a number and a string code for data exchange, plus two
 * Android string resources: one names the resulting state and one names the action that reaches
 * it. Two maps filled at class load convert either code back to its constant, returning null for
 * unknown input.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum ArmingLevel {
	DISARM(1, "disarm", R.string.disarmed, R.string.disarm),
	STAY(2, "stay", R.string.armed_stay, R.string.arm_stay_action),
	NIGHT(3, "night", R.string.armed_night, R.string.arm_night_action),
	AWAY	(4, "away", R.string.armed_away, R.string.arm_away_action),
	/**
	 * ALL_OFF passes the same resource twice, so both getters return R.string.all_off for it.
	 */
	ALL_OFF(5, "allOff", R.string.all_off, R.string.all_off);

	private static final HashMap<Integer, ArmingLevel> sIntMap = new HashMap<Integer, ArmingLevel>();
	private static final HashMap<String, ArmingLevel> sValueMap = new HashMap<String, ArmingLevel>();
	
	/**
	 * The int is boxed to Integer for the lookup; values outside 1 to 5, such as 0 or 6, yield
	 * null.
	 */
	public static ArmingLevel getFromValueInt(int valueInt) {
		return sIntMap.get(valueInt);
	}
	
	public static ArmingLevel getFromValueString(String valueString) {
		return sValueMap.get(valueString);
	}
	
	static {
		sValueMap.put(DISARM.getValueString(), DISARM);
		sValueMap.put(STAY.getValueString(), STAY);
		sValueMap.put(NIGHT.getValueString(), NIGHT);
		sValueMap.put(AWAY.getValueString(), AWAY);
		sValueMap.put(ALL_OFF.getValueString(), ALL_OFF);
		sIntMap.put(DISARM.getValueInt(), DISARM);
		sIntMap.put(STAY.getValueInt(), STAY);
		sIntMap.put(NIGHT.getValueInt(), NIGHT);
		sIntMap.put(AWAY.getValueInt(), AWAY);
		sIntMap.put(ALL_OFF.getValueInt(), ALL_OFF);
	}
	
	private int mValueInt;
	private String mValueString;
	private int mStringResourceId;
	private int mActionStringResourceId;

	private ArmingLevel(int valueInt, String valueString, int stringResourceId, int actionStringResourceId) {
		mValueInt = valueInt;
		mValueString = valueString;
		mStringResourceId = stringResourceId;
		mActionStringResourceId = actionStringResourceId;
	}

	public int getActionStringResourceId() {
		return mActionStringResourceId;
	}

	public int getStringResourceId() {
		return mStringResourceId;
	}

	public int getValueInt() {
		return mValueInt;
	}

	public String getValueString() {
		return mValueString;
	}
}
