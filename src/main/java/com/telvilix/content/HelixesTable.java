/*
 * Defines the name, content URIs, column names and CREATE TABLE statement for a SQLite table that
 * holds one status row per device, linked to a devices table by its device id. Callers use these
 * constants as column keys when they build queries or ContentValues against CONTENT_URI, so each
 * constant has to match a column in CREATE_TABLE. Most columns are integer flags or counters that
 * default to 0; a few hold text and two hold real numbers.
 */
package com.telvilix.content;

import android.net.Uri;

@SuppressWarnings("unused")
public interface HelixesTable
{
	public static final String TABLE_NAME = "helixes";
	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/"+TABLE_NAME);
	public static final Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(CONTENT_URI, "no_notice");

	public static final String ROW_ID = "_id";
	/**
	 * Text key of the owning device. The schema makes it unique with ON CONFLICT IGNORE, so each
	 * device has at most one row. A second insert for the same id is dropped silently and the
	 * first row stays, so later changes must be made as updates.
	 */
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String AC_FAILURE = "ac_failure";
	public static final String LOW_BATTERY = "low_battery";
	public static final String IN_COMM_DELAY = "in_comm_delay";
	public static final String SERVER_COMM_FAIL = "server_comm_fail";
	public static final String CS_COMM_FAIL = "cs_comm_fail";
	public static final String ONBOARD_ETHERNET_TROUBLE = "onboard_ethernet_trouble";
	public static final String EXPANSION_SLOT_1_TROUBLE = "expansion_slot_1_trouble";
	public static final String EXPANSION_SLOT_2_TROUBLE = "expansion_slot_2_trouble";
	public static final String EXPANSION_SLOT_3_TROUBLE = "expansion_slot_3_trouble";
	public static final String LOCAL_SECURITY_APP_DEVICE_TROUBLE = "local_security_app_device_trouble";
	public static final String IN_ENTRY_DELAY = "in_entry_delay";
	public static final String IN_EXIT_DELAY = "in_exit_delay";
	/**
	 * ALARM_TYPE, ALARM_TYPE_MEMORY and FIRMWARE_VERSION are TEXT with no default, unlike the
	 * integer flags. A row that never set them reads back null, not 0.
	 */
	public static final String ALARM_TYPE = "alarm_type";
	public static final String ALARM_TYPE_MEMORY = "alarm_type_memory";
	public static final String FIRMWARE_VERSION = "firmware_version";
	public static final String FIRMWARE_UPDATING = "firmware_updating";
	public static final String ALARM_PANEL_COVER_TAMPER = "alarm_panel_cover_tamper";
	public static final String ALARM_PANEL_WALL_TAMPER = "alarm_panel_wall_tamper";
	public static final String OPEN_ZONES = "open_zones";
	public static final String BYPASSED_ZONES = "bypassed_zones";
	public static final String LOW_BATT_ZONES = "low_battery_zones";
	public static final String SUPERVISORY_ZONES = "supervisory_zones";
	public static final String TAMPER_ZONES = "tamper_zones";
	public static final String ARMING_PROTEST = "arming_protest";
	public static final String ENROLL_MODE_ACTIVE = "enroll_mode_active";
	public static final String DELAY_TIMER = "delay_timer";
	/**
	 * This is the only integer column that defaults to 1 instead of 0, so a newly inserted row
	 * reports level 1 until a value is written.
	 */
	public static final String ARMING_LEVEL = "arming_level";
	public static final String SIREN_TROUBLE = "siren_trouble";
	public static final String TROUBLE_BEEPS_ACTIVE = "trouble_beeps_active";
	public static final String CHIME_MODE_ENABLED = "chime_mode_enabled";
	public static final String ARMING_SILENT = "arming_silent";
	public static final String ARMING_NO_DELAY = "arming_no_delay";
	public static final String BLE_ENROLL_ENABLED = "ble_enroll_enabled";
	public static final String PINPAD_TROUBLE = "pinpad_trouble";
	public static final String HELIPAD_TROUBLE = "helipad_trouble";
	public static final String TROUBLE_ZONES = "trouble_zones";
	public static final String ALARM_REPORT_ABORTED = "alarm_report_aborted";
	public static final String ALARM_REPORT_CANCELED = "alarm_report_canceled";
	public static final String RECEIVER_JAM = "receiver_jam";
	public static final String BATTERY_MISSING = "battery_missing";
	public static final String CONFIG_DATA_VERSION = "config_data_version";
	public static final String STATUS_VERSION = "status_version";
	/**
	 * CREATE_TABLE lays out the HIGHEST_INDEX_* columns in a different order from these
	 * declarations, with the Z-Wave name column last. Code that reads cursors by position must
	 * follow CREATE_TABLE, not this list.
	 */
	public static final String HIGHEST_INDEX_FOB = "highest_index_fob";
	public static final String HIGHEST_INDEX_SCENE = "highest_index_scene";
	public static final String HIGHEST_INDEX_SCENE_ACTION = "highest_index_scene_action";
	public static final String HIGHEST_INDEX_SCENE_TRIGGER = "highest_index_scene_trigger";
	public static final String HIGHEST_INDEX_MOB_DEV = "highest_index_mob_dev";
	public static final String HIGHEST_INDEX_PINGER = "highest_index_pinger";
	public static final String HIGHEST_INDEX_PINPAD = "highest_index_pinpad";
	public static final String HIGHEST_INDEX_ZWAVE_NAME = "highest_index_zwave_name";
	public static final String HIGHEST_INDEX_USER = "highest_index_user";
	public static final String HIGHEST_INDEX_ZONE = "highest_index_zone";
	public static final String ZONE_ALARM = "zone_alarm";
	public static final String ZWAVE_INSTALLED = "zwave_installed";
	/**
	 * LATITUDE and LONGITUDE are the only REAL columns. Both default to 0, so an unset row reads
	 * as 0.0, 0.0 and cannot be told apart from a stored zero position.
	 */
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String TIMEZONE_OFFSET = "timezone_offset";

