/*
 * Names key fob button presses and combinations, each with the text code used in data, an Android
 * string resource for its label and the fob device type it belongs to. A static map filled when
 * the class loads converts a text code back to its constant, returning null for anything not
 * listed. The fob type separates buttons of a ZoneDeviceType.KEYFOB from those of a
 * ZoneDeviceType.KEYFOB_5_BTN.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum KeyFobButton {
	/**
	 * ANY carries a null fob type; it is the one constant not tied to a single fob, so code
	 * reading getFobType must allow for null.
	 */
	ANY("any", R.string.keyfob_any, null),
	AWAY("away", R.string.keyfob_away, ZoneDeviceType.KEYFOB_5_BTN),
	/**
	 * Value strings contain spaces and parentheses, as in "light (white)", and lookups must match
	 * them exactly, including these characters.
	 */
	LIGHT_WHITE("light (white)", R.string.keyfob_light_white, ZoneDeviceType.KEYFOB),
	LIGHTS("lights", R.string.keyfob_lights, ZoneDeviceType.KEYFOB_5_BTN),
	LIGHTS_AWAY("lights and away", R.string.keyfob_lights_away, ZoneDeviceType.KEYFOB_5_BTN),
	OFF_ON("off and on held", R.string.keyfob_off_on, ZoneDeviceType.KEYFOB),
	OFF_UNLOCK("off (unlock)", R.string.keyfob_off_unlock, ZoneDeviceType.KEYFOB),
	ON_LOCK("on (lock)", R.string.keyfob_on_lock, ZoneDeviceType.KEYFOB),
	STAR("star", R.string.keyfob_star, ZoneDeviceType.KEYFOB_5_BTN),
	STAR_AWAY("star and away", R.string.keyfob_star_away, ZoneDeviceType.KEYFOB_5_BTN),
	STAR_LIGHTS("star and lights", R.string.keyfob_star_lights, ZoneDeviceType.KEYFOB_5_BTN),
	STAR_RED("star (red)", R.string.keyfob_star_red, ZoneDeviceType.KEYFOB),
	STAY("stay", R.string.keyfob_stay, ZoneDeviceType.KEYFOB_5_BTN),
	STAY_AWAY("stay and away", R.string.keyfob_stay_away, ZoneDeviceType.KEYFOB_5_BTN),
	STAY_LIGHTS("stay and lights", R.string.keyfob_stay_lights, ZoneDeviceType.KEYFOB_5_BTN),
	STAY_STAR("stay and star", R.string.keyfob_stay_star, ZoneDeviceType.KEYFOB_5_BTN),
	UNLOCK("unlock", R.string.keyfob_unlock, ZoneDeviceType.KEYFOB_5_BTN),
	UNLOCK_LIGHTS("unlock and lights", R.string.keyfob_unlock_lights, ZoneDeviceType.KEYFOB_5_BTN),
	UNLOCK_STAR("unlock and star", R.string.keyfob_unlock_star, ZoneDeviceType.KEYFOB_5_BTN),
	UNLOCK_STAY("unlock and stay", R.string.keyfob_unlock_stay, ZoneDeviceType.KEYFOB_5_BTN);

	/**
	 * Keys are the value strings, which are all distinct, so no entry overwrites another.
	 */
	private static final HashMap<String, KeyFobButton> sValueMap = new HashMap<String, KeyFobButton>();
	
	public static KeyFobButton getFromValueString(String valueString) {
		return sValueMap.get(valueString);
	}
	
	static {
		// Static initializers run in textual order after the constants exist, so the map field is
		// already set when these puts run.
		sValueMap.put(ANY.getValueString(), ANY);
		sValueMap.put(AWAY.getValueString(), AWAY);
		sValueMap.put(LIGHT_WHITE.getValueString(), LIGHT_WHITE);
		sValueMap.put(LIGHTS.getValueString(), LIGHTS);
		sValueMap.put(LIGHTS_AWAY.getValueString(), LIGHTS_AWAY);
		sValueMap.put(OFF_ON.getValueString(), OFF_ON);
		sValueMap.put(OFF_UNLOCK.getValueString(), OFF_UNLOCK);
		sValueMap.put(ON_LOCK.getValueString(), ON_LOCK);
		sValueMap.put(STAR.getValueString(), STAR);
		sValueMap.put(STAR_AWAY.getValueString(), STAR_AWAY);
		sValueMap.put(STAR_LIGHTS.getValueString(), STAR_LIGHTS);
		sValueMap.put(STAR_RED.getValueString(), STAR_RED);
		sValueMap.put(STAY.getValueString(), STAY);
		sValueMap.put(STAY_AWAY.getValueString(), STAY_AWAY);
		sValueMap.put(STAY_LIGHTS.getValueString(), STAY_LIGHTS);
		sValueMap.put(STAY_STAR.getValueString(), STAY_STAR);
		sValueMap.put(UNLOCK.getValueString(), UNLOCK);
		sValueMap.put(UNLOCK_LIGHTS.getValueString(), UNLOCK_LIGHTS);
		sValueMap.put(UNLOCK_STAR.getValueString(), UNLOCK_STAR);
		sValueMap.put(UNLOCK_STAY.getValueString(), UNLOCK_STAY);
	}
	
	private String mValueString;
	private int mStringResourceId;
	private ZoneDeviceType mFobType;
	
	private KeyFobButton(String valueString, int stringResourceId, ZoneDeviceType fobType) {
		mValueString = valueString;
		mStringResourceId = stringResourceId;
		mFobType = fobType;
	}

	/**
	 * Returns null only for ANY; every other constant returns KEYFOB or KEYFOB_5_BTN.
	 */
	public ZoneDeviceType getFobType() {
		return mFobType;
	}

	public int getStringResourceId() {
		return mStringResourceId;
	}

	public String getValueString() {
		return mValueString;
	}
}
