/*
 * Lists buttons and commands a mobile device can send, each with a text code and an Android string
 * resource for its label. Digits, # and * carry -1 instead of a resource id, while the rest are
 * named commands with their own labels. A static map built at class load converts a text code back
 * to a constant, returning null for unknown codes.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum MobDevButton {
	/**
	 * -1 is not a valid Android resource id, so for these twelve constants getStringResourceId
	 * must be checked before its result is passed to a resource lookup.
	 */
	ZERO("0", -1), ONE("1", -1), TWO("2", -1), THREE("3", -1), FOUR("4", -1), FIVE("5", -1), SIX("6", -1),
	/**
	 * ANY reuses the key fob label R.string.keyfob_any, and its value string "any" is the same as
	 * that of KeyFobButton.ANY.
	 */
	SEVEN("7", -1), EIGHT("8", -1), NINE("9", -1), POUND("#", -1), STAR("*", -1), ANY("any", R.string.keyfob_any),
	ARM_INSTANT("instantArm", R.string.mobdev_arm_instant), ARM_NIGHT("armNight", R.string.mobdev_arm_night),
	ARM_SILENT("silentArm", R.string.mobdev_arm_silent), AUX_PANIC("auxiliaryPanicAlarm", R.string.mobdev_aux_panic),
	CANCEL("cancelPendingAction", R.string.mobdev_cancel), CHIME_TOGGLE("chimeToggle", R.string.mobdev_chime_toggle),
	FIRE("firePanicAlarm", R.string.mobdev_fire_panic), FORCE_ARM("forceArm", R.string.mobdev_force_arm),
	POLICE("policePanicAlarm", R.string.mobdev_police_panic),
	SILENCE_BEEPS("silenceTroubleBeeps", R.string.mobdev_silence_beeps),
	STATUS_EXIT("statusExit", R.string.mobdev_status_exit), VIEW_STATUS("viewStatus", R.string.mobdev_view_status);

	private static final HashMap<String, MobDevButton> sValueMap = new HashMap<String, MobDevButton>();

	public static MobDevButton getFromValueString(String valueString) {
		return sValueMap.get(valueString);
	}

	static {
		// Digit keys map from one-character strings, for example "7" to SEVEN, so a single pressed
		// character resolves directly.
		sValueMap.put(ZERO.getValueString(), ZERO);
		sValueMap.put(ONE.getValueString(), ONE);
		sValueMap.put(TWO.getValueString(), TWO);
		sValueMap.put(THREE.getValueString(), THREE);
		sValueMap.put(FOUR.getValueString(), FOUR);
		sValueMap.put(FIVE.getValueString(), FIVE);
		sValueMap.put(SIX.getValueString(), SIX);
		sValueMap.put(SEVEN.getValueString(), SEVEN);
		sValueMap.put(EIGHT.getValueString(), EIGHT);
		sValueMap.put(NINE.getValueString(), NINE);
		sValueMap.put(POUND.getValueString(), POUND);
		sValueMap.put(STAR.getValueString(), STAR);
		sValueMap.put(ANY.getValueString(), ANY);
		sValueMap.put(ARM_INSTANT.getValueString(), ARM_INSTANT);
		sValueMap.put(ARM_NIGHT.getValueString(), ARM_NIGHT);
		sValueMap.put(ARM_SILENT.getValueString(), ARM_SILENT);
		sValueMap.put(AUX_PANIC.getValueString(), AUX_PANIC);
		sValueMap.put(CANCEL.getValueString(), CANCEL);
		sValueMap.put(CHIME_TOGGLE.getValueString(), CHIME_TOGGLE);
		sValueMap.put(FIRE.getValueString(), FIRE);
		sValueMap.put(FORCE_ARM.getValueString(), FORCE_ARM);
		sValueMap.put(POLICE.getValueString(), POLICE);
		sValueMap.put(SILENCE_BEEPS.getValueString(), SILENCE_BEEPS);
		sValueMap.put(STATUS_EXIT.getValueString(), STATUS_EXIT);
		sValueMap.put(VIEW_STATUS.getValueString(), VIEW_STATUS);
	}

	private String mValueString;
	private int mStringResourceId;

	private MobDevButton(String valueString, int stringResourceId) {
		mValueString = valueString;
		mStringResourceId = stringResourceId;
	}

	/**
	 * Returns -1 for the digit, # and * constants.
	 */
	public int getStringResourceId() {
		return mStringResourceId;
	}

	public String getValueString() {
		return mValueString;
	}
}
