/*
 * Defines the SQLite schema, column names and content URI for a link table that pairs a device id
 * with a user id, so callers build queries from these constants instead of literal strings.
 */
package com.telvilix.content;

import android.net.Uri;

/*
	This table establishes the relationship between Devices and Users for a particular device.
 */

public interface DeviceUsersTable
{
	public static final String TABLE_NAME = "device_users";
	public static final String API_ID = "_id";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String USER_ID_FKEY = "user_id_fkey";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);

	/**
	 * The device and user pair is UNIQUE with REPLACE, so inserting an existing pair under a new
	 * _id deletes the old row and keeps the new one. A null in any column makes SQLite skip the
	 * insert silently.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ API_ID + " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ USER_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
			+ "FOREIGN KEY (" + USER_ID_FKEY + ") REFERENCES users (api_id) ON DELETE CASCADE, "
			+ "UNIQUE (" + DEVICE_ID_FKEY + ", " + USER_ID_FKEY + ") ON CONFLICT REPLACE"
			+ ")";
}
