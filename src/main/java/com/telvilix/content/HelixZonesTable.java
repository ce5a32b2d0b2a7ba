/*
 * Defines the schema, column names and two content URIs for zones on a device. Each row combines
 * setting columns, such as delays, report code, siren and supervision types, with status columns,
 * such as open, tamper, alarm, the trouble flags and signal level. It also holds eight per-level
 * flags. Zones are identified within a device by zone_index, and deleting the parent device
 * removes its zones through ON DELETE CASCADE.
 */
package com.telvilix.content;

import android.net.Uri;

/*
	A device contains many zones; one to many relationship
 */

public interface HelixZonesTable
{
	public static final String TABLE_NAME = "helix_zones";
	public static final String ZONE_INDEX = "zone_index";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	/**
	 * Neither a primary key nor unique, so two zones may share an _id. Only zone_index is checked
	 * for duplicates within a device.
	 */
	public static final String ROW_ID = "_id";
	/**
	 * Declared COLLATE NOCASE, so comparisons and ORDER BY on the name ignore ASCII case: "Front
	 * Door" equals "front door", while non-ASCII letters still compare by case.
	 */
	public static final String ZONE_NAME = "name";
	public static final String ZONE_SOURCE = "zone_source";
	public static final String DEVICE_TYPE = "device_type";
	/**
	 * Stored as an INTEGER defaulting to 0, while device_type is nullable text and device_data is
	 * text defaulting to '{}'.
	 */
	public static final String DEVICE_TYPE_DATA = "device_type_data";
	public static final String DEVICE_DATA = "device_data";
	public static final String SUPERVISION_TYPE = "supervision_type";
	public static final String TAMPER_DETECTION_ENABLED = "tamper_detection_enabled";
	public static final String LOW_BATTERY_DETECT_ENABLED = "low_battery_detect_enabled";
	public static final String ALARM_REPORT_DELAY_ENABLED = "alarm_report_delay_enabled";
	public static final String AUTO_BYPASS_ENABLED = "auto_bypass_enabled";
	public static final String CROSS_ZONING_ENABLED = "cross_zoning_enabled";
	public static final String FIRE_ALARM_VERIFY = "fire_alarm_verify";
	public static final String HAS_TROUBLE = "has_trouble";
	public static final String HAS_ACTIVITY = "has_activity";
	public static final String TEST_BUTTON = "test_button";
	public static final String MOMENTARY_OPEN = "momentary_open";
	/**
	 * One of three columns that default to 1, with tamper_detection_enabled and
	 * low_battery_detect_enabled. Most other integer columns start at 0, so a zone inserted
	 * without values has only these three switched on.
	 */
	public static final String BYPASS_ALLOWED = "bypass_allowed";
	public static final String CHIME_OPEN = "chime_open";
	public static final String CHIME_CLOSE = "chime_close";
	public static final String FOLLOWER_ZONE = "follower_zone";
	/**
	 * Defaults to -1, whereas bypassed defaults to 0, so a new row starts with a value here that
	 * differs from its bypassed column.
	 */
	public static final String DESIRED_BYPASSED = "desired_bypassed";
	public static final String RESTORAL_REPORT_NEEDED = "restoral_report_needed";
	public static final String REPORT_CODE = "report_code";
	public static final String SIREN_TYPE = "siren_type";
	public static final String SEQ_NUM_OUT_OF_SYNC = "seq_num_out_of_sync";
	public static final String ALARM_TYPE = "alarm_type";
	public static final String SWINGER_BYPASS_THRESHOLD = "swinger_bypass_threshold";
	/**
	 * An integer defaulting to 0, kept apart from entry_delay_type, which is nullable text.
	 */
	public static final String ENTRY_DELAY = "entry_delay";
	public static final String ENTRY_DELAY_TYPE = "entry_delay_type";
	public static final String INPUT_INDEX = "input_index";
	public static final String OPEN = "open";
	public static final String TAMPER = "tamper";
	public static final String TAMPER_ALARM = "tamper_alarm";
	public static final String ALARM = "alarm";
	public static final String ALARM_MEMORY = "alarm_memory";
	public static final String PROTESTING = "protesting";
	public static final String GENERAL_TROUBLE = "general_trouble";
	public static final String SENSOR_MALFUNCTION_TROUBLE = "sensor_malfunction_trouble";
	public static final String LOW_BATTERY_TROUBLE = "low_battery_trouble";
	public static final String SUPERVISORY_TROUBLE = "supervisory_trouble";
	public static final String SENSOR_EOL_TROUBLE = "sensor_eol_trouble";
	public static final String SIGNAL_LEVEL = "signal_level";
	public static final String SUPERVISORY_RECEIVED = "supervisory_received";
	public static final String ZONE_INACTIVE = "zone_inactive";
	public static final String NANO_LOW_TEMP = "nano_low_temp";
	public static final String BYPASSED = "bypassed";

