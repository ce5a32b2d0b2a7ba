/*
 * Declares the table of per-channel entries for Z-Wave nodes, each keyed by node, device and
 * channel number. When foreign keys are enforced, a row is removed once its ZWaveDevicesTable node
 * row or its device is deleted.
 */
package com.telvilix.content;

import android.net.Uri;

public interface ZWaveMultiChannelInfoTable
{
	public static final String TABLE_NAME = "zwave_multichannel_info";
	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/"+TABLE_NAME);

	/**
	 * Holds the node number under the column name _id, the same name as ZWaveDevicesTable.NODE_ID,
	 * so the _id key refers to the node in both tables.
	 */
	public static final String NODE_ID_FKEY = "_id";
	public static final String CHANNEL_NUMBER = "channel_number";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String FRIENDLY_NAME = "friendly_name";
	public static final String GENERIC_TYPE = "generic_type";
	public static final String SPECIFIC_TYPE = "specific_type";
	public static final String STATE_DATA = "state_data";
	public static final String DESIRED_STATE_DATA = "desired_state_data";
	public static final String STATIC_STATE_DATA = "static_state_data";
	public static final String COMMAND_DATA = "command_data";
	public static final String ERROR_DATA = "error_data";
	
	/**
	 * CHANNEL_NUMBER is NOT NULL without ON CONFLICT IGNORE, so an explicit null there fails the
	 * insert with an error instead of skipping it like the other NOT NULL columns. An omitted
	 * channel becomes 1, so two such inserts for the same node and device collide on the UNIQUE
	 * triple and the second is dropped.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			NODE_ID_FKEY + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
			DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " + 
			CHANNEL_NUMBER + " INTEGER NOT NULL DEFAULT 1, " +
			FRIENDLY_NAME + " TEXT COLLATE NOCASE, " +
			GENERIC_TYPE + " TEXT, " +
			SPECIFIC_TYPE + " TEXT, " +
			STATE_DATA + " TEXT, " +
			DESIRED_STATE_DATA + " TEXT, " +
			STATIC_STATE_DATA + " TEXT, " +
			COMMAND_DATA + " TEXT, " +
			ERROR_DATA + " TEXT, " +
			"FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id)" +
				" ON DELETE CASCADE, " +
			"FOREIGN KEY (" + NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES " + ZWaveDevicesTable.TABLE_NAME + 
				" (" + ZWaveDevicesTable.NODE_ID + ", " + ZWaveDevicesTable.DEVICE_ID_FKEY + ") ON DELETE CASCADE, " +
			"UNIQUE (" + NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + CHANNEL_NUMBER + ") ON CONFLICT IGNORE)";
}
