/*
 * Defines the schema for pin pads attached to a device. Rows are keyed table-wide by a text _id
 * and are unique per device by pin_pad_index.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixPinpadsTable
{
	public static final String TABLE_NAME = "helix_pin_pads";

	public static final String PIN_PAD_INDEX = "pin_pad_index";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String PIN_PAD_ID = "_id";
	public static final String PIN_PAD_TYPE = "pin_pad_type";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);

	/**
	 * A duplicate pin_pad_index for the same device is silently ignored, so the first row is kept.
	 * The NOT NULL columns likewise drop any insert that leaves one of them null.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ PIN_PAD_INDEX + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ PIN_PAD_ID + " TEXT " + "PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
			+ PIN_PAD_TYPE + " TEXT " + "NOT NULL ON CONFLICT IGNORE, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
			+ "UNIQUE (" + PIN_PAD_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
			+ ")";
}
