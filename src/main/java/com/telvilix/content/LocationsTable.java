/*
 * Defines the locations table, where each row names one location for a user identified by the
 * users table's USER text.
 */
package com.telvilix.content;

import android.net.Uri;

public interface LocationsTable
{
	public static final String TABLE_NAME = "locations";
	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/"+TABLE_NAME);

	public static final String LOCATION_ID = "_id";
	public static final String PRIME = "prime";
	public static final String LOCATION_NAME = "location_name";
	public static final String USER_FKEY = "user_fkey";

	/**
	 * Both columns use NOCASE, so the UNIQUE pair treats "Home" and "home" for one user as equal
	 * and drops the second insert. An omitted name becomes 'Home', while an explicit null name
	 * skips the row.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
			LOCATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			PRIME + " INTEGER DEFAULT 0, " +
			LOCATION_NAME + " TEXT NOT NULL ON CONFLICT IGNORE DEFAULT 'Home' COLLATE NOCASE, " +
			USER_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, " +
			"FOREIGN KEY (" + USER_FKEY + ") REFERENCES " + UsersTable.TABLE_NAME + " (" + UsersTable.USER + ") ON DELETE CASCADE," +
			" UNIQUE (" + LOCATION_NAME + ", " + USER_FKEY + ") ON CONFLICT IGNORE)";
}
