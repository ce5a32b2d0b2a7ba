/*
 * Defines the schema for scenes on a device. Each scene has a required name, current and desired
 * active values, and text lists of action and trigger ids, and is unique per device by its integer
 * id.
 */
package com.telvilix.content;

import android.net.Uri;

/*
	A device contains many Scenes; one to many relationship
 */

public interface HelixScenesTable
{
	public static final String TABLE_NAME = "helix_scenes";
	public static final String SCENE_ID = "_id";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String SCENE_NAME = "scene_name";
	public static final String ACTIVE = "active";
	/**
	 * Defaults to -1, unlike active, which defaults to 0, so a freshly inserted scene holds here a
	 * value that differs from its active column.
	 */
	public static final String DESIRED_ACTIVE = "desired_active";
	/**
	 * Text defaulting to '[]'. The schema declares no foreign key from these lists to the actions
	 * or triggers tables, so nothing in the database keeps them in step with those rows.
	 */
	public static final String ACTION_IDS = "action_ids";
	public static final String TRIGGER_IDS = "trigger_ids";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);

	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ SCENE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ SCENE_NAME + " TEXT " + "NOT NULL ON CONFLICT IGNORE, "
			+ ACTIVE + " INTEGER DEFAULT 0, "
			+ DESIRED_ACTIVE + " INTEGER DEFAULT -1, "
			+ ACTION_IDS + " TEXT DEFAULT '[]', "
			+ TRIGGER_IDS + " TEXT DEFAULT '[]', "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
			+ "UNIQUE (" + DEVICE_ID_FKEY + ", " + SCENE_ID + ") ON CONFLICT IGNORE"
			+ ")";
}
