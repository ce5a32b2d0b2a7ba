/*
 * Enumerates alarm kinds, pairing each constant with the text that identifies it in data and an
 * Android string resource for display. A static map built once at class load turns a value string
 * back into its constant, and unknown text returns null.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum AlarmType {
	AUXILIARY("Auxiliary", R.string.aux_alarm),
	CARBON_MONO("Carbon Monoxide", R.string.co_alarm),
	FIRE("Fire", R.string.fire_alarm),
	HI_TEMP("High Temperature", R.string.high_temp_alarm),
	INTRUSION("Intrusion", R.string.intrusion_alarm),
	LOW_TEMP("Low Temperature", R.string.low_temp_alarm),
	PANIC("Panic", R.string.panic_alarm),
	SILENT("Silent Panic", R.string.silent_panic),
	TAMPER("Tamper", R.string.panel_tamper_alarm),
	WATER_LEVEL("Water Level", R.string.water_level_alarm);
	
	/**
	 * Keyed by the value string, so lookup is exact and case-sensitive: "Fire" finds FIRE, but
	 * "fire" returns null.
	 */
	private static final HashMap<String, AlarmType> sValueMap = new HashMap<String, AlarmType>();
	
	public static AlarmType getFromValueString(String valueString) {
		return sValueMap.get(valueString);
	}
	
	static {
		// Static initializers run in textual order after the constants are created, so the map
		// already exists here. A constant left out of this block cannot be looked up.
		sValueMap.put(AUXILIARY.getValueString(), AUXILIARY);
		sValueMap.put(CARBON_MONO.getValueString(), CARBON_MONO);
		sValueMap.put(FIRE.getValueString(), FIRE);
		sValueMap.put(HI_TEMP.getValueString(), HI_TEMP);
		sValueMap.put(INTRUSION.getValueString(), INTRUSION);
		sValueMap.put(LOW_TEMP.getValueString(), LOW_TEMP);
		sValueMap.put(PANIC.getValueString(), PANIC);
		sValueMap.put(SILENT.getValueString(), SILENT);
		sValueMap.put(TAMPER.getValueString(), TAMPER);
		sValueMap.put(WATER_LEVEL.getValueString(), WATER_LEVEL);
	}
	
	private String mValueString;
	private int mStringResourceId;

	private AlarmType(String valueString, int stringResourceId) {
		mValueString = valueString;
		mStringResourceId = stringResourceId;
	}

	public int getStringResourceId() {
		return mStringResourceId;
	}

	public String getValueString() {
		return mValueString;
	}
}