	/**
	 * Because of IF NOT EXISTS, running this on a database that already has the table does
	 * nothing. A column added here reaches only newly created databases, and existing ones need an
	 * ALTER TABLE. A null device id makes SQLite skip the insert instead of failing. Deletes
	 * cascade from devices only when foreign-key enforcement is on for the connection.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
			AC_FAILURE + " INTEGER DEFAULT 0, " +
			LOW_BATTERY + " INTEGER DEFAULT 0, " +
			IN_COMM_DELAY + " INTEGER DEFAULT 0, " +
			SERVER_COMM_FAIL + " INTEGER DEFAULT 0, " +
			CS_COMM_FAIL + " INTEGER DEFAULT 0, " +
			ONBOARD_ETHERNET_TROUBLE + " INTEGER DEFAULT 0, " +
			EXPANSION_SLOT_1_TROUBLE + " INTEGER DEFAULT 0, " +
			EXPANSION_SLOT_2_TROUBLE + " INTEGER DEFAULT 0, " +
			EXPANSION_SLOT_3_TROUBLE + " INTEGER DEFAULT 0, " +
			LOCAL_SECURITY_APP_DEVICE_TROUBLE + " INTEGER DEFAULT 0, " +
			IN_ENTRY_DELAY + " INTEGER DEFAULT 0, " +
			IN_EXIT_DELAY + " INTEGER DEFAULT 0, " +
			ALARM_TYPE + " TEXT, " +
			ALARM_TYPE_MEMORY + " TEXT, " +
			FIRMWARE_VERSION + " TEXT, " +
			FIRMWARE_UPDATING + " INTEGER DEFAULT 0, " +
			ALARM_PANEL_COVER_TAMPER + " INTEGER DEFAULT 0, " +
			ALARM_PANEL_WALL_TAMPER + " INTEGER DEFAULT 0, " +
			OPEN_ZONES + " INTEGER DEFAULT 0, " +
			BYPASSED_ZONES + " INTEGER DEFAULT 0, " +
			LOW_BATT_ZONES + " INTEGER DEFAULT 0, " +
			SUPERVISORY_ZONES + " INTEGER DEFAULT 0, " +
			TAMPER_ZONES + " INTEGER DEFAULT 0, " +
			ARMING_PROTEST + " INTEGER DEFAULT 0, " +
			ENROLL_MODE_ACTIVE + " INTEGER DEFAULT 0, " +
			DELAY_TIMER + " INTEGER DEFAULT 0, " +
			ARMING_LEVEL + " INTEGER DEFAULT 1, " +
			SIREN_TROUBLE + " INTEGER DEFAULT 0, " +
			TROUBLE_BEEPS_ACTIVE + " INTEGER DEFAULT 0, " +
			CHIME_MODE_ENABLED + " INTEGER DEFAULT 0, " +
			ARMING_SILENT + " INTEGER DEFAULT 0, " +
			ARMING_NO_DELAY + " INTEGER DEFAULT 0, " +
			BLE_ENROLL_ENABLED + " INTEGER DEFAULT 0, " +
			PINPAD_TROUBLE + " INTEGER DEFAULT 0, " +
			HELIPAD_TROUBLE + " INTEGER DEFAULT 0, " +
			TROUBLE_ZONES + "  INTEGER DEFAULT 0, " +
			ALARM_REPORT_ABORTED + " INTEGER DEFAULT 0, " +
			ALARM_REPORT_CANCELED + " INTEGER DEFAULT 0, " +
			RECEIVER_JAM + " INTEGER DEFAULT 0, " +
			BATTERY_MISSING + " INTEGER DEFAULT 0, " +
			CONFIG_DATA_VERSION + " INTEGER DEFAULT 0, " +
			STATUS_VERSION + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_FOB + " INTEGER DEFAULT 0, " + 
			HIGHEST_INDEX_SCENE + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_SCENE_ACTION + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_SCENE_TRIGGER + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_MOB_DEV + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_PINGER + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_PINPAD + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_USER + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_ZONE + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_ZWAVE_NAME + " INTEGER DEFAULT 0, " +
			ZONE_ALARM + " INTEGER DEFAULT 0, " +
			ZWAVE_INSTALLED + " INTEGER DEFAULT 0, " +
			LATITUDE + " REAL DEFAULT 0, " +
			LONGITUDE + " REAL DEFAULT 0, " +
			TIMEZONE_OFFSET + " INTEGER DEFAULT 0, " +
			"FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id)" +
				" ON DELETE CASCADE)";
}
