/*
 * Declares the table of user code entries per Z-Wave node, where each row names a device, a node
 * and an integer user id. A row is removed along with its ZWaveDevicesTable node row or its device
 * when foreign keys are enforced.
 */
package com.telvilix.content;

import android.net.Uri;

public interface ZWaveDeviceUserCodesTable
{
	public static final String TABLE_NAME = "zwave_device_user_codes";
	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/"+TABLE_NAME);

	public static final String ROW_ID = "_id";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String ZWAVE_NODE_ID_FKEY = "zwave_node_id_fkey";
	public static final String USER_ID = "user_id";
	/**
	 * This is the only data column that may be null, so a row can record a user id and status
	 * without a code.
	 */
	public static final String USER_CODE = "user_code";
	public static final String USER_STATUS = "user_status";

	/**
	 * The UNIQUE triple keeps one row per node, device and user id. Inserting the same triple
	 * again is dropped silently, so changing a code or status needs an update. A null status skips
	 * the insert.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			ZWAVE_NODE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			USER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
			USER_CODE + " TEXT, " +
			USER_STATUS + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			"FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id)" +
				" ON DELETE CASCADE, " +
			"FOREIGN KEY (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES " + ZWaveDevicesTable.TABLE_NAME + 
				" (" + ZWaveDevicesTable.NODE_ID + ", " + ZWaveDevicesTable.DEVICE_ID_FKEY + ") ON DELETE CASCADE, " +
			"UNIQUE (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + USER_ID + ") ON CONFLICT IGNORE)";
}
