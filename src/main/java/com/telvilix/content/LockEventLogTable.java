/*
 * Declares the table name, content URI, column names and schema for log entries. Each entry is
 * tied to a device and also to a ZWaveDevicesTable row keyed by the node and device pair.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * The Z-Wave device event logs ("lock event logs")
 */
public interface LockEventLogTable
{
	public static final String TABLE_NAME = "lock_event_logs";
	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/"+TABLE_NAME);

	public static final String ROW_ID = "_id";
	public static final String RECORD_NUMBER = "record_number";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String ZWAVE_NODE_ID_FKEY = "zwave_node_id_fkey";
	/**
	 * TIMESTAMP is TEXT, so ordering by it compares strings. TIMESTAMP_SORT is a separate INTEGER
	 * column that defaults to 0 when no value is given.
	 */
	public static final String TIMESTAMP = "timestamp";
	public static final String EVENT_DESCRIPTION = "event_desc";
	public static final String TIMESTAMP_SORT = "timestamp_sort";
	public static final String USER_ID = "user_id";

	/**
	 * The UNIQUE set of node, device, timestamp and record number makes re-inserting an entry that
	 * is already stored a silent no-op. A null in any NOT NULL column skips the row. The composite
	 * foreign key only works while ZWaveDevicesTable keeps its UNIQUE (node, device) constraint.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			RECORD_NUMBER + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
			DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			ZWAVE_NODE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			TIMESTAMP + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			EVENT_DESCRIPTION + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			TIMESTAMP_SORT + " INTEGER DEFAULT 0, " +
			USER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
			"FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id)" +
				" ON DELETE CASCADE, " +
			"FOREIGN KEY (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES " + ZWaveDevicesTable.TABLE_NAME + 
				" (" + ZWaveDevicesTable.NODE_ID + ", " + ZWaveDevicesTable.DEVICE_ID_FKEY + ") ON DELETE CASCADE, " +
			"UNIQUE (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + TIMESTAMP + ", " + RECORD_NUMBER + ") ON CONFLICT IGNORE)";
}
