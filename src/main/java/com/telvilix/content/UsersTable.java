/*
 * Declares the users table: its name, content URI, column names and schema. The USER text column
 * is the parent key that LocationsTable's foreign key points at.
 */
package com.telvilix.content;

import android.net.Uri;

public interface UsersTable
{
	public static final String TABLE_NAME = "users";
	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/"+TABLE_NAME);

	/**
	 * API_ID is unique but nullable. SQLite allows any number of nulls in a UNIQUE column, so only
	 * non-null duplicates are dropped.
	 */
	public static final String API_ID = "api_id";
	public static final String ROW_ID = "_id";
	/**
	 * Compared case-insensitively and unique with ON CONFLICT IGNORE. Inserting "ABC" when "abc"
	 * exists keeps the old row and raises no error, and a null value skips the insert.
	 */
	public static final String USER = "user";
	public static final String API_EMAIL = "email";
	public static final String API_FIRST_NAME = "first_name";
	public static final String API_LAST_NAME = "last_name";
	public static final String LAST_LOGIN = "last_login";
	public static final String USER_TYPE = "user_type";
	public static final String API_PARENT_ID = "parent_id";
	public static final String CELL_PHONE = "cell_phone";
	public static final String PRIME_PHONE = "prime_phone";
	public static final String SECOND_PHONE = "second_phone";
	public static final String STREET_NUMBER = "street_number";
	public static final String ADDR_LINE_1 = "addr_line_1";
	public static final String ADDR_LINE_2 = "addr_line_2";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIP_CODE = "zip_code";
	/**
	 * Defaults to 1, so a new row starts with UPDATED set unless the caller writes 0. USER_TYPE,
	 * by contrast, starts at 0.
	 */
	public static final String UPDATED = "updated";

	/**
	 * IF NOT EXISTS leaves an existing table untouched, so a column added here needs a migration
	 * for databases that were already created.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
			ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			USER + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, " +
			API_ID + " TEXT UNIQUE ON CONFLICT IGNORE, " +
			API_FIRST_NAME + " TEXT COLLATE NOCASE, " +
			API_LAST_NAME + " TEXT COLLATE NOCASE, " +
			API_EMAIL + " TEXT, " +
			LAST_LOGIN + " TEXT, " +
			USER_TYPE + " INTEGER DEFAULT 0, " +
			API_PARENT_ID + " TEXT, " +
			CELL_PHONE + " TEXT, " +
			PRIME_PHONE + " TEXT, " +
			SECOND_PHONE + " TEXT, " +
			STREET_NUMBER + " TEXT COLLATE NOCASE, " +
			ADDR_LINE_1 + " TEXT COLLATE NOCASE, " +
			ADDR_LINE_2 + " TEXT COLLATE NOCASE, " +
			CITY + " TEXT COLLATE NOCASE, " +
			STATE + " TEXT COLLATE NOCASE, " +
			ZIP_CODE + " TEXT COLLATE NOCASE, " +
			UPDATED + " INTEGER DEFAULT 1)";
}
