/*
 * Device categories a scene member can be limited to, such as ALL, LOCK or T_STAT.
 */
package com.telvilix.network.api.enums;

public enum SceneMemberFilter {
	ALL, AUDIO, BARRIER, BATTERY, DIMMER, FOB, HELIPAD, HELITOUCH, LOCK, PINGER, PINPAD, POSITION, SENSOR, SWITCH,
	T_STAT, T_STAT_SETBACK, VOICE, VIDEO, ZONE, ZONE_MOTION, ZONE_OPEN_CLOSE, ZONE_TEMP, ZWAVE_ALL
}
