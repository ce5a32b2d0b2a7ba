/*
 * Lists arming options, each with a numeric code, a string code and an Android string resource for
 * its label; static maps built at class load turn either code back into a constant.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum ArmingOptions {
	ARM_SILENT(0, "armSilent", R.string.arm_silent),
	NO_ENTRY_DELAY(1, "noEntryDelay", R.string.arm_no_entry_delay);

	private static final HashMap<Integer, ArmingOptions> sIntMap = new HashMap<Integer, ArmingOptions>();
	private static final HashMap<String, ArmingOptions> sValueMap = new HashMap<String, ArmingOptions>();
	
	/**
	 * The codes defined here are 0 and 1, so any other int returns null.
	 */
	public static ArmingOptions getFromValueInt(int valueInt) {
		return sIntMap.get(valueInt);
	}
	
	public static ArmingOptions getFromValueString(String valueString) {
		return sValueMap.get(valueString);
	}
	
	static {
		// Each constant must be added to both maps, or one of the two lookups will miss it.
		sValueMap.put(ARM_SILENT.getValueString(), ARM_SILENT);
		sValueMap.put(NO_ENTRY_DELAY.getValueString(), NO_ENTRY_DELAY);
		sIntMap.put(ARM_SILENT.getValueInt(), ARM_SILENT);
		sIntMap.put(NO_ENTRY_DELAY.getValueInt(), NO_ENTRY_DELAY);
	}
	
	private int mValueInt;
	private String mValueString;
	private int mStringResourceId;

	private ArmingOptions(int valueInt, String valueString, int stringResourceId) {
		mValueInt = valueInt;
		mValueString = valueString;
		mStringResourceId = stringResourceId;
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
