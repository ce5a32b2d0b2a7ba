/*
 * Defines the schema for scene actions. Each action holds a type and a text payload under an
 * integer id that is unique only within its device.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixSceneActionsTable
{
	public static final String TABLE_NAME = "helix_scene_actions";
	public static final String ACTION_ID = "_id";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String ACTION_TYPE = "action_type";
	public static final String ACTION_DATA = "action_data";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);

	/**
	 * No primary key is declared, so action 1 may exist for both d1 and d2. An insert that repeats
	 * a pair is ignored, and action_data becomes '{}' when the insert omits it.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ ACTION_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ ACTION_TYPE + " TEXT " + "NOT NULL ON CONFLICT IGNORE, "
			+ ACTION_DATA + " TEXT " + "DEFAULT '{}', "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
			+ "UNIQUE (" + ACTION_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
			+ ")";
}
