/*
 * Defines the schema for mobile devices enrolled on a device. A text hardware id is the primary
 * key of the whole table, and an integer index is unique within each device.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixMobileDevicesTable
{
	public static final String TABLE_NAME = "helix_mobile_devices";
	public static final String MOB_DEV_INDEX = "mob_dev_index";
	public static final String MOB_DEV_ID = "mob_device_id";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	/**
	 * Unlike the fob table, this _id is the primary key, so a hardware id can appear in only one
	 * row across all devices.
	 */
	public static final String MOB_DEV_HW_ID = "_id";
	public static final String MOB_DEV_TYPE = "mob_dev_type";
	public static final String MOB_DEV_NAME = "mob_dev_name";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);

	/**
	 * mob_dev_name is the only column that may be null. A null in any other column makes SQLite
	 * skip the insert without an error, and a repeated index for the same device is ignored.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ MOB_DEV_INDEX + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ MOB_DEV_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ MOB_DEV_HW_ID + " TEXT " + "PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
			+ MOB_DEV_TYPE + " TEXT " + "NOT NULL ON CONFLICT IGNORE, "
			+ MOB_DEV_NAME + " TEXT, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
			+ "UNIQUE (" + MOB_DEV_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
			+ ")";
}
