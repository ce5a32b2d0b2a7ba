/*
 * Defines the schema for scene triggers, mirroring the actions table: an integer id unique per
 * device, a required type and a text payload.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixSceneTriggersTable
{
	public static final String TABLE_NAME = "helix_scene_triggers";
	public static final String TRIGGER_ID = "_id";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String TRIGGER_TYPE = "trigger_type";
	public static final String TRIGGER_DATA = "trigger_data";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);

	/**
	 * Rows are told apart by the pair of _id and device, so trigger 2 for d1 and trigger 2 for d2
	 * coexist. An insert repeating a pair is dropped, and trigger_data defaults to '{}'.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ TRIGGER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ TRIGGER_TYPE + " TEXT " + "NOT NULL ON CONFLICT IGNORE, "
			+ TRIGGER_DATA + " TEXT " + "DEFAULT '{}', "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
			+ "UNIQUE (" + TRIGGER_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
			+ ")";
}