	/**
	 * The eight level flags are numbered 0 to 7, and each defaults to 0.
	 */
	public static final String ACTIVE_LEVEL_0 = "active_level_0";
	public static final String ACTIVE_LEVEL_1 = "active_level_1";
	public static final String ACTIVE_LEVEL_2 = "active_level_2";
	public static final String ACTIVE_LEVEL_3 = "active_level_3";
	public static final String ACTIVE_LEVEL_4 = "active_level_4";
	public static final String ACTIVE_LEVEL_5 = "active_level_5";
	public static final String ACTIVE_LEVEL_6 = "active_level_6";
	public static final String ACTIVE_LEVEL_7 = "active_level_7";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);
	public static final Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(CONTENT_URI, "no_notice");

	/**
	 * Columns are created in this order, which is largely alphabetical and differs from the order
	 * of the constants above. This matters to any code that reads a SELECT * cursor by position.
	 * zone_index is nullable, and SQLite treats NULLs as distinct in UNIQUE. So rows with a null
	 * zone_index for the same device are never rejected, while a repeated non-null index for a
	 * device is silently ignored. IF NOT EXISTS leaves an existing table untouched, so new columns
	 * added here reach only fresh databases.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ ROW_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT " + "NOT NULL ON CONFLICT IGNORE, "
			+ ACTIVE_LEVEL_0 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_1 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_2 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_3 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_4 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_5 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_6 + " INTEGER " + "DEFAULT 0, "
			+ ACTIVE_LEVEL_7 + " INTEGER DEFAULT 0, "
			+ ALARM + " INTEGER " + "DEFAULT 0, "
			+ ALARM_MEMORY + " INTEGER DEFAULT 0, "
			+ ALARM_REPORT_DELAY_ENABLED + " INTEGER DEFAULT 0, "
			+ ALARM_TYPE + " TEXT, "
			+ AUTO_BYPASS_ENABLED + " INTEGER DEFAULT 0, "
			+ BYPASS_ALLOWED + " INTEGER DEFAULT 1, "
			+ BYPASSED + " INTEGER DEFAULT 0, "
			+ CHIME_CLOSE + " INTEGER DEFAULT 0, "
			+ CHIME_OPEN + " INTEGER DEFAULT 0, "
			+ CROSS_ZONING_ENABLED + " INTEGER DEFAULT 0, "
			+ DESIRED_BYPASSED + " INTEGER DEFAULT -1, "
			+ DEVICE_TYPE + " TEXT, "
			+ DEVICE_TYPE_DATA + " INTEGER " + "DEFAULT 0, "
			+ DEVICE_DATA + " TEXT " + "DEFAULT '{}', "
			+ ENTRY_DELAY + " INTEGER DEFAULT 0, "
			+ ENTRY_DELAY_TYPE + " TEXT, "
			+ FIRE_ALARM_VERIFY + " INTEGER DEFAULT 0, "
			+ FOLLOWER_ZONE + " INTEGER DEFAULT 0, "
			+ GENERAL_TROUBLE + " INTEGER DEFAULT 0, "
			+ INPUT_INDEX + " INTEGER " + "DEFAULT 0, "
			+ LOW_BATTERY_DETECT_ENABLED + " INTEGER DEFAULT 1, "
			+ LOW_BATTERY_TROUBLE + " INTEGER DEFAULT 0, "
			+ MOMENTARY_OPEN + " INTEGER DEFAULT 0, "
			+ ZONE_NAME + " TEXT COLLATE NOCASE, "
			+ NANO_LOW_TEMP + " INTEGER DEFAULT 0, "
			+ OPEN + " INTEGER DEFAULT 0, "
			+ PROTESTING + " INTEGER DEFAULT 0, "
			+ REPORT_CODE + " INTEGER DEFAULT 0, "
			+ RESTORAL_REPORT_NEEDED + " INTEGER DEFAULT 0, "
			+ SENSOR_EOL_TROUBLE + " INTEGER DEFAULT 0, "
			+ SENSOR_MALFUNCTION_TROUBLE + " INTEGER DEFAULT 0, "
			+ SUPERVISORY_TROUBLE + " INTEGER " + "DEFAULT 0, "
			+ SEQ_NUM_OUT_OF_SYNC + " INTEGER DEFAULT 0, "
			+ SIREN_TYPE + " TEXT, "
			+ SUPERVISION_TYPE + " TEXT, "
			+ SIGNAL_LEVEL + " INTEGER DEFAULT 0, "
			+ SUPERVISORY_RECEIVED + " INTEGER DEFAULT 0, "
			+ SWINGER_BYPASS_THRESHOLD + " INTEGER DEFAULT 0, "
			+ TAMPER + " INTEGER DEFAULT 0, "
			+ TAMPER_ALARM + " INTEGER DEFAULT 0, "
			+ TAMPER_DETECTION_ENABLED + " INTEGER DEFAULT 1, "
			+ TEST_BUTTON + " INTEGER DEFAULT 0, "
			+ ZONE_INACTIVE + " INTEGER DEFAULT 0, "
			+ ZONE_SOURCE + " INTEGER DEFAULT 0, "
			+ ZONE_INDEX + " INTEGER, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
			+ "UNIQUE (" + ZONE_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
			+ ")";
}
