/*
 * Defines the schema for users as stored per device. Each row ties a users row, through
 * api_user_id, to a device, and holds a user number, an optional pin, a fob reference and integer
 * permission and role flags that default to 0. Deleting either the referenced users row or the
 * device removes the row through ON DELETE CASCADE.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixUsersTable
{
	public static final String TABLE_NAME = "helix_users";
	public static final String API_ID = "_id";
	public static final String API_USER_ID = "api_user_id";
	public static final String API_USERNAME = "username";
	public static final String API_FIRST_NAME = "first_name";
	public static final String API_LAST_NAME = "last_name";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	/**
	 * Defaults to -1 and forms a UNIQUE pair with device_id_fkey that ignores conflicts. To
	 * SQLite, -1 is an ordinary value, unlike NULL. So if two users for device d1 are inserted
	 * without a number, the second is silently dropped.
	 */
	public static final String USER_NUMBER = "user_number";
	/**
	 * An integer defaulting to -1, with no foreign key declared for it in this schema.
	 */
	public static final String FOB_ID_FKEY = "fob_id_fkey";
	public static final String PIN = "pin";

	public static final String CAN_ARM_LEVEL_1 = "can_arm_level_1";
	public static final String CAN_ARM_LEVEL_2 = "can_arm_level_2";
	public static final String CAN_ARM_LEVEL_3 = "can_arm_level_3";
	public static final String CAN_ARM_LEVEL_4 = "can_arm_level_4";
	public static final String CAN_ARM_LEVEL_5 = "can_arm_level_5";
	public static final String CAN_ARM_LEVEL_6 = "can_arm_level_6";
	public static final String CAN_ARM_LEVEL_7 = "can_arm_level_7";
	public static final String CAN_ARM_LEVEL_8 = "can_arm_level_8";
	public static final String CAN_BYPASS_ZONES = "can_bypass_zones";
	public static final String CAN_EDIT_USER_CREDS = "can_edit_user_creds";
	public static final String IS_DEALER = "is_dealer";
	public static final String IS_INSTALLER = "is_installer";
	public static final String IS_MASTER = "is_master";
	public static final String IS_SYSTEM = "is_system";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);

	/**
	 * _id is the text primary key. A null there, as in the other NOT NULL columns, is silently
	 * dropped through ON CONFLICT IGNORE. The second foreign key names the users table and its
	 * api_id column as literals rather than constants.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ API_ID + " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
			+ API_USER_ID + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ API_USERNAME + " TEXT, "
			+ API_FIRST_NAME + " TEXT, "
			+ API_LAST_NAME + " TEXT, "
			+ DEVICE_ID_FKEY + " TEXT " + "NOT NULL ON CONFLICT IGNORE, "
			+ USER_NUMBER + " INTEGER DEFAULT -1, "
			+ FOB_ID_FKEY + " INTEGER DEFAULT -1, "
			+ CAN_ARM_LEVEL_1 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_2 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_3 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_4 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_5 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_6 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_7 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_8 + " INTEGER DEFAULT 0, "
			+ CAN_BYPASS_ZONES + " INTEGER DEFAULT 0, "
			+ CAN_EDIT_USER_CREDS + " INTEGER DEFAULT 0, "
			+ IS_DEALER + " INTEGER DEFAULT 0, "
			+ IS_INSTALLER + " INTEGER DEFAULT 0, "
			+ IS_MASTER + " INTEGER DEFAULT 0, "
			+ IS_SYSTEM + " INTEGER DEFAULT 0, "
			+ PIN + " TEXT, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
			+ "FOREIGN KEY (" + API_USER_ID + ") REFERENCES users (api_id) ON DELETE CASCADE, "
			+ "UNIQUE (" + USER_NUMBER + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
			+ ")";
}
