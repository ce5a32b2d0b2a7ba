/*
 * Declares the table of Z-Wave nodes per device, with four extra URIs that each add a category
 * segment to the base URI. The (node, device) pair in this table is the parent key for the lock
 * event log, user code and multichannel tables.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * The configured Z-Wave devices
 */
public interface ZWaveDevicesTable
{
	public static final String TABLE_NAME = "zwave_devices";
	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/"+TABLE_NAME);
	public static final Uri CONTENT_URI_GARAGE_DOORS = Uri.withAppendedPath(CONTENT_URI, "garage_doors");
	public static final Uri CONTENT_URI_LIGHTS = Uri.withAppendedPath(CONTENT_URI, "lights");
	public static final Uri CONTENT_URI_LOCKS = Uri.withAppendedPath(CONTENT_URI, "locks");
	public static final Uri CONTENT_URI_THERMOSTATS = Uri.withAppendedPath(CONTENT_URI, "thermostats");

	/**
	 * Named _id but not a primary key. The same node number may appear under different devices;
	 * only its pair with DEVICE_ID_FKEY is unique.
	 */
	public static final String NODE_ID = "_id";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String FRIENDLY_NAME = "friendly_name";
	public static final String BASIC_TYPE = "basic_type";
	public static final String GENERIC_TYPE = "generic_type";
	public static final String SPECIFIC_TYPE = "specific_type";
	public static final String STATE_DATA = "state_data";
	public static final String DESIRED_STATE_DATA = "desired_state_data";
	public static final String STATIC_STATE_DATA = "static_state_data";
	public static final String COMMAND_DATA = "command_data";
	public static final String ERROR_DATA = "error_data";
	
	/**
	 * The UNIQUE (node, device) constraint is what allows the composite foreign keys in the three
	 * child tables to reference this table. Without it, SQLite reports a foreign key mismatch on
	 * those tables. A repeat insert of an existing pair is dropped and the first row is kept.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			NODE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, " + 
			DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			FRIENDLY_NAME + " TEXT COLLATE NOCASE, " +
			BASIC_TYPE + " TEXT, " +
			GENERIC_TYPE + " TEXT, " +
			SPECIFIC_TYPE + " TEXT, " +
			STATE_DATA + " TEXT, " +
			DESIRED_STATE_DATA + " TEXT, " +
			STATIC_STATE_DATA + " TEXT, " +
			COMMAND_DATA + " TEXT, " +
			ERROR_DATA + " TEXT, " +
			"FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id)" +
				" ON DELETE CASCADE, " +
			"UNIQUE (" + NODE_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE)";
}
