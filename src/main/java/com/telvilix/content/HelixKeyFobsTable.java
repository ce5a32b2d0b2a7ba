/*
 * Defines the schema for key fobs that belong to a device. Each row is unique within its device
 * both by a text fob id and by an integer slot index.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixKeyFobsTable
{
	public static final String TABLE_NAME = "helix_key_fobs";
	public static final String FOB_ID = "_id";
	public static final String FOB_INDEX = "fob_index";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String FOB_TYPE = "fob_type";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);

	/**
	 * Both UNIQUE pairs ignore conflicts. If device d1 already holds fob_index 3, a new row with
	 * index 3 for d1 is dropped even when its _id differs. The same _id may still appear under
	 * another device.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ FOB_INDEX + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ FOB_ID + " TEXT " + "NOT NULL ON CONFLICT IGNORE, "
			+ FOB_TYPE + " TEXT " + "NOT NULL ON CONFLICT IGNORE, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
			+ "UNIQUE (" + FOB_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE, "
			+ "UNIQUE (" + FOB_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
			+ ")";
}
